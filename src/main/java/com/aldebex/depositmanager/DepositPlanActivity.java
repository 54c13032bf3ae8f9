/*
 * Shows one deposit's schedule as a list of period rows and keeps those rows in an XML file in
 * app-private storage named after the deposit id. onCreate takes the deposit card from the shared
 * list by the index in the intent, then loads the saved rows or builds them with
 * ReCalculateDepositPlan. That method sets each row's dates through CalcPlanItemFields and its
 * interest through one of three calculation methods chosen by the deposit frequency. Payments,
 * cash-outs, balance corrections and deletions edit the rows' operation lists, merge them with
 * sortOperations and then rerun ReCalculateDepositPlan(false), which also refreshes the header.
 * The rows, the card object cli and the static date field are shared by the activity, its two
 * adapters and the date-picker fragment, and onStop writes the file only when
 * depositPlanIsModified is set.
 */
package com.aldebex.depositmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DepositPlanActivity extends Activity {

	private static final String LOG_TAG = DepositPlanActivity.class.getSimpleName();

	/**
	 * The deposit card shown here, taken from GlobalTools.depositListItems by the intent's item
	 * index. The header, menus, calculations and both adapters all read it, so it has to be set
	 * before any of them run.
	 */
	DepositListItem		cli							= null;
	/**
	 * True while planTableInfo is shown; onClick flips it together with the visibility of the two
	 * expander buttons.
	 */
	boolean				isExpanded					= true;
	ListView			lvTable;
	/**
	 * Static so that the static DatePickerFragment can write the picked date into it; each payment
	 * or balance dialog points it at its own date field when it opens, so the picker always fills
	 * the dialog opened last.
	 */
	static TextView		TextViewOperationDate;
	/**
	 * Static and backed directly by depositPlanItems, so any change to that list appears after
	 * notifyDataSetChanged.
	 */
	static DepositPlanItemAdapter		depositPlanItemAdapter		= null;
	/**
	 * Row 0 holds the opening sum; rows 1 to CountOfPeriods are the periods. After a full rebuild
	 * each row's index equals its list position, which the adapter and the context menu rely on.
	 */
	ArrayList<DepositPlanItem>			depositPlanItems			= new ArrayList<DepositPlanItem>();
	/**
	 * Scratch copy of one row's operations while the operations dialog is open; it backs
	 * OperationsDialogAdapter and goes back into the row only when the dialog's OK is pressed.
	 */
	ArrayList<OperationItem> 			operationsList 				= new ArrayList<OperationItem>();		
	/**
	 * Plan file name, formatted from HomeActivity.DEPOSITPLAN_FILE with a deposit id.
	 */
	String				depositPlanFile;
	/**
	 * Gate for xmlWriteDepositPlanValues; every recalculation sets it, and only a completed write
	 * clears it.
	 */
	boolean				depositPlanIsModified		= false;
	boolean				isChangedPercent;
	/**
	 * Parser kept after a read. The writer hands this same field to DepositPlanData, so it is
	 * still null when no read took place in this activity.
	 */
	private XmlPullParser		xmlpullparser_depositplan	= null;
	private DepositPlanData 		cpd;

	TextView			planDepositFullName			= null;
	TextView			planDepositProp				= null;
	TextView 			planInfoDepositSumm			= null;	
	TextView 			planInfoPercent				= null;	
	TextView 			planInfoDepositSrok			= null;

	TextView 			planPaymentTitle			= null;	
	TextView 			planPayments				= null;	
	TextView 			planInfoBalance				= null;	
	TextView 			planPercentSumma			= null;	

	ImageButton			btnExpanderDown				= null;
	ImageButton			btnExpanderUp				= null;

	LinearLayout		planTableInfo				= null;
	LinearLayout		lay_planInfoPayments		= null;
	LinearLayout		lyn_planReplenishment		= null;
	Button				plan_btnReplenishment		= null;
	Button				plan_btnCashOut				= null;

	/**
	 * Item ids of the long-press menu on plan rows, matched in onContextItemSelected.
	 */
	final int			CONTEXT_MENU_DELETE_ITEM	= 4;
	final int			CONTEXT_MENU_DELETE_ALL		= 5;
	
	/**
	 * Goes through Double.toString so the printed decimal digits are rounded: 2.675 becomes 2.68
	 * half-up, whereas new BigDecimal(2.675) holds a value just below it and would give 2.67.
	 */
	final static double roundDouble(double d, int places) {
		return new BigDecimal(Double.toString(d)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * ROUND_UP moves away from zero at any remainder: 1.231 gives 1.24 and -1.231 gives -1.24.
	 */
	final static double roundDoubleUp(double d, int places) {
		return new BigDecimal(Double.toString(d)).setScale(places, BigDecimal.ROUND_UP).doubleValue();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the views inflated next take its
		// styles.
		setTheme(HomeActivity.theme_id);
		setContentView(R.layout.activity_plan);

		// The keep-screen-on setting from HomeActivity is applied both ways, so switching it off
		// also clears the flag.
		if ( HomeActivity.keepScreenOn )
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The table info starts expanded, which is why only the collapse button is visible at
		// first; onClick swaps the two.
		btnExpanderDown = (ImageButton) findViewById(R.id.btnExpanderDown);
		btnExpanderUp = (ImageButton) findViewById(R.id.btnExpanderUp);
		btnExpanderDown.setVisibility(View.GONE);
		btnExpanderUp.setVisibility(View.VISIBLE);

		planTableInfo = (LinearLayout) findViewById(R.id.planTableInfo);
		planDepositFullName = (TextView) findViewById(R.id.planDepositFullName);
		planDepositProp = (TextView) findViewById(R.id.planDepositProp);

		planInfoDepositSumm = (TextView) findViewById(R.id.planInfoDepositSumm);
		planInfoPercent = (TextView) findViewById(R.id.planInfoPercent);
		planInfoDepositSrok = (TextView) findViewById(R.id.planInfoDepositSrok);

		lay_planInfoPayments = (LinearLayout) findViewById(R.id.lay_planInfoPayments);
		planPayments = (TextView) findViewById(R.id.planPayments);
		planInfoBalance = (TextView) findViewById(R.id.planInfoBalance);
		planPercentSumma = (TextView) findViewById(R.id.planPercentSumma);
		lyn_planReplenishment = (LinearLayout) findViewById(R.id.lyn_planReplenishment);
		plan_btnReplenishment = (Button) findViewById(R.id.plan_btnReplenishment);
		plan_btnCashOut = (Button) findViewById(R.id.plan_btnCashOut);

		// The adapter shares depositPlanItems, which is still empty here and gets filled below.
		depositPlanItemAdapter = new DepositPlanItemAdapter(DepositPlanActivity.this);
		lvTable = (ListView) findViewById(R.id.view_planTable);
		lvTable.setAdapter(depositPlanItemAdapter);
		lvTable.setOnItemClickListener(myListViewListener);
		// Divider is a horizontal gradient fading from transparent to light gray and back, one
		// pixel high.
		lvTable.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT,new int[]{Color.TRANSPARENT,Color.LTGRAY,Color.TRANSPARENT}));
		lvTable.setDividerHeight(1);

		
		// item is the deposit's index in GlobalTools.depositListItems and dublicate_id the id of a
		// deposit whose plan file is copied. Without extras item stays -1, no card is loaded and
		// cli stays null.
		Bundle extras = getIntent().getExtras();
		int item = -1;
		int dublicate_id = 0;
		if (extras != null) {
			item = extras.getInt("item");
			dublicate_id = extras.getInt("dublicate_id");
		}

		// Copy mode reads the source deposit's plan file, then saves the same rows under the
		// target deposit's file name. A source without a plan file leaves the copy to build its own.
		if (item != -1 && dublicate_id != 0 && getFileStreamPath(String.format(HomeActivity.DEPOSITPLAN_FILE, dublicate_id)).exists()) {
			//копируем план
			cli = GlobalTools.depositListItems.get(item);
			// The source rows are read while cli already points at the target card, so a
			// recalculation of their dates below follows the target's dates and period count.
			depositPlanFile =  String.format(HomeActivity.DEPOSITPLAN_FILE, dublicate_id);
			// Cleared before the read so that only a flag raised during this read triggers the
			// date refresh.
			HomeActivity.needRecalc = false;
			xmlReadDepositPlanValues();
			
			//производим перерсчет
			if (HomeActivity.needRecalc)
				for (int i = 0; i < depositPlanItems.size(); i++)
					CalcPlanItemFields(cli, depositPlanItems.get(i));
			
			//пишем новый файл, под новый Id
			cli = GlobalTools.depositListItems.get(item);
			// Switching the file name to the target id and forcing the modified flag makes
			// xmlWriteDepositPlanValues save the copied rows under the new deposit.
			depositPlanFile = String.format(HomeActivity.DEPOSITPLAN_FILE, cli.depositId);
			depositPlanIsModified = true;
			xmlWriteDepositPlanValues();
		}
		
		// Normal mode; it also runs right after a copy, so the file just written is read back
		// here.
		if (item != -1) {
			cli = GlobalTools.depositListItems.get(item);
			// Found before UpdateDepositInfoTitle, which sets its visibility.
			planPaymentTitle = (TextView) findViewById(R.id.planPaymentTitle);
			// This first header pass shows the card's stored totals; the pass after loading or
			// rebuilding shows the recalculated ones.
			UpdateDepositInfoTitle();
			// Scrolls to the row matching the deposit's progress: 12 periods at 50 percent
			// progress select row 6.
			lvTable.setSelection(Math.round(cli.CountOfPeriods*cli.depositProgressPercent/100));

			depositPlanFile =  String.format(HomeActivity.DEPOSITPLAN_FILE, cli.depositId);

			// Without a saved file the rows are built from the card. With one they are read, and
			// when the read raises needRecalc only their dates and day counts are refreshed by
			// CalcPlanItemFields, not their money.
			File file = getBaseContext().getFileStreamPath(depositPlanFile);
			if (!file.exists())
				ReCalculateDepositPlan(true);
			else {
				HomeActivity.needRecalc = false;
				xmlReadDepositPlanValues();
				if (HomeActivity.needRecalc) {
					for (int i = 0; i < depositPlanItems.size(); i++)
						CalcPlanItemFields(cli, depositPlanItems.get(i));

					// The refreshed rows are written in onStop.
					depositPlanIsModified = true;
				}
			}
			UpdateDepositInfoTitle();
		}

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lvTable);
		new _ImageBtn(this, (LinearLayout) findViewById(R.id.newImage));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.plan, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the payment items follow the card's current
		// flags; it reads cli, so the activity must have been opened with a deposit index.
		MenuItem menu_replenish = menu.findItem(R.id.menu_replenish);
		MenuItem menu_cash_out = menu.findItem(R.id.menu_cash_out);
		MenuItem menu_cash_balance = menu.findItem(R.id.menu_cash_balance);
		menu_replenish.setVisible(cli.withReplenishment);
		menu_cash_out.setVisible(cli.withPartialCashingOut);
		menu_cash_balance.setVisible(cli.withReplenishment || cli.withPartialCashingOut);		
		return true;
	}

	/**
	 * Calendar.add rolls over months and years, so adding 3 days to the 30th of a 31-day month
	 * gives the 2nd of the next one.
	 */
	public static Date addDays(Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days); //minus number decrements the days
		return cal.getTime();
	}

	/**
	 * Both card actions start DepositCardActivity with request code 1: editing passes this
	 * deposit's id under item, a new deposit passes -1. Their results return through
	 * onActivityResult, which does not check the request code.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_edit_card) {
			Intent intent = new Intent(this, DepositCardActivity.class);
			intent.putExtra("item", cli.depositId);
			startActivityForResult(intent, 1);
		} else if (itemId == R.id.menu_send_deposit) {
			// A failure while building or starting the share intent is logged, and the menu call
			// still returns true.
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND); 
				sendIntent.setType("text/plain"); 
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, cli.depositFullName);
				// The message body is built from the card and the current rows, so it shows the
				// plan as last recalculated.
				sendIntent.putExtra(Intent.EXTRA_TEXT, HomeActivity.getDepositMessageText(cli,depositPlanItems));
				startActivity(Intent.createChooser(sendIntent, HomeActivity.resources.getString(R.string.msg_send)));	
			}
			catch (Exception e) {
				Log.e(LOG_TAG,LOG_TAG+e.getMessage());	
			}
		} else if (itemId == R.id.menu_delete_deposit) {
			HomeActivity.deleteDeposit(cli, this, true);
		} else if (itemId == R.id.menu_about) {
			_About.showAboutDialog(this);
		} else if (itemId == R.id.menu_prolongation) {
			_About.showAboutDialog(this);
		} else if (itemId == R.id.menu_new_remain_deposit) {
			_About.showAboutDialog(this);
		} else if (itemId == R.id.menu_new_deposit) {
			Intent intent = new Intent(this, DepositCardActivity.class);
			intent.putExtra("item", -1);
			startActivityForResult(intent, 1);
		} else if (itemId == R.id.menu_replenish) {
			showPaymentDialog(true);
		} else if (itemId == R.id.menu_cash_out) {
			showPaymentDialog(false);
		} else if (itemId == R.id.menu_cash_balance) {	
			_About.showAboutDialog(this);
		} else if (itemId == R.id.menu_change_rate) {			
			_About.showAboutDialog(this);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result changes anything; the home list is redrawn and flagged for saving
		// because the card itself may have been edited.
		if (resultCode == RESULT_OK) {
			HomeActivity.depositListItemAdapter.notifyDataSetChanged();
			HomeActivity.depositlistIsModified = true;		

			// Without the rebuild flag the existing rows keep their payments and operations and
			// are only recalculated against the edited card.
			Bundle extras = data.getExtras();
			boolean needRebuild = false;
			if (extras != null) 
				needRebuild = extras.getBoolean("rebuild");


			// Rows are rebuilt from the edited card, then every positive payment (not a rate entry)
			// from the old rows is replayed by date into the new periods.
			if (needRebuild) {
				// The copy holds the old row objects. The rebuild fills depositPlanItems with new
				// rows, so the old operation lists stay intact for the replay below.
				ArrayList<DepositPlanItem> iList = new ArrayList<DepositPlanItem>();
				iList.clear();
				iList.addAll(depositPlanItems);
				// The rebuild zeroes depositTotalPaidSumma, so the replay checks the total before it.
				double paidSumma = cli.depositTotalPaidSumma;
				// Builds new rows from the edited card, which also resets the card's paid and
				// interest totals.
				ReCalculateDepositPlan(true);

				if (paidSumma > 0) {
					//восстановим платежи
					for (int i = 0; i < iList.size(); i++){
						DepositPlanItem dpi = iList.get(i);
						for (int j = 0; j < dpi.operationsList.size(); j++) {
							OperationItem dpi_pi = dpi.operationsList.get(j);
							// insertPayment puts each payment into the new row whose dates contain
							// it, or into the opening sum when that is row 0; a date outside every
							// new row shows a toast and that payment is dropped.
							if ((dpi_pi.operatinType == 0) && (dpi_pi.operationAmount > 0))
								insertPayment(dpi_pi.operationDate, dpi_pi.operationAmount);
						}
					}

					// This second pass reuses the new rows and now counts the replayed payments in
					// balances and totals.
					ReCalculateDepositPlan(false);
				}
			}
			else	
				ReCalculateDepositPlan(false);

			UpdateDepositInfoTitle();			
		}
	}

	/**
	 * Picker used by the payment dialogs' calendar button; it opens on today's date and writes the
	 * chosen day, in GlobalTools.dateFormatShort, into the static TextViewOperationDate.
	 */
	@SuppressLint("NewApi")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The deprecated Date constructor takes the year minus 1900 and a zero-based month,
			// the form DatePicker hands over, so the picked day maps to local midnight.
			if (TextViewOperationDate != null)
				TextViewOperationDate.setText(GlobalTools.dateFormatShort.format(new Date(year-1900, month, day)));
		}

	}
	
	/**
	 * Fills every header view from cli and needs planPaymentTitle already found.
	 * ReCalculateDepositPlan calls it at the end of each run, so the header follows the rows.
	 */
	private void UpdateDepositInfoTitle() {
		planDepositFullName.setText(GlobalTools.getTextDepositName(cli));
		
		// The property line is hidden only when there is no capitalisation and neither payment
		// kind is allowed.
		if ((cli.capitalizationType == 0) && !cli.withReplenishment && !cli.withPartialCashingOut)
			planDepositProp.setVisibility(View.GONE);
		else {
			planDepositProp.setVisibility(View.VISIBLE);
			String sProperties = "";
			// The capitalisation label is taken from the array at index capitalizationType. Later
			// parts get a comma only when the string already holds something, so a card with only
			// cash-outs shows just that label.
			if (cli.capitalizationType != 0) 
				sProperties = HomeActivity.resources.getString(R.string.lbl_Capitalization) + ": " + HomeActivity.resources.getStringArray(R.array.capitalizationTypeArr)[cli.capitalizationType];
			
			if (cli.withReplenishment) {
				if (!sProperties.equals(""))
					sProperties += ", ";				
				sProperties += HomeActivity.resources.getString(R.string.lbl_withReplenishment);
			}
			if (cli.withPartialCashingOut) {
				if (!sProperties.equals(""))
					sProperties += ", ";					
				sProperties += HomeActivity.resources.getString(R.string.lbl_withPartialCashingOut);
			}
			planDepositProp.setText(sProperties);
		}
	
		
		// The card image goes to the right of the name; read-only cards also get a star on the
		// left.
		int card_res = HomeActivity.getCardImage(cli.cardPaySystem);

		planDepositFullName.setCompoundDrawablePadding(10);
		if (cli.isReadOnly)
			planDepositFullName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.star, 0, card_res, 0);
		else
			planDepositFullName.setCompoundDrawablesWithIntrinsicBounds(0, 0, card_res, 0);

		planInfoDepositSumm.setText(HomeActivity.getStringForShortView(cli.depositSumma) + " " + cli.depositValuta);
		planInfoDepositSrok.setText(HomeActivity.getSrokString(cli)+ " " + "(" + GlobalTools.dateFormatMiddle.format(cli.EndDate) + ")");
		
		// Payment buttons and the paid total show only when replenishment or cash-out is allowed;
		// a zero total leaves the field empty instead of showing 0.
		if ( cli.withReplenishment || cli.withPartialCashingOut) {
			lyn_planReplenishment.setVisibility(View.VISIBLE);
			if (cli.withReplenishment)
				plan_btnReplenishment.setVisibility(View.VISIBLE);
			else
				plan_btnReplenishment.setVisibility(View.GONE);
			if (cli.withPartialCashingOut)
				plan_btnCashOut.setVisibility(View.VISIBLE);
			else
				plan_btnCashOut.setVisibility(View.GONE);
			
			planPaymentTitle.setVisibility(View.VISIBLE);
			lay_planInfoPayments.setVisibility(View.VISIBLE);
			if (cli.depositTotalPaidSumma != 0)
				planPayments.setText(HomeActivity.getStringForShortView(cli.depositTotalPaidSumma) + " " + cli.depositValuta);
			else 
				planPayments.setText("");				
		}
		else {
			lyn_planReplenishment.setVisibility(View.GONE);
			planPaymentTitle.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the payments block's space in the layout.
			lay_planInfoPayments.setVisibility(View.INVISIBLE);
		}

		// Closed deposits get a struck-through name; the flag is also removed so a reopened card
		// shows plain text.
		int flags = planDepositFullName.getPaintFlags();
		if (cli.closed)
			flags |=  Paint.STRIKE_THRU_TEXT_FLAG;
		else
			flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;			
		planDepositFullName.setPaintFlags(flags);

		planInfoBalance.setText(HomeActivity.getStringForShortView(cli.depositBalance) + " " + cli.depositValuta);
		planPercentSumma.setText(HomeActivity.getStringForShortView(cli.depositPercentSumma) + " " + cli.depositValuta);

		String percentStr = HomeActivity.getStringForLongView(cli.depositPercent) + " %";
		double eff_percent = 0.0;
		
		// Effective annual rate from the net interest over the term: 5000 interest on 100000 over
		// 365 days gives 5000 / 100000 * 100 / 365 * 365 = 5 percent. The depositSumma check keeps
		// the division from running on a zero sum.
		if (cli.depositSumma != 0)
			eff_percent = ((cli.depositPercentSumma / cli.depositSumma * 100.0) / HomeActivity.getDaysOfSrok(cli)) * 365.0;

		// The comparison is exact, so any difference from the nominal rate, even one from
		// rounding, adds the effective rate in brackets.
		if (eff_percent != cli.depositPercent)
			percentStr += " (" + HomeActivity.resources.getString(R.string.label_eff) + " " + HomeActivity.getStringForLongView(eff_percent) + "%)";		
		planInfoPercent.setText(percentStr);
	}

	/**
	 * Sets the row's startDate, endDate and daysInPeriod from its index and the deposit frequency;
	 * it computes no money. The period count and the term in days come from the activity's cli
	 * rather than li, and every caller in this class passes cli.
	 */
	public void CalcPlanItemFields(DepositListItem li, DepositPlanItem pi) {
		Calendar calendarStartPeriod = Calendar.getInstance();
		Calendar calendarEndPeriod = Calendar.getInstance();

		// A negative rate marks a row without a rate of its own; it takes the card rate.
		if (pi.rate < 0)
			pi.rate = li.depositPercent;		

		switch (li.depositFrequency) {
		case 0://'[pfsJustForSrok]'
			// Row 0 is a zero-length point on the deposit date.
			if (pi.index == 0) {
				calendarStartPeriod.setTime(li.dateOfDeposit);
				calendarEndPeriod.setTime(li.dateOfDeposit);
			}
			else 
				if (pi.index == 1) {
					// Row 1 runs from the deposit date to the last day of that same month, since
					// the month offset is 0; with a single period it ends at EndDate instead. A
					// deposit opened on the 15th gets a row 1 from that day to the month's end.
					calendarStartPeriod.setTime(li.dateOfDeposit);
					calendarEndPeriod.setTime(li.dateOfDeposit);
					calendarEndPeriod.add(Calendar.MONTH, pi.index-1);
					// Setting the day to the month's actual maximum after adding months gives the
					// month end even when the deposit day does not exist in that month.
					calendarEndPeriod.set(Calendar.DAY_OF_MONTH, calendarEndPeriod.getActualMaximum(Calendar.DAY_OF_MONTH));
					if (cli.CountOfPeriods == 1)
						calendarEndPeriod.setTime(li.EndDate);
				}
				else
					if (pi.index == cli.CountOfPeriods) {//последний дописываем отдельно по дням
						// Final stub from the last month end to EndDate; it is the last row,
						// index CountOfPeriods.
						calendarStartPeriod.setTime(li.dateOfDeposit);
						// The final stub starts where a middle row with the same index would
						// start.
						calendarStartPeriod.add(Calendar.MONTH, pi.index-2);
						calendarStartPeriod.set(Calendar.DAY_OF_MONTH, calendarStartPeriod.getActualMaximum(Calendar.DAY_OF_MONTH));
						calendarEndPeriod.setTime(li.EndDate);
					}
					else {
						// Row n runs from the last day of the month n-2 months after the deposit
						// to the last day of the month n-1 months after it, so row 2 covers the
						// first full calendar month. Neighbouring rows share their boundary day,
						// which daysBetween counts once.
						calendarStartPeriod.setTime(li.dateOfDeposit);
						calendarStartPeriod.add(Calendar.MONTH, pi.index-2);
						calendarStartPeriod.set(Calendar.DAY_OF_MONTH, calendarStartPeriod.getActualMaximum(Calendar.DAY_OF_MONTH));
						calendarEndPeriod.setTime(li.dateOfDeposit);
						calendarEndPeriod.add(Calendar.MONTH, pi.index-1);
						calendarEndPeriod.set(Calendar.DAY_OF_MONTH, calendarEndPeriod.getActualMaximum(Calendar.DAY_OF_MONTH));
					}
			break;

		// Row n runs from the deposit day n-1 months on to the deposit day n months on; Calendar
		// clamps a 31st to a shorter month's last day. Row 0 therefore spans the month before the
		// deposit and ends on the deposit date.
		case 1://'[pfsLastDayOfMonth]'
		case 2://'[pfsLastDayIsFirstDayOfMonth]'
			calendarStartPeriod.setTime(li.dateOfDeposit);
			calendarStartPeriod.add(Calendar.MONTH, pi.index-1);

			// Only the last row can differ. For a term in days it ends at the deposit date plus
			// getDaysOfSrok days, so a 45-day term with two periods gives row 2 from one month
			// after the deposit to day 45; otherwise its end equals a middle row's. Both branches
			// set the fields and return at once.
			if (pi.index == cli.CountOfPeriods) {
				switch(li.depositSrokType) {
				//срок в днях
				case 2:
					calendarEndPeriod.setTime(li.dateOfDeposit);
					calendarEndPeriod.add(Calendar.DATE, HomeActivity.getDaysOfSrok(cli));
					pi.startDate = calendarStartPeriod.getTime();
					pi.endDate = calendarEndPeriod.getTime();
					pi.daysInPeriod = daysBetween(pi.startDate, pi.endDate);
					return;

				default:
					calendarEndPeriod.setTime(li.dateOfDeposit);
					calendarEndPeriod.add(Calendar.MONTH, pi.index);
					pi.startDate = calendarStartPeriod.getTime();
					pi.endDate = calendarEndPeriod.getTime();
					pi.daysInPeriod = daysBetween(pi.startDate, pi.endDate);
					return;
				}
			}
			else {				
				calendarEndPeriod.setTime(li.dateOfDeposit);
				calendarEndPeriod.add(Calendar.MONTH,  pi.index);
			}
			break;

		// Frequencies 3 and 4 give every row, row 0 included, the whole term from the deposit date
		// to EndDate.
		case 3://'[pfsPayOff]'
		case 4://'[pfsAutoProlongation]'
			calendarStartPeriod.setTime(li.dateOfDeposit);
			calendarEndPeriod.setTime(li.EndDate);
			break;
		}

		pi.startDate = calendarStartPeriod.getTime();
		pi.endDate = calendarEndPeriod.getTime();
		pi.daysInPeriod = daysBetween(pi.startDate, pi.endDate);
	}

	/**
	 * Interest of one row before tax. It starts from the previous row's rate and closing balance
	 * and accrues simple interest on basesumm, leaving the row's final rate in cur_dpi.rate so
	 * later rows inherit rate changes. Payments change the balance but not basesumm, so a payment
	 * earns interest only from the next row on, when ReCalculateDepositPlan folds it into the
	 * base.
	 */
	private double CalcPercentMONTHLY(DepositListItem li, DepositPlanItem cur_dpi, double basesumm, DepositPlanItem prev_dpi) {
		double cur_dpi_rate = prev_dpi.rate;

		//считаем дни для базового периода
		Calendar calendarYearStart = Calendar.getInstance();
		// The year length comes from the deposit's own year, 1 January to the next 1 January, 365
		// or 366 days, and the same value is used for every row, including rows in later years.
		calendarYearStart.setTime(li.dateOfDeposit);
		calendarYearStart.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearStart.set(Calendar.MONTH, 0);

		Calendar calendarYearEnd = Calendar.getInstance();
		calendarYearEnd.setTime(li.dateOfDeposit);
		calendarYearEnd.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearEnd.set(Calendar.MONTH, 0);
		calendarYearEnd.add(Calendar.YEAR, 1);

		// Both calendars keep the deposit's time of day, so the millisecond difference divides
		// into whole days.
		long daysInCurYear = (calendarYearEnd.getTimeInMillis()-calendarYearStart.getTimeInMillis()) / (24 * 60 * 60 * 1000);
		double percentSumma = 0.0;
		// Daily rate in percent; at 10 percent in a 365-day year each day earns 10 / 365 percent
		// of the base.
		double percentByDay = cur_dpi_rate / daysInCurYear;

		cur_dpi.balanceOnEnd = prev_dpi.balanceOnEnd; 

		// With operations the row is cut at each operation date: each segment accrues at the rate
		// in force, and the last one runs from the final operation to the row end. The list has to
		// be sorted by date, as sortOperations leaves it, for the segments to follow each other.
		if (cur_dpi.operationsList.size() != 0) {
			int days;
			Calendar calendarStart = Calendar.getInstance();
			Calendar calendarEnd = Calendar.getInstance();

			calendarStart.setTime(cur_dpi.startDate);

			for (int i = 0; i <= cur_dpi.operationsList.size()-1; i++) {
				calendarEnd.setTime(cur_dpi.operationsList.get(i).operationDate);
				days = HomeActivity.daysBetween(calendarStart, calendarEnd);

				// The segment that ends on a rate entry's date accrues at the old rate; the new
				// rate applies from that date on.
				if (cur_dpi.operationsList.get(i).operatinType == 1) {
					double percent = days * percentByDay * basesumm / 100.0;
					percentSumma += percent;					
					cur_dpi.balanceOnEnd += percent;

					cur_dpi_rate = cur_dpi.operationsList.get(i).operationAmount;
					percentByDay = cur_dpi_rate / daysInCurYear;
				}
				else
					if (cur_dpi.operationsList.get(i).operatinType == 0) {
						// A payment segment's interest and the payment itself both go into the
						// closing balance, while basesumm stays unchanged.
						double percent = days * percentByDay * basesumm / 100.0;
						percentSumma += percent;					
						cur_dpi.balanceOnEnd = cur_dpi.balanceOnEnd + percent + cur_dpi.operationsList.get(i).operationAmount;
					}

				// The next segment starts at this operation's date.
				calendarStart.setTime(cur_dpi.operationsList.get(i).operationDate);
			}

			//последний период
			calendarEnd.setTime(cur_dpi.endDate);
			// Remaining days from the last operation to the row's end date.
			days = HomeActivity.daysBetween(calendarStart, calendarEnd);
			double percent = days * percentByDay * basesumm / 100.0;
			percentSumma += percent;					
			cur_dpi.balanceOnEnd += percent;
		}
		else {
			// Without operations the whole row is one product: 30 days on 100000 at 10 percent in
			// a 365-day year give 30 * 10 / 365 * 100000 / 100 = 821.92.
			percentSumma = cur_dpi.daysInPeriod * percentByDay * basesumm / 100.0;
			cur_dpi.balanceOnEnd += percentSumma;
		}
			
		// Stored so the next row starts from the last rate of this one.
		cur_dpi.rate = cur_dpi_rate;
		return percentSumma;
	}
	
	/**
	 * Interest for the whole row at the card rate on the opening sum, ignoring operations, rate
	 * entries and earlier rows: 100000 at 8 percent over a 365-day row in a 365-day year gives
	 * 8000.
	 */
	private double CalcPercent2PartATONCE(DepositListItem li, DepositPlanItem cur_dpi) {
		//считаем дни для базового периода
		Calendar calendarYearStart = Calendar.getInstance();
		Calendar calendarYearEnd = Calendar.getInstance();

		calendarYearStart.setTime(li.dateOfDeposit);
		calendarYearStart.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearStart.set(Calendar.MONTH, 0);
		calendarYearEnd.setTime(li.dateOfDeposit);
		calendarYearEnd.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearEnd.set(Calendar.MONTH, 0);
		calendarYearEnd.add(Calendar.YEAR, 1);
		
		long daysInCurYear = (calendarYearEnd.getTimeInMillis()-calendarYearStart.getTimeInMillis()) / (24 * 60 * 60 * 1000);
		double percentByDay = li.depositPercent / daysInCurYear;
		double percentSumma = cur_dpi.daysInPeriod * percentByDay * li.depositSumma / 100.0;
		return percentSumma;
	}
	
	/**
	 * Same segment scheme as CalcPercentMONTHLY. The daily capitalisation check reads cli, not li.
	 * With daily capitalisation the base is the starting base plus the interest accrued so far.
	 */
	private double CalcPercent2PartBYDAY(DepositListItem li, DepositPlanItem cur_dpi, double basesumm, DepositPlanItem prev_dpi) {
		// Like CalcPercentMONTHLY, the rate and balance start from the previous row.
		double cur_dpi_rate = prev_dpi.rate;
		// The starting base is kept so that with daily capitalisation the base is always rebuilt
		// as start plus accrued total, adding each day's interest once.
		final double startBasesumm = basesumm;

		//считаем дни для базового периода
		Calendar calendarYearStart = Calendar.getInstance();
		Calendar calendarYearEnd = Calendar.getInstance();

		calendarYearStart.setTime(li.dateOfDeposit);
		calendarYearStart.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearStart.set(Calendar.MONTH, 0);
		calendarYearEnd.setTime(li.dateOfDeposit);
		calendarYearEnd.set(Calendar.DAY_OF_MONTH, 1);
		calendarYearEnd.set(Calendar.MONTH, 0);
		calendarYearEnd.add(Calendar.YEAR, 1);

		long daysInCurYear = (calendarYearEnd.getTimeInMillis()-calendarYearStart.getTimeInMillis()) / (24 * 60 * 60 * 1000);
		double percentSumma = 0.0;
		double percentByDay = cur_dpi_rate / daysInCurYear;

		cur_dpi.balanceOnEnd = prev_dpi.balanceOnEnd; 

		if (cur_dpi.operationsList.size() != 0) {
			int days;
			Calendar calendarStart = Calendar.getInstance();
			Calendar calendarEnd = Calendar.getInstance();

			calendarStart.setTime(cur_dpi.startDate);

			for (int i = 0; i <= cur_dpi.operationsList.size()-1; i++) {
				calendarEnd.setTime(cur_dpi.operationsList.get(i).operationDate);
				days = HomeActivity.daysBetween(calendarStart, calendarEnd);

				if (cur_dpi.operationsList.get(i).operatinType == 1) {
					double percent = days * percentByDay * basesumm / 100.0;
					percentSumma += percent;					
					cur_dpi.balanceOnEnd += percent;

					cur_dpi_rate = cur_dpi.operationsList.get(i).operationAmount;
					percentByDay = cur_dpi_rate / daysInCurYear;
				}
				else
					if (cur_dpi.operationsList.get(i).operatinType == 0) {
						double percent = days * percentByDay * basesumm / 100.0;
						percentSumma += percent;					
						cur_dpi.balanceOnEnd = cur_dpi.balanceOnEnd + percent + cur_dpi.operationsList.get(i).operationAmount;
					}
				
				// With operations the base grows only at operation dates, so interest between two
				// operations accrues on a fixed base.
				if (cli.capitalizationType == 1)//ежеденевная кап
					basesumm = startBasesumm + percentSumma;//прибавляем кап
				
				calendarStart.setTime(cur_dpi.operationsList.get(i).operationDate);
			}

			//последний период
			calendarEnd.setTime(cur_dpi.endDate);
			days = HomeActivity.daysBetween(calendarStart, calendarEnd);
			double percent = days * percentByDay * basesumm / 100.0;
			percentSumma += percent;					
			cur_dpi.balanceOnEnd += percent;
		}
		else {
			// Other capitalisation types use one simple-interest product for the row.
			if (cli.capitalizationType != 1) //ежеденевная кап
				percentSumma = cur_dpi.daysInPeriod * percentByDay * basesumm / 100.0;
			else {
				// Day-by-day compounding: at 36.5 percent in a 365-day year on 100000, day 1 adds
				// 100, the base becomes 100100, day 2 adds 100.10, giving 200.10 after two days.
				for (int i = 0; i <= cur_dpi.daysInPeriod-1; i++) {
					percentSumma += percentByDay * basesumm / 100.0;
					basesumm = startBasesumm + percentSumma;//прибавляем кап
				}
			}

			cur_dpi.balanceOnEnd += percentSumma;
		}
			
		cur_dpi.rate = cur_dpi_rate;
		return percentSumma;
	}

	
	/**
	 * Recomputes every row and the card's totals. With isNewCalc true the rows are rebuilt from
	 * scratch after HomeActivity.CalcListFields; with false the existing rows keep their payments
	 * and operations and only dates and money are recalculated. It ends by marking plan and list
	 * as modified and refreshing the header.
	 */
	private void ReCalculateDepositPlan(boolean isNewCalc) {
		if (isNewCalc) {
			HomeActivity.CalcListFields(cli);
			depositPlanItems.clear();
		}

		// The totals are summed again from the rows below, so they start at zero.
		cli.depositTotalPaidSumma = 0;
		cli.depositPercentSumma = 0.0;
		cli.incomeTaxSumm = 0.0;

		int period_count = cli.CountOfPeriods;
		DepositPlanItem cpi;		
		// A rebuild creates row 0; a recalculation reuses the one in the list.
		if (isNewCalc) {
			cpi = new DepositPlanItem();
			cpi.index = 0;
		}
		else 
			cpi = depositPlanItems.get(0);

		if (cpi != null) {
			// Row 0 always takes the card rate, which row 1 then inherits through prev_dpi.rate.
			cpi.rate = cli.depositPercent;
			CalcPlanItemFields(cli, cpi);

			// For frequency 4 all interest of the term, net of tax, sits in row 0 and enters the
			// card's interest total here.
			if (cli.depositFrequency == 4) {//Возврат в конце срока с выплатой %
				cpi.percentSummaPlan = CalcPercent2PartATONCE(cli, cpi);
				
				cpi.incomeTaxSumm = cpi.percentSummaPlan * cli.incomeTaxRate / 100.0;
				cpi.percentSummaPlan -= cpi.incomeTaxSumm;
				cli.incomeTaxSumm += cpi.incomeTaxSumm;
				
				cli.depositPercentSumma += cpi.percentSummaPlan;
			}

			// Row 0 closes at the opening sum plus any interest it holds; its remainPlan is the
			// base row 1 starts from.
			cpi.balanceOnEnd = cli.depositSumma + cpi.percentSummaPlan; 
			cpi.remainPlan = cli.depositSumma;
			// устанавливаем начальный остаток
			if (isNewCalc)
				depositPlanItems.add(cpi);
		}

		// capitalisation and quartCounter carry across rows and are reset only by the
		// capitalisation switch below.
		DepositPlanItem prev_cpi = null;		
		double basesumm = 0.0;
		double capitalisation = 0.0;
		int quartCounter = 0;

		// Rows 1 to period_count; in a recalculation each of them must already be in the list at
		// its index.
		for (int i = 1; i < period_count+1; i++) {
			// An exception in one row is logged and the loop goes on with the next row.
			try {
				if (isNewCalc) {
					cpi = new DepositPlanItem();
					cpi.index = i;
				}
				else
					cpi = depositPlanItems.get(i);
				
				prev_cpi = depositPlanItems.get(i-1);

				CalcPlanItemFields(cli, cpi);

				// Without replenishment or cash-out the row's payment date and amount are cleared
				// before they can enter the base.
				if ((!cli.withReplenishment) && (!cli.withPartialCashingOut)) {
					cpi.dateOfPayment = null;
					cpi.amountOfPayment = 0.0;
				}

				// Collects the previous rows' net interest until a capitalisation row adds it to
				// the base.
				capitalisation += prev_cpi.percentSummaPlan;//сумма собранных процентов
				// The base is the previous base plus the previous row's payments, so payments
				// count from the next row on.
				cpi.remainPlan = prev_cpi.remainPlan + prev_cpi.amountOfPayment;				

				switch (cli.capitalizationType) {
				case 0 ://  Без капитализации
					cpi.capitalisation = 0.0;
					capitalisation = 0.0;
					break;
				case 1://	Ежеденевная
				case 2://	Ежедневная с начислением на всю сумму
					cpi.capitalisation = 0.0;
					// Both daily types start each row from the previous closing balance, which
					// already holds that row's interest and payments.
					cpi.remainPlan = prev_cpi.balanceOnEnd;
					capitalisation = 0.0;
					break;
				case 3://	Ежеквартальная
					// The counter reaches 4 on rows 4, 7, 10 and so on; row 4 adds the interest of
					// rows 0 to 3, and each later one adds the three rows before it.
					if (++quartCounter == 4) {
						quartCounter = 1;
						cpi.capitalisation = capitalisation;
						cpi.remainPlan += capitalisation;
						capitalisation = 0.0;						
					}
					break;
				case 4:
					// Fires at rows 13, 25, 37, ...; each carries the interest of the twelve rows
					// before it, and accumulated interest is added to the base only on those rows.
					if ((cpi.index > 1) && ((cpi.index % 12) == 1)) {
						cpi.capitalisation = capitalisation;
						cpi.remainPlan += capitalisation;
						capitalisation = 0.0;						
					}
					break;
				default:
					cpi.capitalisation = 0.0;
					capitalisation = 0.0;
					break;					
				}

				// The row's base for the interest methods below.
				basesumm = cpi.remainPlan;				

				// For frequencies 0, 1 and 2, balanceOnEnd is set inside the calculation methods
				// with the interest before tax, and the tax is taken off here. For 3 and 4 it is
				// set here.
				switch (cli.depositFrequency) {
				//ИАП (Авторасчет)
				case 0:
				case 1:
					// Frequencies 0 and 1 share the monthly method; only the row dates differ.
					cpi.percentSummaPlan = CalcPercentMONTHLY(cli, cpi, basesumm, prev_cpi); 
					
					// Tax comes off the row's interest and closing balance: 821.92 at a 13 percent
					// tax rate gives 106.85 tax and 715.07 net.
					cpi.incomeTaxSumm = cpi.percentSummaPlan * cli.incomeTaxRate / 100.0;
					cpi.percentSummaPlan -= cpi.incomeTaxSumm;
					cpi.balanceOnEnd -= cpi.incomeTaxSumm;
					cli.incomeTaxSumm += cpi.incomeTaxSumm;
					break;
				//ИАД (Авторасчет)
				case 2:
					// Frequency 2 uses the by-day method, which honours daily capitalisation.
					cpi.percentSummaPlan = CalcPercent2PartBYDAY(cli, cpi, basesumm, prev_cpi);
					
					cpi.incomeTaxSumm = cpi.percentSummaPlan * cli.incomeTaxRate / 100.0;
					cpi.percentSummaPlan -= cpi.incomeTaxSumm;
					cpi.balanceOnEnd -= cpi.incomeTaxSumm;
					cli.incomeTaxSumm += cpi.incomeTaxSumm;
					break;

				//Возврат в конце срока с выплатой %
				case 3:
					// Interest is booked only in the last row, for the whole term at once, since
					// CalcPlanItemFields gives frequency 3 rows the whole term.
					if (i == cli.CountOfPeriods) {
						cpi.percentSummaPlan = CalcPercent2PartATONCE(cli, cpi);

						cpi.incomeTaxSumm = cpi.percentSummaPlan * cli.incomeTaxRate / 100.0;
						cpi.percentSummaPlan -= cpi.incomeTaxSumm;
						cli.incomeTaxSumm += cpi.incomeTaxSumm;
					}

					// The balance carries forward from the previous row plus this row's net
					// interest.
					cpi.balanceOnEnd = prev_cpi.balanceOnEnd + cpi.percentSummaPlan;
					
					if (cli.withReplenishment || cli.withPartialCashingOut) 
						cpi.balanceOnEnd += cpi.amountOfPayment; 
					
					break;

				// Frequency 4 keeps zero interest in the periods because row 0 already holds all
				// of it; the row's payments still add to its balance, as in case 3.
				case 4:
					// The row still carries its payments into the balance below.
					cpi.percentSummaPlan = 0;
					cpi.balanceOnEnd = prev_cpi.balanceOnEnd + cpi.percentSummaPlan;

					if (cli.withReplenishment || cli.withPartialCashingOut) 
						cpi.balanceOnEnd += cpi.amountOfPayment; 
					break;
				}

				// The paid total is the signed sum of row payments, so cash-outs reduce it.
				if (cpi.amountOfPayment != 0.0)
					cli.depositTotalPaidSumma += cpi.amountOfPayment;

				if (isNewCalc)
					depositPlanItems.add(cpi);

				// Every row's net interest adds up into the card's interest total.
				cli.depositPercentSumma += cpi.percentSummaPlan;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Err: " + e.getMessage());
			}
		}

		//на случай если пересчитали более короткий вклад, убираем лишние
		while (period_count+1 <= depositPlanItems.size()-1)
			depositPlanItems.remove(depositPlanItems.size() - 1);

		// Balance = opening sum + signed payments + net interest: 100000 + 3000 + 7000 = 110000.
		cli.depositBalance = cli.depositSumma + cli.depositTotalPaidSumma + cli.depositPercentSumma;

		// The adapter shares depositPlanItems, so this redraws the table.
		depositPlanItemAdapter.notifyDataSetChanged();
		depositPlanIsModified = true;
		HomeActivity.depositlistIsModified = true;

		HomeActivity.CalcPaymFields(cli);
		UpdateDepositInfoTitle();
	}

	/**
	 * Counts whole-day steps from start until it is no longer before end; the clone leaves the
	 * caller's start untouched. A start at 10:00 and an end at 09:00 next day still give 1, and an
	 * end not after the start gives 0. It takes one loop step per day.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		Calendar date = (Calendar) startDate.clone();
		long daysBetween = 0;
		while (date.before(endDate)) {
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	/**
	 * Same stepping on Dates, used for daysInPeriod: a row from the 15th to the last day of a
	 * 30-day month counts 15.
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		Calendar calendarCurPeriod = Calendar.getInstance();
		calendarCurPeriod.setTime(startDate);
		Calendar calendarEndPeriod = Calendar.getInstance();
		calendarEndPeriod.setTime(endDate);

		int daysBetween = 0;

		while (calendarCurPeriod.before(calendarEndPeriod)) {
			calendarCurPeriod.add(Calendar.DATE, 1);
			daysBetween++;
		} 

		return daysBetween;
	}


	/**
	 * Loads the rows from depositPlanFile into depositPlanItems and redraws the table. It returns
	 * false on every path, and failures are logged rather than thrown.
	 */
	private boolean xmlReadDepositPlanValues() {
		boolean result = false;
		InputStream is = null;
		try {
			File file = getBaseContext().getFileStreamPath(depositPlanFile);
			// When the file does not exist yet it is created empty first, and the modified flag
			// takes createNewFile's result, so the new file is written in onStop.
			if (!file.exists())
				depositPlanIsModified = file.createNewFile();

			is = openFileInput(depositPlanFile);
			XmlPullParserFactory factory = null;
			try {
				factory = XmlPullParserFactory.newInstance();
			} catch (XmlPullParserException e) {
				Log.e(LOG_TAG, "Err: " + e.getMessage());
			}
			// Namespace awareness is set on the factory before it makes the parser.
			factory.setNamespaceAware(true);

			try {
				xmlpullparser_depositplan = factory.newPullParser();
			} catch (XmlPullParserException e) {
				Log.e(LOG_TAG, "Err: " + e.getMessage());
			}
			try {
				xmlpullparser_depositplan.setInput(is, "UTF-8");
			} catch (XmlPullParserException e) {
				Log.e(LOG_TAG, "Err: " + e.getMessage());
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Err: " + e.getMessage());
		}

		if (xmlpullparser_depositplan != null)
			try {
				// DepositPlanData parses the rows; they then replace the current list as a whole.
				cpd = new DepositPlanData(xmlpullparser_depositplan);
				ArrayList<DepositPlanItem> iList = cpd.getItemList();
				depositPlanItems.clear();
				depositPlanItems.addAll(iList);


				// Files saved before format 22 with frequency 2 are rebuilt from scratch. Their
				// positive payments are then replayed by date, and a second pass recalculates with
				// them.
				if (cpd.versionLoaded < 22) {
					if (cli.depositFrequency==2) {
						double paidSumma = cli.depositTotalPaidSumma;
						ReCalculateDepositPlan(true);

						if (paidSumma > 0) {
							//восстановим платежи
							for (int i = 0; i < iList.size(); i++){
								DepositPlanItem dpi = iList.get(i);
								for (int j = 0; j < dpi.operationsList.size(); j++) {
									OperationItem dpi_pi = dpi.operationsList.get(j);
									if ((dpi_pi.operatinType == 0) && (dpi_pi.operationAmount > 0))
										insertPayment(dpi_pi.operationDate, dpi_pi.operationAmount);
								}
							}

							ReCalculateDepositPlan(false);
						}
					}
				}

				// Redraws with whatever rows the read or rebuild left.
				depositPlanItemAdapter.notifyDataSetChanged();
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Err: " + t.getMessage());
			}

		// The stream is closed whether or not parsing worked.
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Err: " + e.getMessage());
		}
		// The result is never set to true.
		return result;
	}

	/**
	 * Writes only when depositPlanIsModified is set. MODE_PRIVATE replaces the whole file. The
	 * writer uses the platform default charset, which is UTF-8 on Android, matching the read.
	 */
	private boolean xmlWriteDepositPlanValues() {
		// The method's result stays false whether or not the write happens.
		boolean result = false;
		if (depositPlanIsModified) {
			try {
				String XMLStr;
				// The XML text is built in full before the file is opened, so a failure while
				// building leaves the existing file as it was.
				cpd = new DepositPlanData(xmlpullparser_depositplan);
				XMLStr = cpd.writeXml(depositPlanItems);

				OutputStreamWriter out;

				try {
					out = new OutputStreamWriter(openFileOutput(depositPlanFile, MODE_PRIVATE));
					out.write(XMLStr);
					out.close();
					// Cleared only after write and close both finish, so a failed save is tried
					// again at the next onStop.
					depositPlanIsModified = false;
				} catch (FileNotFoundException e) {
					Log.e(LOG_TAG, "Err: " + e.getMessage());
				} catch (IOException e) {
					Log.e(LOG_TAG, "Err: " + e.getMessage());
				}
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Err: " + t.getMessage());
			}
		}

		return result;
	}

	/**
	 * Click handler for the expander, payment, notice and balance buttons, told apart by view id.
	 */
	public void onClick(View v) {
		int id = v.getId();
		// Both expander buttons toggle the same state; only the one matching the next action stays
		// visible.
		if ((id == R.id.btnExpanderUp) || (id == R.id.btnExpanderDown)) {
			if (isExpanded) {
				btnExpanderUp.setVisibility(View.GONE);
				btnExpanderDown.setVisibility(View.VISIBLE);
				planTableInfo.setVisibility(View.GONE);
			} else {
				btnExpanderDown.setVisibility(View.GONE);
				btnExpanderUp.setVisibility(View.VISIBLE);
				planTableInfo.setVisibility(View.VISIBLE);
			}
			isExpanded = !isExpanded;
		} 
		else if (id == R.id.plan_btnReplenishment) {
			showPaymentDialog(true);
		} 
		else if (id == R.id.plan_btnCashOut) {
			showPaymentDialog(false);
		} 
		else if (id == R.id.btnNotice){
			// Edits cli.notice in a multi-line field; OK stores the text and flags the deposit
			// list for saving, Cancel keeps the old notice.
			AlertDialog.Builder alert = new AlertDialog.Builder(DepositPlanActivity.this);
			alert.setMessage(HomeActivity.resources.getString(R.string.labelNotice));

			final EditText input = new EditText(DepositPlanActivity.this);   
			input.setHorizontallyScrolling(false);
			input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);

			input.setText(cli.notice);

			alert.setView(input);

			alert.setPositiveButton(HomeActivity.resources.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					cli.notice =  input.getText().toString();
					HomeActivity.depositlistIsModified = true;
				}
			});

			alert.setNegativeButton(HomeActivity.resources.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			alert.show();
		} 
		else if (id == R.id.plan_btnCashBalance) {
			showBalanceDialog();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The menu appears only when payments are allowed and the signed paid total is above zero,
		// so a plan whose cash-outs outweigh its payments offers no delete items.
		if ((cli.withReplenishment || cli.withPartialCashingOut)&& (cli.depositTotalPaidSumma > 0)) {	
			menu.add(0, CONTEXT_MENU_DELETE_ITEM, 0, HomeActivity.resources.getString(R.string.msg_delete_curPay));
			menu.add(0, CONTEXT_MENU_DELETE_ALL, 0, HomeActivity.resources.getString(R.string.msg_delete_allPays));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The options handler runs first for every context item; its result is not used.
		super.onOptionsItemSelected(item);
		// The long-pressed list position picks the row, which matches its index in
		// depositPlanItems.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final DepositPlanItem cpi_item = depositPlanItemAdapter.getItem(info.position);

		switch (item.getItemId()) {
		case CONTEXT_MENU_DELETE_ITEM:
			// Only a row with a payment is cleared; OK drops its payment and every operation, rate
			// entries included, then recalculates.
			if (cpi_item.amountOfPayment != 0) {		
				AlertDialog.Builder builder = new AlertDialog.Builder(DepositPlanActivity.this);
				builder.setCancelable(true);
				builder.setTitle(HomeActivity.resources.getString(R.string.msg_delete_curPay) + "?");
				builder.setInverseBackgroundForced(true);
				builder.setPositiveButton(HomeActivity.resources.getString(R.string.button_ok), 
						new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cpi_item.amountOfPayment = 0;
						cpi_item.dateOfPayment = null;
						cpi_item.isReadOnly  = false;
						cpi_item.operationsList.clear();
						cpi_item.operationsCount = 0;
						ReCalculateDepositPlan(false);
						Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_delete_curpay), Toast.LENGTH_SHORT).show();
					}
				});

				builder.setNegativeButton(HomeActivity.resources.getString(R.string.button_cancel), 
						new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});		
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
				Toast.makeText(HomeActivity.ctx, "Nothing to remove", Toast.LENGTH_SHORT).show();
			break;

		case CONTEXT_MENU_DELETE_ALL:
			AlertDialog.Builder builder = new AlertDialog.Builder(DepositPlanActivity.this);
			builder.setCancelable(true);
			builder.setTitle(HomeActivity.resources.getString(R.string.msg_delete_allPays) + "?");
			builder.setInverseBackgroundForced(true);
			builder.setPositiveButton(HomeActivity.resources.getString(R.string.button_ok), 
					new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Rows are cleared only when their payment sum is non-zero, so a row holding
					// only rate entries keeps them.
					for (int i=0; i<depositPlanItems.size();i++){
						DepositPlanItem cpi_item = depositPlanItems.get(i);
						if (cpi_item.amountOfPayment != 0) {
							cpi_item.amountOfPayment = 0;
							cpi_item.dateOfPayment = null;
							cpi_item.isReadOnly  = false;
							cpi_item.operationsList.clear();
							cpi_item.operationsCount = 0;
						}

					}
					ReCalculateDepositPlan(false);
					Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_allpays_deleted), Toast.LENGTH_SHORT).show();
				}
			});

			builder.setNegativeButton(HomeActivity.resources.getString(R.string.button_cancel), 
					new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Books a signed amount in the first row whose start and end dates, both inclusive, contain
	 * the date. Rows share boundary days, so a payment on a row's last day lands in that earlier
	 * row. Returns false after a toast when no row contains the date.
	 */
	private boolean insertPayment(Date datePayment, double amountOfPayment) {
		boolean inserted = true;

		DepositPlanItem cpi_item = null;
		Calendar caldatePayment = Calendar.getInstance();
		caldatePayment.setTime(datePayment);

		int period_count = depositPlanItems.size();
		for (int i = 0; i <= period_count-1; i++) {
			//i = 0 - Начальная сумма и пропускаем все авто-проценты
			if ((i == 0) && ((cli.depositFrequency == 4) || (cli.depositFrequency==3)))
				continue;

			// Rows are scanned in list order, which is date order, so the first containing row
			// wins.
			DepositPlanItem cpi = depositPlanItems.get(i);
			Calendar calStart = Calendar.getInstance();
			calStart.setTime(cpi.startDate);
			Calendar calFinish =  Calendar.getInstance();
			calFinish.setTime(cpi.endDate);

			// Start and end both count as inside the row.
			if (((calStart.before(caldatePayment)) || (calStart.equals(caldatePayment))) && 
					((calFinish.after(caldatePayment)) || (calFinish.equals(caldatePayment))))
			{
				cpi_item = cpi;
				break;
			}
		}
		
		if (cpi_item == null) {
			Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_payment_outside), Toast.LENGTH_LONG).show();
			inserted = false;
		}
		else 
			if (cpi_item != null) {
				// A hit on row 0 raises the opening sum instead; for frequencies 1 and 2 row 0
				// spans the month before the deposit, so such dates land there too.
				if (cpi_item.index == 0)//Начальная сумма депозита
					cli.depositSumma += amountOfPayment;
				else {
					// Several payments in one row add up in amountOfPayment, and dateOfPayment
					// keeps the date inserted last.
					cpi_item.amountOfPayment += amountOfPayment;
					cpi_item.dateOfPayment = datePayment;

					OperationItem newPayment = new OperationItem();
					newPayment.operationAmount = amountOfPayment;					
					newPayment.operationDate = datePayment;
					cpi_item.operationsList.add(newPayment);
				}

				// Sorting merges same-day payments, and the count is taken after the merge: 1000
				// and 500 on one day leave one entry of 1500.
				sortOperations(cpi_item.operationsList);
				cpi_item.operationsCount = cpi_item.operationsList.size();
			}

		return inserted;
	}
	
	/**
	 * Adds a rate entry of type 1 to the row containing the date, with the same inclusive search
	 * as insertPayment; the interest methods apply the new rate from that date.
	 */
	private boolean insertNewRate(Date dateNewRate, double newRateValue) {
		boolean inserted = true;

		DepositPlanItem cpi_item = null;
		Calendar caldatePayment = Calendar.getInstance();
		caldatePayment.setTime(dateNewRate);

		int period_count = depositPlanItems.size();
		for (int i = 0; i <= period_count-1; i++) {
			//i = 0 - Начальная сумма и пропускаем все авто-проценты
			if ((i == 0) && ((cli.depositFrequency == 4) || (cli.depositFrequency==3)))
				continue;

			DepositPlanItem cpi = depositPlanItems.get(i);
			Calendar calStart = Calendar.getInstance();
			calStart.setTime(cpi.startDate);
			Calendar calFinish =  Calendar.getInstance();
			calFinish.setTime(cpi.endDate);

			if (((calStart.before(caldatePayment)) || (calStart.equals(caldatePayment))) && 
					((calFinish.after(caldatePayment)) || (calFinish.equals(caldatePayment))))
			{
				cpi_item = cpi;
				break;
			}
		}
		
		if (cpi_item == null) {
			Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_payment_outside), Toast.LENGTH_LONG).show();
			inserted = false;
		}
		else 
			if (cpi_item != null) {
				OperationItem newPayment = new OperationItem();
				newPayment.operationAmount = newRateValue;
				newPayment.operationDate = dateNewRate;
				newPayment.operatinType = 1;//ставка
				cpi_item.operationsList.add(newPayment);

				sortOperations(cpi_item.operationsList);
			}

		return inserted;
	}
	

	/**
	 * Opens the payment dialog for a replenishment or, with false, a cash-out. The date field
	 * starts at today and also receives the date picker's result.
	 */
	private void showPaymentDialog(final boolean isReplenishment) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_payment);
		if (isReplenishment)
			dialog.setTitle(HomeActivity.resources.getString(R.string.labelPayment));
		else
			dialog.setTitle(HomeActivity.resources.getString(R.string.btn_cash_out));
		
		// Pointing the static field at this dialog's date view lets the picker fill it.
		TextViewOperationDate = (TextView) dialog.findViewById(R.id.paymDate);
		final TextView paymSumma = (TextView) dialog.findViewById(R.id.paymSumma);		
		TextView valuta = (TextView) dialog.findViewById(R.id.valuta);
		valuta.setText(cli.depositValuta);
	
		TextViewOperationDate.setText(GlobalTools.dateFormatShort.format(new Date()));
		paymSumma.setText("");
		
		Button paymBtnOk = (Button) dialog.findViewById(R.id.paymBtnOk);		
		Button paymBtnCancel = (Button) dialog.findViewById(R.id.paymBtnCancel);		
		ImageButton paymDialogCalendar = (ImageButton) dialog.findViewById(R.id.paymDialogCalendar);		
		// The calendar button needs DialogFragment, available from Honeycomb, so it is hidden on
		// older versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			paymDialogCalendar.setVisibility(View.GONE);

		View.OnClickListener btnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.paymBtnOk) {
					dialog.dismiss();
					Date datePayment;
					try {
						// An unparsable date falls back to today.
						datePayment = GlobalTools.dateFormatShort.parse(TextViewOperationDate.getText().toString());
					}
					catch (Exception e) {
						datePayment = new Date();
						Log.e(LOG_TAG, "Err: " + e.getMessage());
					}
					
					// Rounded half-up to cents, with a cash-out stored as a negative amount:
					// 250.005 entered as a cash-out becomes -250.01.
					double amountOfPayment = roundDouble(HomeActivity.strToDouble(paymSumma.getText().toString()), 2);
					if (!isReplenishment)
						amountOfPayment = -amountOfPayment;
					
					// Only a booked payment triggers the recalculation.
					if (insertPayment(datePayment, amountOfPayment)) {
						ReCalculateDepositPlan(false);
						UpdateDepositInfoTitle();						
					}
				}
				else if (id == R.id.paymBtnCancel)
					dialog.dismiss();
				else if (id == R.id.paymDialogCalendar) {
					dateOnClick();			
				}
				else 
					dialog.dismiss();
			}
		};

		paymBtnOk.setOnClickListener(btnClickListener);
		paymBtnCancel.setOnClickListener(btnClickListener);
		paymDialogCalendar.setOnClickListener(btnClickListener);

		dialog.show();		
	}


	/**
	 * The user enters a target balance at a date. The difference from the balance just before that
	 * date is booked as a payment or cash-out in that row. A hit on row 0 replaces the opening
	 * sum; for frequencies 3 and 4 row 0 is skipped.
	 */
	private void showBalanceDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_payment);
		dialog.setTitle(HomeActivity.resources.getString(R.string.labelCurrentBalance));

		TextViewOperationDate = (TextView) dialog.findViewById(R.id.paymDate);
		final TextView paymSumma = (TextView) dialog.findViewById(R.id.paymSumma);		
		TextView valuta = (TextView) dialog.findViewById(R.id.valuta);
		valuta.setText(cli.depositValuta);

		TextViewOperationDate.setText(GlobalTools.dateFormatShort.format(new Date()));		
		// The amount field starts with the opening sum.
		paymSumma.setText(HomeActivity.getStringForDouble(cli.depositSumma));
		
		Button paymBtnOk = (Button) dialog.findViewById(R.id.paymBtnOk);		
		Button paymBtnCancel = (Button) dialog.findViewById(R.id.paymBtnCancel);		
		ImageButton paymDialogCalendar = (ImageButton) dialog.findViewById(R.id.paymDialogCalendar);		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
			paymDialogCalendar.setVisibility(View.GONE);

		View.OnClickListener btnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.paymBtnOk) {
					dialog.dismiss();
					Date datePayment;
					try {
						datePayment = GlobalTools.dateFormatShort.parse(TextViewOperationDate.getText().toString());
					}
					catch (Exception e) {
						datePayment = new Date();
						Log.e(LOG_TAG, "Err: " + e.getMessage());
					}
					
					// The target balance is rounded half-up to cents like a payment amount.
					double newBalance = roundDouble(HomeActivity.strToDouble(paymSumma.getText().toString()),2);
			
					DepositPlanItem cpi_item = null;
					DepositPlanItem prev_cpi = null;
					Calendar caldatePayment = Calendar.getInstance();
					caldatePayment.setTime(datePayment);
					Calendar calStart = Calendar.getInstance();
					Calendar calFinish =  Calendar.getInstance();

					// Same inclusive first-match search as insertPayment.
					for (int i = 0; i < depositPlanItems.size(); i++) {
						// As in insertPayment, row 0 of frequencies 3 and 4 spans the whole term.
						if ((i == 0) && ((cli.depositFrequency == 4) || (cli.depositFrequency==3)))
							continue;

						DepositPlanItem cpi = depositPlanItems.get(i);
						calStart.setTime(cpi.startDate);
						calFinish.setTime(cpi.endDate);
						
						if (((calStart.before(caldatePayment)) || (calStart.equals(caldatePayment))) && 
							((calFinish.after(caldatePayment)) || (calFinish.equals(caldatePayment))))
						{
							cpi_item = cpi;
							// prev_cpi is the row just before; for row 0 it stays null.
							if (cpi_item.index > 0)
								prev_cpi = depositPlanItems.get(i-1);

							break;
						}
					}
					
					if (cpi_item == null) {
						Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_payment_outside), Toast.LENGTH_LONG).show();
						return;
					}
					else 
						if (cpi_item != null) {
							// balance starts at the previous row's closing balance, or the opening
							// sum when there is none.
							if (cpi_item.index != 0) {					
								double balance;
								if (prev_cpi == null)
									balance = cli.depositSumma;
								else
									balance = prev_cpi.balanceOnEnd;							
	
								// Only payments strictly before the chosen date count; rate entries
								// hold no money. An entry on the same date is excluded and gets
								// merged by sortOperations afterwards.
								for (int j = 0; j < cpi_item.operationsList.size(); j++) {
									// The operations are sorted by date, so the loop can stop at
									// the first one not before the chosen date.
									calStart.setTime(cpi_item.operationsList.get(j).operationDate);
									if (calStart.before(caldatePayment)) {
										if (cpi_item.operationsList.get(j).operatinType == 0)
											balance += cpi_item.operationsList.get(j).operationAmount;
									}
									else
										break;
								}
		
								// The difference is booked: previous closing balance 100000 plus
								// an earlier 5000 payment in this row, and a target of 120000,
								// book 15000.
								balance = newBalance - balance;
								
								cpi_item.amountOfPayment += balance;
								cpi_item.dateOfPayment = datePayment;
					
								OperationItem newPayment = new OperationItem();
								newPayment.operationAmount = balance;					
								newPayment.operationDate = datePayment;
								cpi_item.operationsList.add(newPayment);
							}
							else
								cli.depositSumma = newBalance;//начальная сумма

							// The new entry merges with a payment on the same date, if there is
							// one, before the recalculation.
							sortOperations(cpi_item.operationsList);
							cpi_item.operationsCount = cpi_item.operationsList.size();
							ReCalculateDepositPlan(false);
							UpdateDepositInfoTitle();						
						}
				}
				else if (id == R.id.paymBtnCancel)
					dialog.dismiss();
				else if (id == R.id.paymDialogCalendar) {
					dateOnClick();			
				}
				else 
					dialog.dismiss();
			}
		};

		paymBtnOk.setOnClickListener(btnClickListener);
		paymBtnCancel.setOnClickListener(btnClickListener);
		paymDialogCalendar.setOnClickListener(btnClickListener);

		dialog.show();		
	}
	
	/**
	 * Orders operations by date, earliest first. Collections.sort is stable, so entries on the
	 * same date keep their insertion order, which lets a later rate overwrite an earlier one in
	 * sortOperations.
	 */
	class OperationDateComparator implements Comparator<OperationItem> {
		@Override
		public int compare(OperationItem lhs, OperationItem rhs) {
			return lhs.operationDate.compareTo(rhs.operationDate);
		}
	}

	/**
	 * Sorts by date, then merges runs of neighbouring entries with the same type and date:
	 * payments add up, a rate keeps the last value. The list object is refilled in place, so a
	 * row's operationsList stays the same object.
	 */
	private void sortOperations(ArrayList<OperationItem> operations) {
		Collections.sort(operations, new OperationDateComparator());
		
		//объединяем все платежи взносы
		ArrayList<OperationItem> newOperations = new ArrayList<OperationItem>();
		if (operations.size() > 0) {
			OperationItem curPI;
			OperationItem prevPI;

			prevPI = operations.get(0);
			newOperations.add(prevPI);
			for (int i = 1; i<operations.size(); i++) {
				curPI = operations.get(i);
				// The check compares with the previous entry of the sorted list, so a payment, a
				// rate and a payment on one day stay three entries because the types alternate.
				prevPI = operations.get(i-1);
				int lastitem = newOperations.size()-1;
				
				if (curPI.operatinType == prevPI.operatinType) {//типы операций равны
					if (curPI.operationDate.equals(prevPI.operationDate)) {//суммируем операции в один день, либо автоматом перезаписываем ставку
						if (curPI.operatinType == 0)
							newOperations.get(lastitem).operationAmount += curPI.operationAmount;//суммируем платежи
						else
							if (curPI.operatinType == 1)
								newOperations.get(lastitem).operationAmount = curPI.operationAmount;//перезаписываем ставку
					}
					else 
						newOperations.add(curPI);
				}
				else 
					newOperations.add(curPI);								
			}
		}

		// Merging adds into the first entry of each run, which is the same object as in the sorted
		// list.
		operations.clear();
		operations.addAll(newOperations);
	}

	
	/**
	 * Opens only for a row with operations; it lists them with a remove button each and writes the
	 * result back to the row on OK.
	 */
	private void showOperationsDialog(final DepositPlanItem cpi_item) {
		if (cpi_item.operationsList.size() > 0) {
			final Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.label_payments_of_period);
			dialog.setContentView(R.layout.dialog_operations);
			Button paymBtnOk = (Button) dialog.findViewById(R.id.paymBtnOk);		
			Button paymBtnCancel = (Button) dialog.findViewById(R.id.paymBtnCancel);			

			OperationsDialogAdapter paymentDialogAdapter = new OperationsDialogAdapter(this);
			ListView paymentsListView = (ListView) dialog.findViewById(R.id.listViewPayments);
			paymentsListView.setAdapter(paymentDialogAdapter);
			paymentDialogAdapter.listView = paymentsListView;
			paymentDialogAdapter.cpi_item = cpi_item;
			// The dialog edits the copy in operationsList, so Cancel leaves the row unchanged.
			operationsList.clear();
			operationsList.addAll(cpi_item.operationsList);

			paymentDialogAdapter.notifyDataSetChanged();

			paymentDialogAdapter.lya_payments = (LinearLayout) dialog.findViewById(R.id.lya_payments);
			paymentDialogAdapter.lblTotalPaymentsInPeriod = (TextView) dialog.findViewById(R.id.lblTotalPaymentsInPeriod);

			if (operationsList.size() > 0) {
				Calendar calendarStartPeriod = Calendar.getInstance();
				calendarStartPeriod.setTime(cpi_item.startDate);
				// The period label starts one day after startDate, since that day closes the
				// previous row.
				calendarStartPeriod.add(Calendar.DATE, 1);
				
				String lblTotal = GlobalTools.dateFormatShort.format(calendarStartPeriod.getTime()) + " - " + GlobalTools.dateFormatShort.format(cpi_item.endDate);
				paymentDialogAdapter.lya_payments.setVisibility(View.VISIBLE);
				paymentDialogAdapter.lblTotalPaymentsInPeriod.setText(lblTotal);
			}
			else 
				paymentDialogAdapter.lya_payments.setVisibility(View.GONE);			

			View.OnClickListener btnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.paymBtnOk) {
						dialog.dismiss();
						sortOperations(operationsList);
						cpi_item.operationsList.clear();
						cpi_item.operationsList.addAll(operationsList);
						cpi_item.operationsCount = cpi_item.operationsList.size();
						
						// OK recomputes the row's payment sum from the remaining type-0 entries;
						// with none left the payment date is cleared as well.
						if (cpi_item.operationsCount == 0) {
							cpi_item.amountOfPayment = 0;					
							cpi_item.dateOfPayment = null;
						}
						else {
							cpi_item.amountOfPayment = 0;
							for (int i = 0; i < cpi_item.operationsList.size(); i++)
								if (cpi_item.operationsList.get(i).operatinType == 0)
									cpi_item.amountOfPayment += cpi_item.operationsList.get(i).operationAmount;
						}						
						
						ReCalculateDepositPlan(false);
						UpdateDepositInfoTitle();						

						dialog.dismiss();
					}
					else if (id == R.id.paymBtnCancel)
						dialog.dismiss();
					else 
						dialog.dismiss();
				}
			};

			paymBtnOk.setOnClickListener(btnClickListener);
			paymBtnCancel.setOnClickListener(btnClickListener);
			dialog.show();		
		}
	}

	/**
	 * Lists the entries of operationsList, which it shares with the activity, so removals here
	 * change the dialog's copy and nothing else.
	 */
	public class OperationsDialogAdapter extends ArrayAdapter<OperationItem> {
		Activity					context;
		DepositPlanItem				cpi_item; 
		ListView 					listView;
		LinearLayout				lya_payments;
		TextView 					lblTotalPaymentsInPeriod;

		public OperationsDialogAdapter(Activity context) {
			// plan_item only seeds the base adapter; getView inflates its own row layout.
			super(context, R.layout.plan_item, operationsList);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			OperationsDialogAdapter.ViewWrapper wrapper;
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.oparetion_item, null);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (OperationsDialogAdapter.ViewWrapper) row.getTag();
			}

			OperationItem pi = operationsList.get(position);
			wrapper.getTextView(wrapper.textDate, R.id.textDate).setText(GlobalTools.dateFormatShort.format(pi.operationDate));

			// Type 0 shows an amount in the deposit currency; any other type shows a rate with a
			// percent sign.
			if (pi.operatinType == 0) {
				wrapper.getTextView(wrapper.textOperationType, R.id.textOperationType).setText(getResources().getString(R.string.label_payment) );
				wrapper.getTextView(wrapper.textAmount, R.id.textPayment).setText(HomeActivity.getStringForView(pi.operationAmount) + " " + cli.depositValuta);				
			}
			else {
				wrapper.getTextView(wrapper.textAmount, R.id.textPayment).setText(HomeActivity.getStringForView(pi.operationAmount) + " %");
				wrapper.getTextView(wrapper.textOperationType, R.id.textOperationType).setText(getResources().getString(R.string.label_enter_rate) );				
			}
			
			Button btnRemove = wrapper.getButton(wrapper.btnRemove, R.id.btnRemove);
			btnRemove.setOnClickListener(mOnRemoveClickListener);
			
			return (row);
		}
		
		
		/**
		 * One listener serves every row's remove button, finding the row through the button's
		 * parent view.
		 */
		private View.OnClickListener mOnRemoveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getPositionForView needs the button's parent to be the row view returned by
				// getView.
				final int position = listView.getPositionForView((View) v.getParent());
				OperationItem item = getItem(position);
				operationsList.remove(item);
				
				//notify the adapter that the data-list changed
				notifyDataSetChanged();
				
				// The label lists a payment total only while more than one entry remains; with
				// none left the block is hidden.
				if (operationsList.size() > 0) {
					String lblTotal = getResources().getString(R.string.label_payments_of_period);
					if (operationsList.size() > 1) {
						double total = 0;					
						for (int i = 0; i < operationsList.size(); i++) 
							if (operationsList.get(i).operatinType == 0)
								total += operationsList.get(i).operationAmount;

						lblTotal += HomeActivity.getStringForView(total) + " " + cli.depositValuta;					
					}
					lya_payments.setVisibility(View.VISIBLE);
					lblTotalPaymentsInPeriod.setText(lblTotal);
				}
				else 
					lya_payments.setVisibility(View.GONE);
				
				Toast.makeText(HomeActivity.ctx, HomeActivity.resources.getString(R.string.msg_delete_curpay), Toast.LENGTH_SHORT).show();

			}
		};

		/**
		 * Holds a row's root view. getTextView and getButton return the view passed in when set,
		 * otherwise look it up by id in the row; they do not store the result back, so the fields
		 * stay null and each call searches again.
		 */
		class ViewWrapper {
			TextView 	textDate				= null;
			TextView	textAmount				= null;
			TextView 	textOperationType 		= null;
			Button		btnRemove				= null;
			
			View base;
			ViewWrapper(View base) {
				this.base = base;
			}

			TextView getTextView(TextView tw, int id) {
				if (tw == null)
					tw = (TextView) base.findViewById(id);
				return tw;
			}
			
			
			Button getButton(Button b, int id) {
				if (b == null)
					b = (Button) base.findViewById(id);
				return b;
			}

			
		}
	}

	/**
	 * Draws the plan rows straight from depositPlanItems, with row 0 as the opening line.
	 */
	class DepositPlanItemAdapter extends ArrayAdapter<DepositPlanItem> {
		Activity	context;
		
		DepositPlanItemAdapter(Activity context) {
			super(context, R.layout.plan_item, depositPlanItems);
			this.context = context;
		}

		/**
		 * setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		private void setBackgroundNull(LinearLayout linearLayout) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				linearLayout.setBackground(null);
			}
			else {
				linearLayout.setBackgroundDrawable(null);				
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DepositPlanItemAdapter.ViewWrapper wrapper;
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.plan_item, null);
				wrapper = new ViewWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (DepositPlanItemAdapter.ViewWrapper) row.getTag();
			}

			DepositPlanItem cpi = depositPlanItems.get(position);

			// Row 0 shows the card rate and the deposit date; only frequency 4 puts interest on
			// it.
			if (cpi.index == 0) {
				wrapper.getTextView(wrapper.planIndex, R.id.planIndex).setText("");
				wrapper.getTextView(wrapper.planIndexDate, R.id.planIndexDate).setText("");

				wrapper.getTextView(wrapper.planNewRate, R.id.planNewRate).setVisibility(View.VISIBLE);
				wrapper.getTextView(wrapper.planNewRate, R.id.planNewRate).setText(HomeActivity.resources.getString(R.string.deposit_percent) + HomeActivity.getStringForLongView(cli.depositPercent) + " %");				
			
				wrapper.getTextView(wrapper.planBalanceDate, R.id.planBalanceDate).setText(GlobalTools.dateFormatMiddle.format(cli.dateOfDeposit));
			
				// Frequency 4 keeps the interest of the whole term on row 0.
				if (cli.depositFrequency == 4)
					wrapper.getTextView(wrapper.planPercentPlan, R.id.planPercentPlan).setText(HomeActivity.getStringForShortView(cpi.percentSummaPlan));
				else
					wrapper.getTextView(wrapper.planPercentPlan, R.id.planPercentPlan).setText("");
			}
			else 
				if (cpi.index > 0) {
					wrapper.getTextView(wrapper.planBalanceDate, R.id.planBalanceDate).setText(GlobalTools.dateFormatMiddle.format(cpi.endDate));				

					DepositPlanItem prev_cpi = depositPlanItems.get(position-1);
					if (prev_cpi != null) {
						// The header collects a year marker and one line per rate entry of the
						// row.
						StringBuilder HeaderStrB = new StringBuilder();
					
						Calendar calendarStartPeriod = Calendar.getInstance();
						calendarStartPeriod.setTime(cpi.startDate);
						calendarStartPeriod.add(Calendar.DATE, 1);
					
						// A year marker shows when the row's first own day, the day after
						// startDate, falls in January.
						if (calendarStartPeriod.get(Calendar.MONTH) == 0) { //вывод нового года
							HeaderStrB.append(" * ");
							HeaderStrB.append(calendarStartPeriod.get(Calendar.YEAR));
							HeaderStrB.append(" ");
							HeaderStrB.append(HomeActivity.resources.getStringArray(R.array.yearsArr)[0]);
							HeaderStrB.append(" * ");
						}
					
						// Rate entries are listed in operation order, which is date order.
						if (cpi.operationsList.size() > 0) {
							for (int i = 0; i <= cpi.operationsList.size()-1; i++) {
								if (cpi.operationsList.get(i).operatinType == 1) {
									if (HeaderStrB.length() > 0)
										HeaderStrB.append("\n");
									HeaderStrB.append(String.format(HomeActivity.resources.getString(R.string.label_new_rate), GlobalTools.dateFormatShort.format(cpi.operationsList.get(i).operationDate)));
									HeaderStrB.append(HomeActivity.getStringForLongView(cpi.operationsList.get(i).operationAmount));
									HeaderStrB.append(" %");
								}
							}
						}

						if (HeaderStrB.length() > 0) {
							wrapper.getTextView(wrapper.planNewRate, R.id.planNewRate).setText(HeaderStrB.toString());
							wrapper.getTextView(wrapper.planNewRate, R.id.planNewRate).setVisibility(View.VISIBLE);
						}
						else
							wrapper.getTextView(wrapper.planNewRate, R.id.planNewRate).setVisibility(View.GONE);
					}
				
					// Rows with no days show no number, base or interest.
					if (cpi.daysInPeriod > 0) {
						wrapper.getTextView(wrapper.planIndex, R.id.planIndex).setText("# " + Integer.toString(cpi.index) + "\n" + 
								GlobalTools.dateFormatDayMonth.format(cpi.startDate) + "- " + GlobalTools.dateFormatDayMonth.format(cpi.endDate));
	
						wrapper.getTextView(wrapper.planIndexDate, R.id.planIndexDate).setText(HomeActivity.getStringForShortView(cpi.remainPlan));
					
						String percentSummaPlanString = HomeActivity.getStringForShortView(cpi.percentSummaPlan);
						wrapper.getTextView(wrapper.planPercentPlan, R.id.planPercentPlan).setText(percentSummaPlanString);
					} 
					else {
						wrapper.getTextView(wrapper.planIndex, R.id.planIndex).setText("");
						wrapper.getTextView(wrapper.planIndexDate, R.id.planIndexDate).setText("");
						wrapper.getTextView(wrapper.planPercentPlan, R.id.planPercentPlan).setText("");
					}
				}

			//Закончившийся период подкрашиваем!
			Calendar myendDate = Calendar.getInstance();
			// Rows whose end date has passed are shaded with the current theme's colour. Other
			// themes and future rows get no background, which also clears shading left on a reused
			// row view.
			myendDate.setTime(cpi.endDate);
			Calendar curDate = Calendar.getInstance();
			if (myendDate.before(curDate) || (curDate.equals(myendDate))) {
				if (HomeActivity.theme_id == R.style.themeHoloLight)
					wrapper.getLinearLayout(wrapper.lyn_planTableItem, R.id.lyn_planTableItem).setBackgroundResource(R.color.back_color_title_fact);
				else 
					if (HomeActivity.theme_id == R.style.themeHoloDark)
						wrapper.getLinearLayout(wrapper.lyn_planTableItem, R.id.lyn_planTableItem).setBackgroundResource(R.color.back_color_line);
					else 
						if (HomeActivity.theme_id == R.style.themeColor)
							wrapper.getLinearLayout(wrapper.lyn_planTableItem, R.id.lyn_planTableItem).setBackgroundResource(R.drawable.pnl_gray5);	
						else 
							setBackgroundNull(wrapper.getLinearLayout(wrapper.lyn_planTableItem, R.id.lyn_planTableItem));
			}	
			else 
				setBackgroundNull(wrapper.getLinearLayout(wrapper.lyn_planTableItem, R.id.lyn_planTableItem));			

			// Every row shows its closing balance.
			wrapper.getTextView(wrapper.planRemainPlan, R.id.planRemainPlan).setText(HomeActivity.getStringForShortView(cpi.balanceOnEnd));			

			if (cli.withReplenishment || cli.withPartialCashingOut) {	
				wrapper.getLinearLayout(wrapper.lay_planPaymentInfo, R.id.lay_planPaymentInfo).setVisibility(View.VISIBLE);
							
				if (cpi.amountOfPayment != 0) {
					wrapper.getTextView(wrapper.planDateOfPayment, R.id.planDateOfPayment).setVisibility(View.VISIBLE);
					wrapper.getTextView(wrapper.planAmountOfPayment, R.id.planAmountOfPayment).setVisibility(View.VISIBLE);

					// With more than one operation the row shows their count instead of a single
					// date.
					if (cpi.operationsCount > 1) {
						wrapper.getTextView(wrapper.planDateOfPayment, R.id.planDateOfPayment).setText(String.format(HomeActivity.resources.getString(R.string.label_total_payments), cpi.operationsCount));
					}
					else {
						wrapper.getTextView(wrapper.planDateOfPayment, R.id.planDateOfPayment).setText(HomeActivity.getStringForView(cpi.dateOfPayment));
					}

					// Positive payments get a plus sign; cash-outs already carry their minus.
					if (cpi.amountOfPayment>0) 					
						wrapper.getTextView(wrapper.planAmountOfPayment, R.id.planAmountOfPayment).setText("+"+ HomeActivity.getStringForView(cpi.amountOfPayment));
					else
						wrapper.getTextView(wrapper.planAmountOfPayment, R.id.planAmountOfPayment).setText(HomeActivity.getStringForView(cpi.amountOfPayment));
				}
				else {
					wrapper.getTextView(wrapper.planDateOfPayment, R.id.planDateOfPayment).setVisibility(View.INVISIBLE);
					wrapper.getTextView(wrapper.planAmountOfPayment, R.id.planAmountOfPayment).setVisibility(View.INVISIBLE);
				}
			} 
			else {
				wrapper.getLinearLayout(wrapper.lay_planPaymentInfo, R.id.lay_planPaymentInfo).setVisibility(View.GONE);
			}

			return (row);
		}

		/**
		 * Same lookup pattern as the operations wrapper: the passed view if set, otherwise a
		 * search by id in the row, with nothing stored back.
		 */
		class ViewWrapper {
			TextView 	planIndex				= null;
			TextView	planIndexDate			= null;
			TextView 	planPercentPlan 		= null;
			TextView	planSummaPlan			= null;
			TextView	planDateOfPayment		= null;
			TextView	planAmountOfPayment		= null;

			TextView	planAmountOfOverpayment = null;
			TextView	planRemainPlan			= null;
			LinearLayout lay_planPayment		= null;			
			LinearLayout lyn_planTableItem		= null;
			LinearLayout lay_planPaymentInfo	= null;			
			TextView	planNewRate				= null;
			TextView	planBalanceDate			= null;

			View base;
			ViewWrapper(View base) {
				this.base = base;
			}

			TextView getTextView(TextView tw, int id) {
				if (tw == null)
					tw = (TextView) base.findViewById(id);
				return tw;
			}
			
			LinearLayout getLinearLayout(LinearLayout ll, int id) {
				if (ll == null)
					ll = (LinearLayout) base.findViewById(id);
				return ll;
			}
			
			Button getButton(Button tw, int id) {
				if (tw == null)
					tw = (Button) base.findViewById(id);
				return tw;
			}
		}
	}

	/**
	 * Tapping a row after row 0 opens its operations; a row without operations opens nothing
	 * because showOperationsDialog checks that.
	 */
	private final AdapterView.OnItemClickListener myListViewListener = new AdapterView.OnItemClickListener() {
		DepositPlanItem cpi_item;

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			cpi_item = depositPlanItemAdapter.getItem(position);
			if ((cpi_item != null) && (position > 0))
				showOperationsDialog(cpi_item);
		}
	};

	@Override
	public void onStop() {
		// Saving here writes any change made while the activity was visible each time it leaves
		// the screen.
		super.onStop();		
		//обязательно нужно сохранить
		xmlWriteDepositPlanValues();
		HomeActivity.ImageBtn.onStop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		HomeActivity.ImageBtn.onStart(this);
	}	

	/**
	 * Shows the picker through the framework fragment manager; the picked date lands in
	 * TextViewOperationDate, and failures are logged.
	 */
	public void dateOnClick() {
		try {
			@SuppressLint("NewApi") DialogFragment newFragment = new DatePickerFragment();
			newFragment.show(getFragmentManager(), "datePicker");
		}
		catch( Exception ex) {
			Log.e(LOG_TAG, "Err: " + ex.getMessage());
		}
	}



}
