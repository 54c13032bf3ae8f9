/*
 * Hosts the deposit list screen and static helpers used by other screens. The list is
 * GlobalTools.depositListItems, which the adapter wraps by reference; onCreate loads it from
 * DEPOSITLIST_FILE. Any change sets depositlistIsModified, and onResume, onPause or deleteDeposit
 * then write it back through DepositListData. A row tap opens the plan by position, the menu opens
 * the card, and a long press duplicates or deletes. The static calculators derive end date, period
 * count, progress and average monthly profit; the formatters turn numbers and dates into text.
 */
package com.aldebex.depositmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The deposit list, the app's start. Its statics are shared by the plan, the card and the widget;
 * the calculations among them need no screen.
 */
public class HomeActivity extends Activity {

	private static final String LOG_TAG = HomeActivity.class.getSimpleName();

	/**
	 * Set in onCreate; the static helpers that read resources, such as deleteDeposit,
	 * getSrokString and getDepositMessageText, rely on this screen having been created first.
	 */
	static Context ctx;
	static Resources resources;
	static int theme_id = R.style.themeHoloLight;
	static boolean keepScreenOn = false;
	/**
	 * Stamped into every plan file by DepositPlanData.writeXml.
	 */
	final static int version = 22; // формат файлов данных
	final static String DEPOSITLIST_FILE = "depositlist.xml";
	/**
	 * A String.format pattern filled with the deposit id; for example, id 7 gives
	 * depositplan7.xml.
	 */
	final static String DEPOSITPLAN_FILE = "depositplan%d.xml";
	/**
	 * Raised by DepositPlanData when a loaded row lacks period bounds or a day count.
	 */
	static boolean needRecalc = false;
	/**
	 * Last id handed out; new and duplicated deposits pre-increment it before use.
	 */
	static int ItemsCounter = 0;
	static DepositListItemAdapter depositListItemAdapter;
	/**
	 * Dirty flag for the list file: writes happen only while it is true, and it is cleared after a
	 * successful write.
	 */
	static boolean depositlistIsModified = false;
	static _ImageBtn ImageBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getApplicationContext();
		resources = getResources();
		// The theme has to be set before setContentView for the inflated layout to use it.
		setTheme(theme_id);
		setContentView(R.layout.activity_home);

