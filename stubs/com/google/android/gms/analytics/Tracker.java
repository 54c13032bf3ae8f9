// Stand-in for the analytics tracker (no analytics service here): keeps its tracking id, sends nothing.
package com.google.android.gms.analytics;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public final class Tracker {
	final String trackingId;

	Tracker(XmlResourceParser config) {
		String id = null;
		try {
			while (config.next() != XmlPullParser.END_DOCUMENT)
				if (config.getEventType() == XmlPullParser.START_TAG && "ga_trackingId".equals(config.getAttributeValue(null, "name"))
						&& config.next() == XmlPullParser.TEXT)
					id = config.getText();
		} catch (Exception e) {
			id = null;
		} finally {
			config.close();
		}
		trackingId = id;
	}
}
