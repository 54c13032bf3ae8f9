/*
 * Reads and writes one deposit's plan as XML, with an items root that carries a version, item
 * elements for plan rows, and operation child elements for payments and rate changes inside a row.
 * getItemList walks the constructor's pull parser one event at a time. Each item tag creates a
 * DepositPlanItem, and each later operation tag is attached to the most recent item. Along the way
 * it records the root's version and raises HomeActivity.needRecalc for rows lacking period bounds
 * or a day count. writeXml emits the attributes getItemList reads, and both directions use
 * GlobalTools.dateFormatShort for dates.
 */
package com.aldebex.depositmanager;

import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The plan file of one deposit: an "item" tag a row, with its operations as "operation" child tags.
 */
public class DepositPlanData {

	/**
	 * Set up by the caller; getItemList runs it to END_DOCUMENT, so a second call on the same
	 * instance returns an empty list. writeXml does not use it.
	 */
	private XmlPullParser parser;

	private static final String TAG_INDEX = "index";
	private static final String TAG_DATEOFPAYMENT = "dateofpayment";
	private static final String TAG_STARTDATE = "startdate";
	private static final String TAG_ENDDATE = "enddate";
	private static final String TAG_AMOUNTOFPAYMENT = "amountofpayment";
	private static final String TAG_PERCENTSUMMAPLAN = "percentsummaplan";
	private static final String TAG_BALANCEONEND = "balanceonend";
	private static final String TAG_CAPITALISATION = "capitalisation";
	private static final String TAG_INCOMETAXSUMM = "incometaxsumm";
	private static final String TAG_REMAINPLAN = "remainplan";
	private static final String TAG_RATE = "rate";
	private static final String TAG_DAYSINPERIOD = "daysinperiod";
	private static final String TAG_ISREADONLY = "isreadonly";
	private static final String TAG_OPERATIONSCOUNT = "operationscount";
	private static final String TAG_OPERATIONDATE = "date";
	private static final String TAG_OPERATIONAMOUNT = "amount";
	private static final String TAG_OPERATIONTYPE = "type";

	private static final String LOG_TAG = DepositPlanData.class.getSimpleName();

	/**
	 * Version attribute of the items root; stays 0 when that attribute is missing or not a number.
	 */
	int versionLoaded = 0;

	public DepositPlanData(XmlPullParser newParser) {
		parser = newParser;
	}

	/**
	 * A missing attribute reads as 0.0, but non-numeric text throws, which ends getItemList's
	 * loop.
	 */
	private static double readDouble(String s) {
		return (s == null) ? 0.0 : Double.parseDouble(s);
	}

	/**
	 * A missing or empty attribute gives null, and writeDate then omits it, so a null date
	 * survives a save and reload.
	 */
	private static Date readDate(String s) throws Exception {
		return (s == null || s.equals("")) ? null : GlobalTools.dateFormatShort.parse(s);
	}