		// Refills the shared list from the file each time the screen is created; a missing file
		// gives an empty list.
		GlobalTools.xmlReadDepositListValues(this, DEPOSITLIST_FILE);
		// The adapter wraps the shared list itself, so notifyDataSetChanged after any change to
		// depositListItems redraws the rows.
		depositListItemAdapter = new DepositListItemAdapter(this);
		ListView lvDeposits = (ListView) findViewById(R.id.depositList);
		lvDeposits.setAdapter(depositListItemAdapter);
		lvDeposits.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(HomeActivity.this, DepositPlanActivity.class);
				// The plan receives a list position, not a depositId, so it must be read against
				// the list as it stands.
				intent.putExtra("item", position);
				startActivity(intent);
			}
		});
		registerForContextMenu(lvDeposits);

		ImageBtn = new _ImageBtn(this, (LinearLayout) findViewById(R.id.newImage));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Writes edits made by the card or plan screens while this one was hidden; without the
		// dirty flag the call returns at once.
		xmlWriteDepositListValues(this);
		depositListItemAdapter.notifyDataSetChanged();
		_ImageBtn.onResume();
	}

	@Override
	protected void onPause() {
		xmlWriteDepositListValues(this);
		_ImageBtn.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		_ImageBtn.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_deposit) {
			Intent intent = new Intent(this, DepositCardActivity.class);
			intent.putExtra("item", -1);
			// onActivityResult ignores the request code and only looks at the result code.
			startActivityForResult(intent, 1);
		} else if (itemId == R.id.menu_about) {
			_About.showAboutDialog(this);
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.list_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The menu's position indexes the shared list directly because the adapter is backed by
		// it.
		DepositListItem li = GlobalTools.depositListItems.get(info.position);
		if (item.getItemId() == R.id.menu_duplicate) {
			try {
				// The copy gets a new id before it is added, so it does not share the source's id
				// or its plan file name.
				DepositListItem copy = (DepositListItem) li.clone();
				copy.depositId = ++ItemsCounter;
				GlobalTools.depositListItems.add(copy);
				depositlistIsModified = true;
				depositListItemAdapter.notifyDataSetChanged();

				// the plan copies the source's plan file under the new id
				Intent intent = new Intent(this, DepositPlanActivity.class);
				// The copy was just appended, so its position is size - 1.
				intent.putExtra("item", GlobalTools.depositListItems.size() - 1);
				intent.putExtra("dublicate_id", li.depositId);
				startActivity(intent);
			} catch (CloneNotSupportedException e) {
				Log.e(LOG_TAG, "Err: ", e);
			}
		} else if (item.getItemId() == R.id.menu_delete_deposit)
			deleteDeposit(li, this, false);
		else
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only redraws; the card has already raised the dirty flag, so the file is written on the
		// next resume or pause.
		if (resultCode == RESULT_OK)
			depositListItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes the list to its file when it is modified.
	 */
	static void xmlWriteDepositListValues(Context context) {
		// A clean list skips the write, so repeated resumes cost nothing.
		if (!depositlistIsModified)
			return;
		try {
			// MODE_PRIVATE replaces the file's whole content on each write.
			OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(DEPOSITLIST_FILE, MODE_PRIVATE));
			out.write(new DepositListData(null).writeXml(GlobalTools.depositListItems));
			out.close();
			// Cleared only after the stream closed without error; on failure the flag stays set
			// and the next call tries again.
			depositlistIsModified = false;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: ", e);
		}
	}

	/**
	 * Asks, then removes the deposit from the list and its file, and deletes its plan file; finish
	 * closes the calling screen.
	 */
	static void deleteDeposit(final DepositListItem li, final Activity activity, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(resources.getString(R.string.msg_delete_deposit));
		builder.setMessage(GlobalTools.getTextDepositName(li));
		builder.setPositiveButton(resources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GlobalTools.depositListItems.remove(li);
				// The plan file name is built from the same pattern and id that were used to write
				// it.
				activity.deleteFile(String.format(DEPOSITPLAN_FILE, li.depositId));
				if (activity instanceof DepositPlanActivity)
					((DepositPlanActivity) activity).depositPlanIsModified = false; // не сохранять план удаленного вклада
				depositlistIsModified = true;
				// Writes immediately rather than waiting for onPause, so the deletion reaches the
				// file even when the screen finishes right after.
				xmlWriteDepositListValues(activity);
				depositListItemAdapter.notifyDataSetChanged();
				if (finish)
					activity.finish();
			}
		});
		builder.setNegativeButton(resources.getString(R.string.button_cancel), null);
		builder.show();
	}

	/**
	 * The term unit picks the Calendar field: 0 years, 1 months, 2 days, and any other value
	 * leaves the end equal to the start. Calendar.add clamps to month end, so 31.01 plus one month
	 * gives the last day of February.
	 */
	static void CalcEndDate(DepositListItem li) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(li.dateOfDeposit);
		switch (li.depositSrokType) {
		case 0:
			calendar.add(Calendar.YEAR, li.depositSrok);
			break;
		case 1:
			calendar.add(Calendar.MONTH, li.depositSrok);
			break;
		case 2:
			calendar.add(Calendar.DATE, li.depositSrok);
			break;
		}
		li.EndDate = calendar.getTime();
	}

	/**
	 * CountOfPeriods after the frequency (see DepositPlanActivity.CalcPlanItemFields), EndDate when
	 * missing, and the part of the term elapsed.
	 */
	static void CalcListFields(DepositListItem li) {
		if (li.EndDate == null)
			CalcEndDate(li);

		Calendar start = Calendar.getInstance();
		start.setTime(li.dateOfDeposit);
		Calendar end = Calendar.getInstance();
		end.setTime(li.EndDate);
		switch (li.depositFrequency) {
		case 0: // от месяца открытия до месяца окончания
			// Counts the calendar months touched, both ends included: 15.03.2023 to 15.03.2024
			// gives 1*12 + 2 - 2 + 1 = 13.
			li.CountOfPeriods = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
					+ end.get(Calendar.MONTH) - start.get(Calendar.MONTH) + 1;
			break;
		case 1:
		case 2: // месяцы от даты открытия, последний заканчивается в EndDate
			// Counts monthly anniversaries before the end, plus one: for 15.01 to 15.04, 15.02 and
			// 15.03 are before it, giving 3. Each anniversary is recomputed from the opening date
			// so month-end clamping cannot drift; 31.01 plus two months is 31.03, not 28.03.
			li.CountOfPeriods = 1;
			Calendar anniversary = (Calendar) start.clone();
			anniversary.add(Calendar.MONTH, 1);
			while (anniversary.before(end)) {
				li.CountOfPeriods++;
				anniversary.setTime(li.dateOfDeposit);
				anniversary.add(Calendar.MONTH, li.CountOfPeriods);
			}
			break;
		default:
			li.CountOfPeriods = 1;
			break;
		}

		int days = getDaysOfSrok(li);
		int passed = daysBetween(start, Calendar.getInstance());
		// Integer percent of the term elapsed, capped at 100: with a 365-day term and 73 days
		// passed, 73*100/365 = 20. A zero-day term counts as 100 to avoid dividing by zero.
		li.depositProgressPercent = (days == 0) ? 100 : Math.min(100, passed * 100 / days);
	}

	static void CalcPaymFields(DepositListItem li) {
		// Months are approximated as days*12/365, so a 365-day term is 12.0 months and a percent
		// sum of 1200 gives 100 per month; a zero-day term gives 0.
		double months = getDaysOfSrok(li) * 12.0 / 365.0;
		li.avgMonthProfit = (months > 0) ? li.depositPercentSumma / months : 0.0;
	}

	static int getDaysOfSrok(DepositListItem li) {
		return DepositPlanActivity.daysBetween(li.dateOfDeposit, li.EndDate);
	}

	static String getSrokString(DepositListItem li) {
		// The term unit indexes the same string array order as the card's spinner.
		return li.depositSrok + " " + resources.getStringArray(R.array.srokTypeArr)[li.depositSrokType];
	}

	static int daysBetween(Calendar startDate, Calendar endDate) {
		return (int) DepositPlanActivity.daysBetween(startDate, endDate);
	}

	/**
	 * Plain text of the deposit and its plan rows, for sharing.
	 */
	static String getDepositMessageText(DepositListItem li, ArrayList<DepositPlanItem> planItems) {
		StringBuilder sb = new StringBuilder();
		sb.append(GlobalTools.getTextDepositName(li)).append('\n');
		sb.append(getStringForShortView(li.depositSumma)).append(' ').append(li.depositValuta).append('\n');
		sb.append(resources.getString(R.string.deposit_percent)).append(getStringForLongView(li.depositPercent)).append(" %\n");
		sb.append(getSrokString(li)).append(": ").append(getStringForView(li.dateOfDeposit)).append(" - ")
				.append(getStringForView(li.EndDate)).append('\n');
		sb.append(resources.getString(R.string.label_percent_summa)).append(": ").append(getStringForShortView(li.depositPercentSumma))
				.append(' ').append(li.depositValuta).append('\n');
		sb.append(resources.getString(R.string.labelCurrentBalance)).append(": ").append(getStringForShortView(li.depositBalance))
				.append(' ').append(li.depositValuta).append('\n');
		for (DepositPlanItem pi : planItems) {
			sb.append('\n').append("# ").append(pi.index).append("  ").append(getStringForView(pi.endDate)).append("  ")
					.append(getStringForShortView(pi.percentSummaPlan));
			// The payment column appears only for rows with a non-zero payment.
			if (pi.amountOfPayment != 0)
				sb.append("  ").append(resources.getString(R.string.label_payment)).append(' ').append(getStringForView(pi.amountOfPayment));
			sb.append("  = ").append(getStringForShortView(pi.balanceOnEnd));
		}
		return sb.toString();
	}

	static int getCardImage(int cardPaySystem) {
		// Any value outside 0 to 2, including the -1 the card stores, returns 0 instead of a
		// drawable id.
		switch (cardPaySystem) {
		case 0:
			return R.drawable.card_visa;
		case 1:
			return R.drawable.card_mastercard;
		case 2:
			return R.drawable.card_maestro;
		default:
			return 0;
		}
	}

	static String getStringForShortView(double d) {
		// Uses the device locale's symbols, so separators vary by locale; this is why edit fields
		// use getStringForDouble instead.
		return new DecimalFormat("#,##0.00").format(d);
	}

	static String getStringForLongView(double d) {
		// Two to four decimals: 8 gives "8.00" and 8.125 gives "8.125".
		return new DecimalFormat("#,##0.00##").format(d);
	}

	static String getStringForView(double d) {
		return getStringForShortView(d);
	}

	static String getStringForView(Date d) {
		return (d == null) ? "" : GlobalTools.dateFormatShort.format(d);
	}

	/**
	 * Text for an edit field that strToDouble reads back.
	 */
	static String getStringForDouble(double d) {
		// Up to eight decimals, with no grouping and a dot from Locale.US, so 1234.5 gives
		// "1234.5" in any locale.
		return new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
	}

	static double strToDouble(String s) {
		// Commas become dots and spaces are removed, so "1 234,5" parses as 1234.5; empty or
		// unparsable text gives 0.0.
		s = s.replace(',', '.').replace(" ", "");
		try {
			return s.equals("") ? 0.0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	class DepositListItemAdapter extends ArrayAdapter<DepositListItem> {
		DepositListItemAdapter(Activity context) {
			// Built over the shared list rather than a copy, so additions and removals elsewhere
			// appear after notifyDataSetChanged.
			super(context, R.layout.widget_list_item, GlobalTools.depositListItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row from the ListView is reused, and a new one is inflated only when none
			// is given.
			if (row == null)
				row = getLayoutInflater().inflate(R.layout.widget_list_item, parent, false);
			DepositListItem li = getItem(position);
			((TextView) row.findViewById(R.id.name)).setText(GlobalTools.getTextDepositName(li));
			((TextView) row.findViewById(R.id.summa)).setText(getStringForShortView(li.depositSumma) + " " + li.depositValuta);
			((TextView) row.findViewById(R.id.prop)).setText(GlobalTools.dateFormatShort.format(li.EndDate));
			((TextView) row.findViewById(R.id.percent)).setText(getStringForLongView(li.depositPercent) + "%");
			return row;
		}
	}
}
