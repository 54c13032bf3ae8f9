/*
 * Checks the deposit plan screen: how periods are split, how interest, tax and capitalization are
 * computed, and what payments, balance entries, rate changes and dialogs do to the plan rows.
 * Every test adds deposits through AppDriver and opens them in DepositPlanActivity. The tests then
 * read the rows in plan.depositPlanItems and the totals on plan.cli, where row 0 is the opening
 * row and later rows are periods. Some tests close a plan and rewrite or extend its file through
 * helpers, then reopen it to check what is loaded back or recalculated. Many expected numbers are
 * simple interest on 100000 at 10 percent over a 365-day year.
 */
package com.aldebex.depositmanager;

import static com.aldebex.depositmanager.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DepositPlanTest {
	final AppDriver app = new AppDriver().start();

	/** 100000 at 10% for 6 months from 01.04.2025, paid monthly on the deposit day. */
	DepositPlanActivity openPlan(int frequency, int capitalization, boolean replenishment) {
		app.newDeposit("100000", "10", "6", 1, "01.04.2025", frequency, capitalization, replenishment);
		// Opens the newest deposit, so calling this several times in one test opens each new
		// deposit in turn.
		return app.openPlan(GlobalTools.depositListItems.size() - 1);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// Looks the view up in the activity's decor view.
		return text(a.getWindow().getDecorView(), id);
	}

	static String bounds(DepositPlanItem row) {
		// Formats a row's period as start-end, the form used in the expected bounds table.
		return GlobalTools.dateFormatShort.format(row.startDate) + "-" + GlobalTools.dateFormatShort.format(row.endDate);
	}

	@Test
	public void openShowsTheHeaderAndARowAPeriod() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		assertEquals("Deposit", text(plan, R.id.planDepositFullName));
		// With replenishment allowed, the properties line lists partial cash-out as well.
		assertEquals("replenishment, partial cash-out", text(plan, R.id.planDepositProp));
		assertEquals("100,000.00 RUB", text(plan, R.id.planInfoDepositSumm));
		assertTrue(text(plan, R.id.planInfoPercent).startsWith("10.00 % (eff. "));
		assertEquals("6 months (1 Oct 2025)", text(plan, R.id.planInfoDepositSrok));
		assertEquals(7, plan.depositPlanItems.size());
		// The deposit balance is the sum plus its accrued interest.
		assertEquals(plan.cli.depositSumma + plan.cli.depositPercentSumma, plan.cli.depositBalance, 1e-9);
		ListView table = (ListView) plan.findViewById(R.id.view_planTable);
		View row1 = table.getAdapter().getView(1, null, table);
		// Row 1 is April, 30 days: 100000 * 0.10 * 30 / 365 = 821.92.
		assertEquals("821.92", text(row1, R.id.planPercentPlan));
		// This column shows the row's remaining sum, not a date.
		assertEquals("100,000.00", text(row1, R.id.planIndexDate));

		shadowOf(plan).clickMenuItem(R.id.menu_edit_card);
		DepositCardActivity card = app.openCard(plan);
		((CheckBox) card.findViewById(R.id.cardClosed)).setChecked(true);
		((Spinner) card.findViewById(R.id.cardPaySystem)).setSelection(1);
		app.save(plan, card);
		TextView name = (TextView) plan.findViewById(R.id.planDepositFullName);
		// Marking the card closed strikes through the name, and a non-zero pay system puts a
		// drawable at the right end of the name.
		assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertNotNull(name.getCompoundDrawables()[2]);
	}

	@Test
	public void periodsFollowTheFrequencyAndTheTermUnit() {
		// frequency, term, unit, rows' bounds after row 0
		Object[][] cases = {
			{ 0, "3", 1, new String[] { "10.01.2025-31.01.2025", "31.01.2025-28.02.2025", "28.02.2025-31.03.2025", "31.03.2025-10.04.2025" } },
			{ 0, "15", 2, new String[] { "10.01.2025-25.01.2025" } },
			{ 1, "45", 2, new String[] { "10.01.2025-10.02.2025", "10.02.2025-24.02.2025" } },
			{ 2, "1", 0, null },
			{ 3, "6", 1, new String[] { "10.01.2025-10.07.2025" } },
			{ 4, "6", 1, new String[] { "10.01.2025-10.07.2025" } } };
		for (Object[] c : cases) {
			app.newDeposit("100000", "10", (String) c[1], (Integer) c[2], "10.01.2025", (Integer) c[0], 0, false);
			DepositPlanActivity plan = app.openPlan(GlobalTools.depositListItems.size() - 1);
			String[] expected = (String[]) c[3];
			if (expected == null) {
				assertEquals(13, plan.depositPlanItems.size());
				assertEquals("10.12.2025-10.01.2026", bounds(plan.depositPlanItems.get(12)));
			} else {
				assertEquals(expected.length + 1, plan.depositPlanItems.size());
				for (int i = 0; i < expected.length; i++)
					assertEquals("frequency " + c[0], expected[i], bounds(plan.depositPlanItems.get(i + 1)));
			}
			// In every case the last row ends exactly on the deposit's end date.
			assertEquals(plan.cli.EndDate, plan.depositPlanItems.get(plan.depositPlanItems.size() - 1).endDate);
			app.closePlan();
		}
		// frequency 4 pays the whole term's interest on row 0: 181 days
		DepositPlanActivity last = app.openPlan(5);
		// 10.01.2025 to 10.07.2025 is 21+28+31+30+31+30+10 = 181 days.
		assertEquals(100000 * 0.1 * 181 / 365, last.depositPlanItems.get(0).percentSummaPlan, 0.005);
		assertEquals(0, last.depositPlanItems.get(1).percentSummaPlan, 0);
	}

	@Test
	public void interestTaxAndCapitalization() {
		DepositPlanActivity plan = openPlan(1, 0, false);
		shadowOf(plan).clickMenuItem(R.id.menu_edit_card);
		DepositCardActivity card = app.openCard(plan);
		type(card, R.id.cardTax, "13");
		app.save(plan, card);
		DepositPlanItem row1 = plan.depositPlanItems.get(1);
		assertEquals(821.92 * 0.13, row1.incomeTaxSumm, 0.005);
		// The shown interest is after tax: 87 percent of 821.92, with the other 13 percent in
		// incomeTaxSumm.
		assertEquals(821.92 * 0.87, row1.percentSummaPlan, 0.005);
		app.closePlan();

		double[][] rows = new double[5][];
		for (int type = 0; type < 5; type++) {
			// Three years in months from 01.01.2025 gives 36 period rows; type 1 is paired with
			// frequency 2, and every other type with frequency 1.
			app.newDeposit("100000", "10", "3", 0, "01.01.2025", type == 1 ? 2 : 1, type, false);
			plan = app.openPlan(GlobalTools.depositListItems.size() - 1);
			rows[type] = new double[37];
			for (int i = 1; i <= 36; i++)
				rows[type][i] = plan.depositPlanItems.get(i).remainPlan;
			if (type == 1) // daily: 31 days of January compounded
				assertEquals(100000 * (Math.pow(1 + 0.1 / 365, 31) - 1), plan.depositPlanItems.get(1).percentSummaPlan, 0.005);
			app.closePlan();
		}
		// Type 0 never adds interest to the remaining sum, even after 36 rows.
		assertEquals(100000, rows[0][36], 0);
		// Type 2 adds each month's interest: row 2 starts with January's 31 days added.
		assertEquals(100000 + 100000 * 0.1 * 31 / 365, rows[2][2], 0.005);
		assertEquals(100000, rows[3][3], 0);
		// Type 3 adds interest each quarter: rows 1 to 3 keep 100000, and row 4 adds Jan+Feb+Mar =
		// 90 days.
		assertEquals(100000 + 100000 * 0.1 * 90 / 365, rows[3][4], 0.005);
		assertEquals(rows[3][4], rows[3][6], 0);
		assertTrue(rows[3][7] > rows[3][6]);
		// Type 4 adds interest yearly: 10000 after the first year, then 10 percent of 110000 after
		// the second.
		assertEquals(100000, rows[4][12], 0);
		assertEquals(110000, rows[4][13], 0.005);
		assertEquals(110000, rows[4][24], 0.005);
		assertEquals(121000, rows[4][25], 0.005);
	}

	@Test
	public void thePlanIsKeptAndOldFrequency2FilesRebuilt() throws Exception {
		DepositPlanActivity plan = openPlan(2, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		// Frequency 2 over a 6-month term; row 3 is June, after the May replenishment.
		double percent = plan.depositPlanItems.get(3).percentSummaPlan;
		app.closePlan();

		plan = app.openPlan(0);
		assertEquals(7, plan.depositPlanItems.size());
		// Reopening reads the stored interest back unchanged, along with the payment date.
		assertEquals(percent, plan.depositPlanItems.get(3).percentSummaPlan, 0);
		assertEquals("15.05.2025", GlobalTools.dateFormatShort.format(plan.depositPlanItems.get(2).operationsList.get(0).operationDate));
		app.closePlan();

		// Marks the file as version 21 and zeroes all stored interest; on opening, such a file is
		// recalculated to the same figures.
		rewritePlan(plan, plan.cli, "version=\"22\"", "version=\"21\"");
		rewritePlan(plan, plan.cli, "percentsummaplan=\"[0-9.E]+\"", "percentsummaplan=\"0.0\"");
		plan = app.openPlan(0);
		assertEquals(percent, plan.depositPlanItems.get(3).percentSummaPlan, 1e-9);
		assertEquals(5000, plan.depositPlanItems.get(2).amountOfPayment, 0);
	}

	@Test
	public void replenishAndCashOutWithATypedOrPickedDate() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		// 15.05.2025 falls in row 2, 01.05 to 01.06.
		pay("15.05.2025", "5000");
		assertEquals(5000, plan.depositPlanItems.get(2).amountOfPayment, 0);
		assertEquals("5,000.00 RUB", text(plan, R.id.planPayments));

		shadowOf(plan).clickMenuItem(R.id.menu_cash_out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.paymDialogCalendar).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 5 is June: the date becomes 10.06.2025 and the cash-out
		// lands in row 3.
		picker.updateDate(2025, 5, 10);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("10.06.2025", text(dialog.getWindow().getDecorView(), R.id.paymDate));
		((TextView) dialog.findViewById(R.id.paymSumma)).setText("1000");
		dialog.findViewById(R.id.paymBtnOk).performClick();
		assertEquals(-1000, plan.depositPlanItems.get(3).amountOfPayment, 0);
		// The paid total is the net of payments: 5000 - 1000.
		assertEquals(4000, plan.cli.depositTotalPaidSumma, 0);
		double balance = plan.cli.depositBalance;

		shadowOf(plan).clickMenuItem(R.id.menu_replenish);
		pay("01.01.2030", "700");
		// A date after the deposit's end is refused with a toast and does not change the balance.
		assertEquals(plan.getString(R.string.msg_payment_outside), ShadowToast.getTextOfLatestToast());
		assertEquals(balance, plan.cli.depositBalance, 0);
	}

	@Test
	public void balanceBooksTheDifference() throws Exception {
		// Runs once with frequency 1 and once with frequency 2; the second run's deposit sits at
		// index 1, which is why the plan opened below is frequency - 1.
		for (int frequency = 1; frequency <= 2; frequency++) {
			DepositPlanActivity plan = openPlan(frequency, 0, true);
			app.closePlan();
			// the plan file holds a new rate of 20 % from 16.05.2025 in row 2 (01.05-01.06)
			addRate(plan, plan.cli, 2, "16.05.2025", "20.0");
			plan = app.openPlan(frequency - 1);
			click(plan, R.id.plan_btnCashBalance);
			// Entering row 1's closing balance plus 300 as the actual balance books the 300
			// difference as a payment.
			pay("20.05.2025", HomeActivity.getStringForDouble(plan.depositPlanItems.get(1).balanceOnEnd + 300));
			assertEquals(300, plan.depositPlanItems.get(2).amountOfPayment, 0.01);
			// 15 days at the old 10 %, then 16 days at 20 %
			assertEquals(100000 * (15 * 10 + 16 * 20) / 36500.0, plan.depositPlanItems.get(2).percentSummaPlan, 0.005);
			app.closePlan();
		}
	}

	@Test
	public void balanceAtTheEndOfTheTermBooksIntoRow1() {
		// Frequency 3 keeps the whole one-year term in row 1, so both operations below land in
		// that row.
		app.newDeposit("250000", "6.4", "1", 0, "10.05.2022", 3, 0, true);
		DepositPlanActivity plan = app.openPlan(0);
		click(plan, R.id.plan_btnReplenishment);
		pay("01.09.2022", "12500");
		click(plan, R.id.plan_btnCashBalance);
		pay("01.03.2023", "270000");
		assertEquals(250000, plan.cli.depositSumma, 0);
		// The balance entry books 270000 - 250000 - 12500 = 7500 as row 1's second operation, and
		// the opening sum stays as it was.
		assertEquals(7500, plan.depositPlanItems.get(1).operationsList.get(1).operationAmount, 0.005);
	}

	@Test
	public void aPaymentInAdvanceModeAddsToTheRowBalance() {
		// Frequency 4 pays the interest up front on row 0.
		app.newDeposit("200000", "8", "6", 1, "01.02.2023", 4, 0, true);
		DepositPlanActivity plan = app.openPlan(0);
		click(plan, R.id.plan_btnReplenishment);
		pay("01.05.2023", "20000");
		// 01.02.2023 to 01.08.2023 is 181 days: 200000 * 0.08 * 181 / 365 = 7934.25, plus the
		// 20000 payment, which earns nothing extra.
		assertEquals(227934.25, plan.cli.depositBalance, 0.005);
		assertEquals(plan.cli.depositBalance, plan.depositPlanItems.get(1).balanceOnEnd, 0.005);
	}

	@Test
	public void rowBalancesHoldTheInterestAfterTax() {
		app.newDeposit("120000", "7.3", "6", 1, "31.01.2023", 1, 2, false);
		DepositPlanActivity plan = app.openPlan(0);
		shadowOf(plan).clickMenuItem(R.id.menu_edit_card);
		DepositCardActivity card = app.openCard(plan);
		type(card, R.id.cardTax, "13");
		app.save(plan, card);
		DepositPlanItem row1 = plan.depositPlanItems.get(1);
		// With monthly capitalization and 13 percent tax, row 2 starts from the sum plus row 1's
		// interest after tax.
		assertEquals(120000 + row1.percentSummaPlan, plan.depositPlanItems.get(2).remainPlan, 0.005);
		// The last of the six period rows ends at the deposit's balance.
		assertEquals(plan.cli.depositBalance, plan.depositPlanItems.get(6).balanceOnEnd, 0.005);
	}

	@Test
	public void aSecondPaymentInARowShowsTheCountAndIsKept() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		click(plan, R.id.plan_btnReplenishment);
		pay("20.05.2025", "2000");
		ListView table = (ListView) plan.findViewById(R.id.view_planTable);
		// A row with more than one operation shows their count instead of a date, and the count is
		// kept in the plan file.
		assertEquals("2 payments", text(table.getAdapter().getView(2, null, table), R.id.planDateOfPayment));
		app.closePlan();
		assertEquals(2, app.openPlan(0).depositPlanItems.get(2).operationsCount);
	}

	@Test
	public void operationDatesKeepTheirWidthInANarrowRow() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		((ListView) plan.findViewById(R.id.view_planTable)).performItemClick(null, 2, 2);
		idle();
		View row = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewPayments)).getChildAt(0);
		// A row only 24 pixels wider than its remove button, laid out at exactly that width.
		int width = row.findViewById(R.id.btnRemove).getWidth() + 24;
		row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, width, row.getMeasuredHeight());
		TextView date = (TextView) row.findViewById(R.id.textDate);
		assertTrue(date.getWidth() >= date.getPaint().measureText("15.05.2025"));
	}

	@Test
	public void operationsDialogRemovesOnOkAndKeepsOnCancel() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		click(plan, R.id.plan_btnReplenishment);
		pay("20.05.2025", "2000");
		ListView table = (ListView) plan.findViewById(R.id.view_planTable);

		table.performItemClick(null, 2, 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel discards the dialog without touching the row's operations.
		dialog.findViewById(R.id.paymBtnCancel).performClick();
		assertEquals(2, plan.depositPlanItems.get(2).operationsList.size());

		table.performItemClick(null, 2, 2);
		dialog = ShadowDialog.getLatestDialog();
		ListView operations = (ListView) dialog.findViewById(R.id.listViewPayments);
		// The list has to be measured and laid out before it creates child rows that can be
		// clicked.
		operations.measure(0, 0);
		operations.layout(0, 0, 1000, 1000);
		// Removes the first operation, the 5000 one, which takes effect only on OK.
		operations.getChildAt(0).findViewById(R.id.btnRemove).performClick();
		dialog.findViewById(R.id.paymBtnOk).performClick();
		assertEquals(1, plan.depositPlanItems.get(2).operationsList.size());
		assertEquals(2000, plan.depositPlanItems.get(2).amountOfPayment, 0);
		assertEquals(2000, plan.cli.depositTotalPaidSumma, 0);
	}

	@Test
	public void longPressDeletesTheRowsOrAllPayments() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		click(plan, R.id.plan_btnReplenishment);
		pay("15.06.2025", "3000");

		// Deletes the operations of plan row 2 only, so the June payment remains.
		plan.onContextItemSelected(contextItem(plan.CONTEXT_MENU_DELETE_ITEM, 2));
		confirm();
		assertEquals(0, plan.depositPlanItems.get(2).operationsList.size());
		assertEquals(3000, plan.cli.depositTotalPaidSumma, 0);

		// Deletes every payment in the plan, whichever row the menu was opened on.
		plan.onContextItemSelected(contextItem(plan.CONTEXT_MENU_DELETE_ALL, 0));
		confirm();
		assertEquals(0, plan.depositPlanItems.get(3).operationsList.size());
		assertEquals(0, plan.cli.depositTotalPaidSumma, 0);
	}

	@Test
	public void noticeIsKeptInTheListFile() {
		DepositPlanActivity plan = openPlan(1, 0, false);
		app.closePlan();
		plan = app.openPlan(0);
		click(plan, R.id.btnNotice);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Call the bank");
		confirm();
		app.closePlan();
		app.restart();
		// The notice is stored with the list item in the list file, so it survives a restart.
		assertEquals("Call the bank", GlobalTools.depositListItems.get(0).notice);
	}

	@Test
	public void expanderHidesAndShowsTheHeader() {
		DepositPlanActivity plan = openPlan(1, 0, false);
		click(plan, R.id.btnExpanderUp);
		// The up and down expanders hide and show the plan's header block.
		assertEquals(View.GONE, plan.findViewById(R.id.planTableInfo).getVisibility());
		click(plan, R.id.btnExpanderDown);
		assertEquals(View.VISIBLE, plan.findViewById(R.id.planTableInfo).getVisibility());
	}

	@Test
	public void sendSharesTheDepositAndItsPlan() {
		DepositPlanActivity plan = openPlan(1, 0, false);
		shadowOf(plan).clickMenuItem(R.id.menu_send_deposit);
		Intent chooser = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text is wrapped inside the chooser intent as its EXTRA_INTENT.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Deposit\n100,000.00 RUB\n"));
		// Each plan row is written as a numbered line, here row 6 ending on 01.10.2025.
		assertTrue(text.contains("# 6  01.10.2025  "));
	}

	@Test
	public void demoMenuItemsOpenAbout() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		for (int item : new int[] { R.id.menu_prolongation, R.id.menu_new_remain_deposit, R.id.menu_cash_balance, R.id.menu_change_rate }) {
			// Clearing the record makes the dialog found next the one that this menu item opened.
			ShadowDialog.reset();
			shadowOf(plan).clickMenuItem(item);
			// Each of these menu items opens the about dialog, identified by its version field.
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_version));
		}
	}

	@Test
	public void paymentsAtABoundGoToTheEarlierRowAndSameDayOnesMerge() {
		DepositPlanActivity plan = openPlan(1, 0, true);
		click(plan, R.id.plan_btnReplenishment);
		// 01.05.2025 is both the end of row 1 and the start of row 2; the payment goes to row 1.
		pay("01.05.2025", "100");
		click(plan, R.id.plan_btnCashOut);
		pay("01.05.2025", "30");
		assertEquals(1, plan.depositPlanItems.get(1).operationsList.size());
		// A cash-out on the same day merges with the replenishment into one operation of 100 - 30
		// = 70.
		assertEquals(70, plan.depositPlanItems.get(1).operationsList.get(0).operationAmount, 0);
		assertEquals(0, plan.depositPlanItems.get(2).amountOfPayment, 0);

		click(plan, R.id.plan_btnReplenishment);
		pay("01.04.2025", "500");
		// A payment on the deposit's start date raises the opening sum itself: 100000 + 500.
		assertEquals(100500, plan.cli.depositSumma, 0);
	}
}
