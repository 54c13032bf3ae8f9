package com.aldebex.depositmanager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class GlobalTools {
	final static String LOG_TAG = "DepositManager";

	// dateFormatShort is the format of the data files and of the dialogs' date fields
	final static SimpleDateFormat dateFormatShort = new SimpleDateFormat("dd.MM.yyyy");
	final static SimpleDateFormat dateFormatMiddle = new SimpleDateFormat("d MMM yyyy");
	final static SimpleDateFormat dateFormatDayMonth = new SimpleDateFormat("dd.MM");

	// DES key of the card fields in the deposit file
	final static byte[] rawkey = { 0x44, 0x65, 0x70, 0x4d, 0x61, 0x6e, 0x31, 0x37 };

	static ArrayList<DepositListItem> depositListItems = new ArrayList<DepositListItem>();

	static String getTextDepositName(DepositListItem li) {
		if (li.BankName == null || li.BankName.equals(""))
			return li.depositFullName;
		return li.depositFullName + " (" + li.BankName + ")";
	}

	/**
	 * Fills depositListItems from the app's file; a missing file gives an empty list.
	 */
	static void xmlReadDepositListValues(Context context, String file) {
		depositListItems.clear();
		try {
			InputStream is = context.openFileInput(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			depositListItems.addAll(new DepositListData(parser).getItemList());
			is.close();
		} catch (FileNotFoundException e) {
			Log.d(LOG_TAG, "no " + file);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: ", e);
		}
	}
}