	public ArrayList<DepositPlanItem> getItemList() {
		ArrayList<DepositPlanItem> result = new ArrayList<DepositPlanItem>();
		DepositPlanItem cpi = null;
		try {
			// The three checks below are independent ifs on the current event, and parser.next at
			// the bottom advances exactly one event per pass.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("items")) {
					try {
						// Integer.valueOf(null) throws NumberFormatException; catching it here
						// means a root without a version only logs and keeps 0.
						versionLoaded = Integer.valueOf(parser.getAttributeValue(null, "version"));
					} catch (Exception e) {
						Log.e(LOG_TAG, "Err: ", e);
					}
				}
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					cpi = new DepositPlanItem();
					// The index is required: a missing one makes parseInt throw, and the outer
					// catch returns only the rows read before it.
					cpi.index = Integer.parseInt(parser.getAttributeValue(null, TAG_INDEX));
					cpi.dateOfPayment = readDate(parser.getAttributeValue(null, TAG_DATEOFPAYMENT));
					cpi.startDate = readDate(parser.getAttributeValue(null, TAG_STARTDATE));
					cpi.endDate = readDate(parser.getAttributeValue(null, TAG_ENDDATE));
					// без границ периода план надо пересчитать
					if (cpi.startDate == null || cpi.endDate == null || parser.getAttributeValue(null, TAG_DAYSINPERIOD) == null)
						HomeActivity.needRecalc = true;
					cpi.amountOfPayment = readDouble(parser.getAttributeValue(null, TAG_AMOUNTOFPAYMENT));
					cpi.percentSummaPlan = readDouble(parser.getAttributeValue(null, TAG_PERCENTSUMMAPLAN));
					cpi.balanceOnEnd = readDouble(parser.getAttributeValue(null, TAG_BALANCEONEND));
					cpi.capitalisation = readDouble(parser.getAttributeValue(null, TAG_CAPITALISATION));
					cpi.incomeTaxSumm = readDouble(parser.getAttributeValue(null, TAG_INCOMETAXSUMM));
					cpi.remainPlan = readDouble(parser.getAttributeValue(null, TAG_REMAINPLAN));
					String rate = parser.getAttributeValue(null, TAG_RATE);
					cpi.rate = (rate == null) ? -1 : Double.parseDouble(rate); // -1: ставка вклада
					String days = parser.getAttributeValue(null, TAG_DAYSINPERIOD);
					// A missing day count becomes 0; the check above has already raised needRecalc
					// for such a row.
					cpi.daysInPeriod = (days == null) ? 0 : Integer.parseInt(days);
					// Boolean.parseBoolean gives false for a missing attribute or any text other
					// than "true" in any case.
					cpi.isReadOnly = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_ISREADONLY));
					String count = parser.getAttributeValue(null, TAG_OPERATIONSCOUNT);
					cpi.operationsCount = (count == null) ? 0 : Integer.parseInt(count);
					result.add(cpi);
				}
				// Operations go to the last item read; an operation before any item is skipped
				// because cpi is still null.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("operation") && cpi != null) {
					OperationItem oi = new OperationItem();
					oi.operationDate = readDate(parser.getAttributeValue(null, TAG_OPERATIONDATE));
					oi.operationAmount = readDouble(parser.getAttributeValue(null, TAG_OPERATIONAMOUNT));
					String type = parser.getAttributeValue(null, TAG_OPERATIONTYPE);
					// A missing type reads as 0, the payment kind noted in OperationItem.
					oi.operatinType = (type == null) ? 0 : Integer.parseInt(type);
					cpi.operationsList.add(oi);
				}
				parser.next();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: ", e);
		}
		return result;
	}

	/**
	 * Null dates are left out rather than written empty; readDate maps the absence back to null.
	 */
	private static void writeDate(XmlSerializer serializer, String tag, Date date) throws Exception {
		if (date != null)
			serializer.attribute(null, tag, GlobalTools.dateFormatShort.format(date));
	}

	public String writeXml(ArrayList<DepositPlanItem> itemList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			final String NAMESPACE = null;
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(NAMESPACE, "items");
			// Stamps the current HomeActivity.version, not versionLoaded, so any save upgrades the
			// file's recorded format.
			serializer.attribute(NAMESPACE, "version", String.valueOf(HomeActivity.version));
			for (DepositPlanItem msg : itemList) {
				serializer.startTag(NAMESPACE, "item");
				serializer.attribute(NAMESPACE, TAG_INDEX, Integer.toString(msg.index));
				writeDate(serializer, TAG_DATEOFPAYMENT, msg.dateOfPayment);
				writeDate(serializer, TAG_STARTDATE, msg.startDate);
				writeDate(serializer, TAG_ENDDATE, msg.endDate);
				serializer.attribute(NAMESPACE, TAG_AMOUNTOFPAYMENT, Double.toString(msg.amountOfPayment));
				serializer.attribute(NAMESPACE, TAG_PERCENTSUMMAPLAN, Double.toString(msg.percentSummaPlan));
				serializer.attribute(NAMESPACE, TAG_BALANCEONEND, Double.toString(msg.balanceOnEnd));
				serializer.attribute(NAMESPACE, TAG_CAPITALISATION, Double.toString(msg.capitalisation));
				serializer.attribute(NAMESPACE, TAG_INCOMETAXSUMM, Double.toString(msg.incomeTaxSumm));
				serializer.attribute(NAMESPACE, TAG_REMAINPLAN, Double.toString(msg.remainPlan));
				// A rate of -1 is written as "-1.0", which parseDouble reads back as -1.
				serializer.attribute(NAMESPACE, TAG_RATE, Double.toString(msg.rate));
				serializer.attribute(NAMESPACE, TAG_DAYSINPERIOD, Integer.toString(msg.daysInPeriod));
				serializer.attribute(NAMESPACE, TAG_ISREADONLY, Boolean.toString(msg.isReadOnly));
				// Written from the field as stored, independent of how many operations the loop
				// below writes.
				serializer.attribute(NAMESPACE, TAG_OPERATIONSCOUNT, Integer.toString(msg.operationsCount));
				for (OperationItem oi : msg.operationsList) {
					serializer.startTag(NAMESPACE, "operation");
					writeDate(serializer, TAG_OPERATIONDATE, oi.operationDate);
					serializer.attribute(NAMESPACE, TAG_OPERATIONAMOUNT, Double.toString(oi.operationAmount));
					serializer.attribute(NAMESPACE, TAG_OPERATIONTYPE, Integer.toString(oi.operatinType));
					serializer.endTag(NAMESPACE, "operation");
				}
				serializer.endTag(NAMESPACE, "item");
			}
			serializer.endTag(NAMESPACE, "items");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: ", e);
			// Unlike getItemList, a failure here is rethrown unchecked, so callers never receive
			// partial XML.
			throw new RuntimeException(e);
		}
	}
}
