/*
 * Converts between an XML list of deposits and DepositListItem objects in both directions.
 * getItemList walks the XmlPullParser given to the constructor or to setParser. It stores the root
 * element's version in versionLoaded and builds one item from the attributes of each item element,
 * using defaults for values that are missing or cannot be parsed, then runs
 * HomeActivity.CalcListFields on each item. writeXml builds the same structure with an
 * XmlSerializer and returns it as a string. Card fields go through SimpleDESCryptoProvider with
 * GlobalTools.rawkey and dates through GlobalTools.dateFormatShort in both methods, so a saved
 * list reads back only while both stay the same.
 */
package com.aldebex.depositmanager;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DepositListData {

	/**
	 * Read from its current position onward; getItemList leaves it at END_DOCUMENT, so a second
	 * call with the same parser returns an empty list unless setParser supplies a fresh one.
	 */
	private XmlPullParser parser;

	/**
	 * These attribute names are shared by reading and writing; renaming one makes existing files
	 * load that field as absent, so it falls back to its default.
	 */
	private static final String	TAG_ID			= "id";
	private static final String TAG_FULLNAME   = "fullname";
	private static final String TAG_PERCENT   = "percent";
	private static final String TAG_PERCENT_SUMMA   = "percentsumma";
	private static final String TAG_SROK   = "srok";
	private static final String TAG_SUMMA  = "summa";
	private static final String TAG_VALUTA  = "valuta";
	private static final String TAG_TOTAL_PAID_SUMMA  = "totalpaidsumma";
	private static final String TAG_DEPOSITDATE  = "depositdate";
	private static final String TAG_PAYDAY  = "depositpayday";
	private static final String	TAG_PAYREMIND	= "depositpayremind";
	private static final String	TAG_CALENDAR_ID	= "calendar_id";
	private static final String	TAG_PAY_FREQUENCY="payfrequency";
	private static final String TAG_BALANCE  = "balance";
	private static final String	TAG_notice  = "notice";
	private static final String TAG_ISREADONLY = "isreadonly";
	private static final String TAG_SROKTYPE = "sroktype";
	private static final String TAG_closed = "closed";
	private static final String TAG_cardnum = "cardnum";
	private static final String TAG_cardpin = "cardpin";
	private static final String TAG_cardcvv = "cardcvv";
	private static final String TAG_cardphone = "cardphone";
	private static final String TAG_cardword = "cardword";
	private static final String TAG_cardexp = "cardexp";
	private static final String TAG_cardpaysystem = "cardpaysystem";
	private static final String TAG_BANKNAME = "bankname";
	private static final String TAG_HOLDERNAME = "holdername";
	private static final String TAG_capitalizationType = "\u0441apitalizationType";
	private static final String TAG_lastReminderClickDate = "lastReminderClickDate";
	private static final String TAG_withCapitalization = "withCapitalization";
	private static final String	TAG_withReplenishment = "withReplenishment";
	private static final String TAG_withPartialCashingOut = "withPartialCashingOut";
	private static final String TAG_EarlyTermInterestRate = "EarlyTermInterestRate";
	private static final String TAG_EndDate = "EndDate";
	private static final String TAG_incomeTaxRate = "incomeTaxRate";
	private static final String TAG_incomeTaxSumm = "incomeTaxSumm";
	
	private static final String LOG_TAG = DepositListData.class.getSimpleName();
	
	/**
	 * Version attribute of the root element; it is not reset between calls, so a file without a
	 * valid version leaves the previous value (0 at first).
	 */
	int versionLoaded = 0; 
	
	// constructor
	public DepositListData(XmlPullParser newParser) {
		setParser(newParser);
	}

	public void setParser(XmlPullParser newParser) {
		parser = newParser;
	}

	public ArrayList<DepositListItem> getItemList() {

		ArrayList<DepositListItem> result = new ArrayList<DepositListItem>();	
		try {
			// Each pass inspects the current event and then advances once at the bottom; text, end
			// tags and unknown elements simply fall through to parser.next().
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				// найти начало тэга "items"
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& parser.getName().equals("items")) {
					try {
						// Integer.valueOf throws on a missing or non-numeric attribute, which is
						// caught here and leaves versionLoaded unchanged.
						versionLoaded = Integer.valueOf(parser.getAttributeValue(null, "version"));
					}
					catch(Exception e)
					{
						Log.e(LOG_TAG, "Err: ", e);
					}

				} 
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& parser.getName().equals("item")) {
					// создание нового экземпляра сообщения
					DepositListItem cli = new DepositListItem();
					// извлечение значений
					cli.depositId = Integer.valueOf( parser.getAttributeValue(null, TAG_ID));
					// Keeps the shared id counter ahead of loaded ids, e.g. id 7 with a counter of
					// 5 sets it to 8. The id itself is parsed outside any catch, so it must be
					// numeric.
					if(cli.depositId > HomeActivity.ItemsCounter)
						HomeActivity.ItemsCounter = cli.depositId+1;
					cli.depositFullName =  parser.getAttributeValue(null, TAG_FULLNAME);
					// Fields parsed directly in this block without their own catch (percent, term,
					// sums, balance) stop the rest of the item on the first failure; later fields
					// keep their initial values, yet the item is still added below.
					try
					{
						cli.depositPercent = Double.parseDouble( parser.getAttributeValue(null, TAG_PERCENT));	
						cli.depositSrok = Integer.parseInt(parser.getAttributeValue(null, TAG_SROK));
						cli.depositSumma = Double.parseDouble(parser.getAttributeValue(null, TAG_SUMMA));
						cli.depositValuta = parser.getAttributeValue(null, TAG_VALUTA);
						cli.depositTotalPaidSumma = Double.parseDouble(parser.getAttributeValue(null, TAG_TOTAL_PAID_SUMMA));
						cli.depositPercentSumma = Double.parseDouble( parser.getAttributeValue(null, TAG_PERCENT_SUMMA));
						try
						{
							// A missing date gives null; an unparsable one is logged and leaves
							// the field unset.
							String s = parser.getAttributeValue(null,  TAG_DEPOSITDATE);
							if(s != null)
								cli.dateOfDeposit = GlobalTools.dateFormatShort.parse(s);
							else
								cli.dateOfDeposit = null;
						}
						catch(Exception e)
						{
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							// Boolean.parseBoolean returns false instead of throwing, so this
							// catch exists for the two Byte parses; a missing pay day or calendar
							// id also switches the reminder off.
							cli.depositPayRemind = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_PAYREMIND));
							cli.depositPayDay = Byte.parseByte( parser.getAttributeValue(null, TAG_PAYDAY));
							cli.calendar_id = Byte.parseByte( parser.getAttributeValue(null, TAG_CALENDAR_ID));
						}
						catch(Exception e)
						{
							cli.depositPayRemind = false;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							// Значение читается при любом обновлении, без учета версии
								cli.isReadOnly = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_ISREADONLY));
						}
						catch(Exception e)
						{
							cli.isReadOnly = false;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							// Integer.parseInt throws when the attribute is absent, and that
							// failure is how an older file is recognised below.
							cli.depositSrokType = Integer.parseInt(parser.getAttributeValue(null, TAG_SROKTYPE));
						}
						catch(Exception e)
						{
							// если в файле нет данного поля, то это старая версия, надо пересчитать все поля
							cli.recalcOnOpen = true;
							cli.depositSrokType = 1; // поумолчанию на старом формате будет по 30 дней.
							Log.e(LOG_TAG, "Err: ", e);
						}
						// parseBoolean yields false for an absent attribute, so older files load
						// with both options disabled.
						cli.withReplenishment = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_withReplenishment));
						cli.withPartialCashingOut = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_withPartialCashingOut));
						
						cli.notice =  parser.getAttributeValue(null, TAG_notice);
						// Balance has no fallback: if it is missing, everything after it in this
						// item (frequency, card data, end date, tax) is skipped.
						cli.depositBalance = Double.parseDouble( parser.getAttributeValue(null, TAG_BALANCE));
						try
						{
							cli.depositFrequency = Integer.parseInt(parser.getAttributeValue(null, TAG_PAY_FREQUENCY));
						}
						catch(Exception e)
						{
							cli.depositFrequency = 0;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							cli.closed = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_closed));
						}
						catch(Exception e)
						{
							cli.closed = false;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							// The three values share one catch, so if any of them fails to
							// decrypt, all three are cleared to empty strings.
							cli.cardnum = SimpleDESCryptoProvider.decrypt(parser.getAttributeValue(null, TAG_cardnum), GlobalTools.rawkey);
							cli.cardpin =  SimpleDESCryptoProvider.decrypt(parser.getAttributeValue(null, TAG_cardpin), GlobalTools.rawkey);
							cli.cardcvv = SimpleDESCryptoProvider.decrypt(parser.getAttributeValue(null, TAG_cardcvv), GlobalTools.rawkey);
						}
						catch(Exception e)
						{
							cli.cardnum = "";
							cli.cardpin = "";
							cli.cardcvv = "";
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							// On failure, whatever decrypted before the error is kept, and the
							// rest keep the item's initial empty strings.
							cli.cardphone = SimpleDESCryptoProvider.decrypt(parser.getAttributeValue(null, TAG_cardphone), GlobalTools.rawkey);
							cli.cardword = SimpleDESCryptoProvider.decrypt(parser.getAttributeValue(null, TAG_cardword), GlobalTools.rawkey);
						}
						catch(Exception e)
						{
							Log.e(LOG_TAG, "Err: ", e);
						}
						 
						try
						{
							String s = parser.getAttributeValue(null, TAG_cardexp);
							// The expiry is stored as encrypted date text; writeXml writes an
							// empty string for no expiry, which maps back to null here.
							if(s != null && !s.equals(""))
								cli.cardexp = GlobalTools.dateFormatShort.parse(SimpleDESCryptoProvider.decrypt(s, GlobalTools.rawkey));
							else
								cli.cardexp = null;
						}
						catch(Exception e)
						{
							cli.cardexp = null;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							cli.cardPaySystem = Integer.parseInt(parser.getAttributeValue(null, TAG_cardpaysystem));
						}
						catch(Exception e)
						{
							// -1 stands for no payment system when the attribute is absent or
							// invalid.
							cli.cardPaySystem = -1;
							Log.e(LOG_TAG, "Err: ", e);
						}
						try
						{
							cli.BankName =  parser.getAttributeValue(null, TAG_BANKNAME);
							cli.Holder =  parser.getAttributeValue(null, TAG_HOLDERNAME);
							// getAttributeValue returns null for a missing attribute; empty
							// strings are restored so these fields match the item's initial
							// values.
							if(cli.BankName == null)
								cli.BankName = "";
							if(cli.Holder == null)
								cli.Holder = "";
						}
						catch(Exception e)
						{
							cli.BankName =  "";
							cli.Holder =  "";
							Log.e(LOG_TAG, "Err: ", e);
						}
						
						// Капитализация, если нет информации, значит считаем, что у этого вклада ее нет
						try
						{
							cli.capitalizationType = Integer.parseInt(parser.getAttributeValue(null, TAG_capitalizationType));
						}
						catch(Exception e)
						{
							// Absent or invalid means no capitalization, per the comment above.
							cli.capitalizationType = 0;
							Log.e(LOG_TAG, "Err: ", e);
						}
						
						// Если итем содержит старую информацию, то помечаем его как ежемесячная капитализация
						cli.withCapitalization = Boolean.parseBoolean(parser.getAttributeValue(null, TAG_withCapitalization));
						// Legacy flag: true becomes type 2 and the flag is cleared. writeXml
						// always writes false, so after one save only the capitalization type
						// carries this setting.
						if(cli.withCapitalization)
						{
							cli.withCapitalization = false;
							cli.capitalizationType = 2;
						}
						
						try
						{
							String s = parser.getAttributeValue(null,  TAG_lastReminderClickDate);
							if(s != null)
								cli.lastReminderClickDate = GlobalTools.dateFormatShort.parse(s);
							else
								cli.lastReminderClickDate = null;
						}
						catch(Exception e)
						{
							cli.lastReminderClickDate = null;
							Log.e(LOG_TAG, "Err: ", e);
						}
						
						// Если в файле нет даты окончания вклада, её надо вычислить
						try
						{
							// если не получилось прочитать, то тоже вычисляем
							String s = parser.getAttributeValue(null, TAG_EndDate);
							// Absent end date is derived by HomeActivity.CalcEndDate from the
							// fields read above, which is why this step comes after term, term
							// type and dates.
							if(s != null)
								cli.EndDate = GlobalTools.dateFormatShort.parse(s);
							else 
								HomeActivity.CalcEndDate(cli);
						}
						catch(Exception e)
						{
							HomeActivity.CalcEndDate(cli);
							Log.e(LOG_TAG, "Err: ", e);
						}
						
						try
						{

							// Both values share one catch, so a missing rate also zeroes a present
							// tax sum; unlike the other fallbacks, this one is not logged.
							cli.incomeTaxRate = Double.parseDouble(parser.getAttributeValue(null, TAG_incomeTaxRate));
							cli.incomeTaxSumm = Double.parseDouble(parser.getAttributeValue(null, TAG_incomeTaxSumm));
						}
						catch(Exception e)
						{
							cli.incomeTaxRate = 0.0;
							cli.incomeTaxSumm = 0.0;
						}
						
						try
						{
							cli.EarlyTermInterestRate = Double.parseDouble(parser.getAttributeValue(null, TAG_EarlyTermInterestRate));
						}
						catch(Exception e)
						{
							cli.EarlyTermInterestRate = 0.0;
						}
					}
					catch(Exception e)
					{
						Log.e(LOG_TAG, "Err: ", e);
					}
					
					// Runs for every item, including ones whose parsing stopped early, so the
					// derived fields are filled from whatever values were loaded.
					HomeActivity.CalcListFields(cli);	
					result.add(cli);
				}
				// Advancing only here means all attributes of the current start tag are read
				// before the parser moves on.
				parser.next();
			}

		} catch (XmlPullParserException e) {
			// A malformed document ends the read but still returns the items collected up to that
			// point.
			Log.e(LOG_TAG, "Err: ", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Err: ", e);
		} 
		return result;
	}

	/**
	 * Produces one items root tagged with the current version and one item element per list entry,
	 * in list order.
	 */
	public String writeXml(ArrayList<DepositListItem> itemList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			final String NAMESPACE = null;
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(NAMESPACE, "items");
            // This is the value getItemList will later store in versionLoaded.
            serializer.attribute(NAMESPACE, "version", String.valueOf(HomeActivity.version));
			for (DepositListItem msg : itemList) {
				serializer.startTag(NAMESPACE, "item");
				// An exception while writing an item's attributes is logged, and the item keeps
				// the attributes already written; its end tag is still emitted and the loop
				// continues.
				try
				{						
					serializer.attribute(NAMESPACE, TAG_ID, Integer.toString(msg.depositId));
					serializer.attribute(NAMESPACE, TAG_FULLNAME, msg.depositFullName);	
					serializer.attribute(NAMESPACE, TAG_BANKNAME, msg.BankName);
					serializer.attribute(NAMESPACE, TAG_HOLDERNAME, msg.Holder);
					serializer.attribute(NAMESPACE, TAG_SUMMA,  Double.toString(msg.depositSumma));
					serializer.attribute(NAMESPACE, TAG_VALUTA, msg.depositValuta);
					serializer.attribute(NAMESPACE, TAG_PERCENT,  Double.toString(msg.depositPercent));
					serializer.attribute(NAMESPACE, TAG_SROK,  Integer.toString(msg.depositSrok));
					serializer.attribute(NAMESPACE, TAG_TOTAL_PAID_SUMMA,  Double.toString(msg.depositTotalPaidSumma));
					serializer.attribute(NAMESPACE, TAG_PERCENT_SUMMA,  Double.toString(msg.depositPercentSumma));
					serializer.attribute(NAMESPACE, TAG_PAYDAY,  Byte.toString(msg.depositPayDay));
					serializer.attribute(NAMESPACE, TAG_PAYREMIND,  Boolean.toString(msg.depositPayRemind));
					serializer.attribute(NAMESPACE, TAG_CALENDAR_ID,  Byte.toString(msg.calendar_id));
					serializer.attribute(NAMESPACE, TAG_BALANCE, Double.toString(msg.depositBalance));
					serializer.attribute(NAMESPACE, TAG_notice,  msg.notice);
					// Omitted when null; the reader treats absence as null.
					if(msg.dateOfDeposit != null)
						serializer.attribute(NAMESPACE, TAG_DEPOSITDATE , GlobalTools.dateFormatShort.format(msg.dateOfDeposit));
					serializer.attribute(NAMESPACE, TAG_ISREADONLY, Boolean.toString(msg.isReadOnly));
					serializer.attribute(NAMESPACE, TAG_SROKTYPE, Integer.toString(msg.depositSrokType));
					// Always false; capitalization is carried by the type attribute written
					// further down.
					serializer.attribute(NAMESPACE, TAG_withCapitalization, Boolean.toString(false));
					serializer.attribute(NAMESPACE, TAG_withReplenishment, Boolean.toString(msg.withReplenishment) );
					serializer.attribute(NAMESPACE, TAG_withPartialCashingOut, Boolean.toString(msg.withPartialCashingOut) );
					serializer.attribute(NAMESPACE, TAG_PAY_FREQUENCY, Integer.toString(msg.depositFrequency));
					serializer.attribute(NAMESPACE, TAG_closed, Boolean.toString(msg.closed));
					serializer.attribute(NAMESPACE, TAG_cardnum,  SimpleDESCryptoProvider.encrypt(msg.cardnum, GlobalTools.rawkey) );
					serializer.attribute(NAMESPACE, TAG_cardpin,  SimpleDESCryptoProvider.encrypt(msg.cardpin, GlobalTools.rawkey) );
					serializer.attribute(NAMESPACE, TAG_cardcvv,  SimpleDESCryptoProvider.encrypt(msg.cardcvv, GlobalTools.rawkey) );
					serializer.attribute(NAMESPACE, TAG_cardphone,  SimpleDESCryptoProvider.encrypt(msg.cardphone, GlobalTools.rawkey));
					serializer.attribute(NAMESPACE, TAG_cardword,  SimpleDESCryptoProvider.encrypt(msg.cardword, GlobalTools.rawkey) );
					if(msg.cardexp != null)
					{
						serializer.attribute(NAMESPACE, TAG_cardexp,  SimpleDESCryptoProvider.encrypt(GlobalTools.dateFormatShort.format(msg.cardexp), GlobalTools.rawkey));
					}
					else
					{
						// An empty value marks no expiry; the reader turns it back into null.
						serializer.attribute(NAMESPACE, TAG_cardexp,  "");
					}
					serializer.attribute(NAMESPACE, TAG_cardpaysystem,  Integer.toString(msg.cardPaySystem));
					serializer.attribute(NAMESPACE, TAG_capitalizationType, Integer.toString(msg.capitalizationType));
					// Omitted when null, matching the reader's null handling.
					if(msg.lastReminderClickDate  != null)
					{
						serializer.attribute(NAMESPACE, TAG_lastReminderClickDate , GlobalTools.dateFormatShort.format(msg.lastReminderClickDate));
					}
					
					serializer.attribute(NAMESPACE, TAG_EndDate , GlobalTools.dateFormatShort.format(msg.EndDate));
					serializer.attribute(NAMESPACE, TAG_incomeTaxRate, Double.toString(msg.incomeTaxRate));
					serializer.attribute(NAMESPACE, TAG_incomeTaxSumm, Double.toString(msg.incomeTaxSumm));
					serializer.attribute(NAMESPACE, TAG_EarlyTermInterestRate, Double.toString(msg.EarlyTermInterestRate));
				}
				catch(Exception e)
				{
					Log.e(LOG_TAG, "Err: ", e);
				}
				serializer.endTag(NAMESPACE, "item");
			}
			serializer.endTag(NAMESPACE, "items");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: ", e);
			// Any failure outside the per-item block is rethrown unchecked, so callers get no
			// partial document.
			throw new RuntimeException(e);
		}
	}
}
