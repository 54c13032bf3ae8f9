/*
 * Provider for the list-style widget. On each update above Honeycomb it builds views for every
 * widget instance and wires the app icon to open HomeActivity. It also binds the list to
 * WidgetService, whose WidgetRemoteViewsFactory supplies the rows. Once all instances are updated,
 * it notifies their list views so each factory refreshes its data. On Honeycomb and below no views
 * are built.
 */
package com.aldebex.depositmanager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class WidgetMedium extends AppWidgetProvider {
	private final static String LOG_TAG = WidgetMedium.class.getSimpleName();
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(LOG_TAG, "onUpdateMedium " + Arrays.toString(appWidgetIds));
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
			for (int i = 0; i < appWidgetIds.length; i++) {
				
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_medium);

		        // listener
		        Intent intentApp = new Intent(context, HomeActivity.class);
		        // Request code 0 and flags 0 are used for every instance, so all instances share
		        // one PendingIntent that opens HomeActivity.
		        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
		                intentApp, 0);
		        remoteViews.setOnClickPendingIntent(R.id.imageApp, pendingIntent);
		        
				// Specify the service to provide data for the collection widget.
				Intent intent = new Intent(context, WidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// Extras are ignored when the system compares intents. Setting the intent's own
				// URI as its data makes each widget id's adapter intent distinct, so each gets its
				// own factory.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				remoteViews.setRemoteAdapter(R.id.widgetListView, intent);
				
				// Update the widget
				appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
			}
			// This triggers onDataSetChanged in the factory of every listed instance.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,R.id.widgetListView);

			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}
}
