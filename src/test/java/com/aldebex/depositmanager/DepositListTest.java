/*
 * Drives the deposit list screen and the deposit card editor end to end under Robolectric, through
 * the shared AppDriver helpers and the static GlobalTools.depositListItems list. Deposits are
 * created, edited, duplicated and deleted, and the tests check both the list rows and the list and
 * plan files in the app's private storage. After app.restart the tests read the in-memory list
 * again, so those checks show what survived saving and reloading. One test also checks how
 * HomeActivity.CalcEndDate turns a term and its unit into an end date.
 */
package com.aldebex.depositmanager;

import static com.aldebex.depositmanager.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DepositListTest {
	/**
	 * JUnit builds a new instance for each test method, so every test starts its own driver and
	 * home activity.
	 */
	final AppDriver app = new AppDriver().start();

	File file(String name) {
		// Resolves a name inside the home activity's private files directory, where the list file
		// and the per-deposit plan files live.
		return app.home.get().getFileStreamPath(name);
	}

	String planFile(DepositListItem li) {
		// Each deposit's plan is stored in its own file, whose name comes from the
		// HomeActivity.DEPOSITPLAN_FILE pattern filled with the deposit id.
		return String.format(HomeActivity.DEPOSITPLAN_FILE, li.depositId);
	}

	@Test
	public void newDepositIsListedAndKeptWithItsCardEncrypted() throws Exception {
		shadowOf(app.home.get()).clickMenuItem(R.id.menu_new_deposit);
		DepositCardActivity card = app.openCard(app.home.get());
		type(card, R.id.cardName, "Savings");
		type(card, R.id.cardBank, "Bank");
		type(card, R.id.cardSumma, "100000");
		type(card, R.id.cardValuta, "RUB");
		// The comma is accepted as a decimal separator: this is read back as 10.5 below.
		type(card, R.id.cardPercent, "10,5");
		type(card, R.id.cardSrok, "6");
		type(card, R.id.cardDate, "01.04.2025");
		((Spinner) card.findViewById(R.id.cardFrequency)).setSelection(2);
		((Spinner) card.findViewById(R.id.cardCapitalization)).setSelection(3);
		((CheckBox) card.findViewById(R.id.cardReplenishment)).setChecked(true);
		type(card, R.id.cardTax, "13");
		type(card, R.id.cardNum, "4111111111111111");
		type(card, R.id.cardPin, "1234");
		type(card, R.id.cardCvv, "321");
		type(card, R.id.cardExp, "30.11.2028");
		((Spinner) card.findViewById(R.id.cardPaySystem)).setSelection(2);
		// The card never touches the term-unit spinner, so the value 1 asserted after restart is
		// the card's default unit.
		app.save(app.home.get(), card);

		ListView list = (ListView) app.home.get().findViewById(R.id.depositList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Savings (Bank)", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// 100000 is shown with grouping and two decimals, followed by the currency; the third
		// column holds the end date, which is six months after 01.04.2025.
		assertEquals("100,000.00 RUB", ((TextView) row.findViewById(R.id.summa)).getText().toString());
		assertEquals("01.10.2025", ((TextView) row.findViewById(R.id.prop)).getText().toString());
		assertEquals("10.50%", ((TextView) row.findViewById(R.id.percent)).getText().toString());
		int id = GlobalTools.depositListItems.get(0).depositId;
		assertTrue(id > 0);
		// These two fields are set only on the in-memory item, so finding them again after restart
		// shows that the whole list is written out from memory.
		GlobalTools.depositListItems.get(0).cardphone = "+79001234567";
		GlobalTools.depositListItems.get(0).cardword = "Owl";

		app.restart();
		String xml = new String(Files.readAllBytes(file("depositlist.xml").toPath()), "UTF-8");
		// The cardnum attribute is present, but the typed digits never appear in the file, yet
		// they come back in clear after reload, so the number is stored in an encoded form.
		assertTrue(xml.contains("cardnum=\""));
		assertFalse(xml.contains("4111111111111111"));
		assertEquals(1, GlobalTools.depositListItems.size());
		DepositListItem li = GlobalTools.depositListItems.get(0);
		assertEquals(id, li.depositId);
		assertEquals("4111111111111111", li.cardnum);
		assertEquals("1234", li.cardpin);
		assertEquals("321", li.cardcvv);
		assertEquals("+79001234567", li.cardphone);
		assertEquals("Owl", li.cardword);
		assertEquals("30.11.2028", GlobalTools.dateFormatShort.format(li.cardexp));
		// Pay-system spinner position 2 is stored as 1.
		assertEquals(1, li.cardPaySystem);
		assertEquals(10.5, li.depositPercent, 0);
		assertEquals(1, li.depositSrokType);
		assertEquals(2, li.depositFrequency);
		assertEquals(3, li.capitalizationType);
		assertTrue(li.withReplenishment);
		assertFalse(li.withPartialCashingOut);
		assertEquals(13, li.incomeTaxRate, 0);
	}

	@Test
	public void emptyCardSavesAsZeros() {
		shadowOf(app.home.get()).clickMenuItem(R.id.menu_new_deposit);
		app.save(app.home.get(), app.openCard(app.home.get()));
		assertEquals(1, GlobalTools.depositListItems.size());
		// A card saved with every field empty still produces a list item, with a zero sum and an
		// empty card number.
		assertEquals(0, GlobalTools.depositListItems.get(0).depositSumma, 0);
		assertEquals("", GlobalTools.depositListItems.get(0).cardnum);
	}

	@Test
	public void editingTheSumRebuildsThePlanWithItsReplenishments() throws Exception {
		// Arguments: sum, percent, term, term unit (1 = months), start date, frequency,
		// capitalization type, replenishment allowed.
		app.newDeposit("100000", "10", "6", 1, "01.04.2025", 1, 0, true);
		DepositPlanActivity plan = app.openPlan(0);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		app.closePlan();
		// a rate entry is no payment to replay
		addRate(plan, plan.cli, 3, "16.06.2025", "20.0");
		plan = app.openPlan(0);

		shadowOf(plan).clickMenuItem(R.id.menu_edit_card);
		DepositCardActivity card = app.openCard(plan);
		type(card, R.id.cardBank, "Other bank");
		// Changing only the bank leaves the plan as it is, so the result carries rebuild=false.
		assertFalse(app.save(plan, card).getBooleanExtra("rebuild", true));

		shadowOf(plan).clickMenuItem(R.id.menu_edit_card);
		card = app.openCard(plan);
		assertEquals("100000", ((TextView) card.findViewById(R.id.cardSumma)).getText().toString());
		type(card, R.id.cardSumma, "200000");
		// A new sum forces the plan to be rebuilt.
		assertTrue(app.save(plan, card).getBooleanExtra("rebuild", false));

		assertEquals(200000, plan.depositPlanItems.get(1).remainPlan, 0);
		// Row 1 covers the 30 days of April: 200000 * 0.10 * 30 / 365 = 1643.84.
		assertEquals(1643.84, plan.depositPlanItems.get(1).percentSummaPlan, 0.005);
		assertEquals(5000, plan.depositPlanItems.get(2).amountOfPayment, 0);
		assertEquals(1, plan.depositPlanItems.get(2).operationsList.size());
		// Only the 5000 replenishment is replayed into the rebuilt plan; the rate entry adds
		// nothing to the paid total.
		assertEquals(5000, plan.cli.depositTotalPaidSumma, 0);
		assertEquals("Deposit (Other bank)", ((TextView) plan.findViewById(R.id.planDepositFullName)).getText().toString());
	}

	@Test
	public void duplicateCopiesThePlanUnderItsOwnId() throws Exception {
		app.newDeposit("100000", "10", "6", 1, "01.04.2025", 1, 0, true);
		DepositPlanActivity plan = app.openPlan(0);
		click(plan, R.id.plan_btnReplenishment);
		pay("15.05.2025", "5000");
		app.closePlan();
		// a source plan without its period lengths is recalculated as it is copied
		rewritePlan(plan, GlobalTools.depositListItems.get(0), " daysinperiod=\"[0-9]+\"", "");

		app.home.get().onContextItemSelected(contextItem(R.id.menu_duplicate, 0));
		// Duplicating opens the plan of the new item at once; that activity is started here from
		// the intent the home screen sent.
		DepositPlanActivity copy = app.startPlan(shadowOf(app.home.get()).getNextStartedActivity());
		DepositListItem source = GlobalTools.depositListItems.get(0);
		DepositListItem dup = GlobalTools.depositListItems.get(1);
		assertNotEquals(source.depositId, dup.depositId);
		assertSame(dup, copy.cli);
		assertTrue(file(planFile(dup)).exists());
		// 6 monthly rows plus row 0 gives 7 rows, and the 15.05 payment is copied into row 2.
		assertEquals(7, copy.depositPlanItems.size());
		assertEquals(5000, copy.depositPlanItems.get(2).operationsList.get(0).operationAmount, 0);
		assertEquals(30, copy.depositPlanItems.get(1).daysInPeriod);
		app.closePlan();

		app.restart();
		app.newDeposit("1000", "5", "1", 0, "01.04.2025", 3, 0, false);
		assertEquals(3, GlobalTools.depositListItems.size());
		// The third id differs from both earlier ones even after a restart, so the next id is not
		// reused after reload.
		int third = GlobalTools.depositListItems.get(2).depositId;
		assertTrue(third != source.depositId && third != dup.depositId);
	}

	@Test
	public void deleteFromTheListAndFromThePlan() {
		app.newDeposit("100000", "10", "6", 1, "01.04.2025", 1, 0, false);
		app.newDeposit("50000", "8", "1", 0, "01.04.2025", 3, 0, false);
		DepositListItem first = GlobalTools.depositListItems.get(0);
		// Opening and closing the plan once is what writes the first deposit's plan file.
		app.openPlan(0);
		app.closePlan();
		assertTrue(file(planFile(first)).exists());

		app.home.get().onContextItemSelected(contextItem(R.id.menu_delete_deposit, 0));
		// Delete from the list asks for confirmation; once confirmed, both the list item and its
		// plan file are gone.
		confirm();
		assertEquals(1, GlobalTools.depositListItems.size());
		assertFalse(file(planFile(first)).exists());

		DepositPlanActivity plan = app.openPlan(0);
		DepositListItem second = plan.cli;
		shadowOf(plan).clickMenuItem(R.id.menu_delete_deposit);
		confirm();
		// Deleting from inside the plan also closes the plan screen.
		assertTrue(plan.isFinishing());
		app.closePlan();
		assertFalse(file(planFile(second)).exists());
		app.restart();
		// The empty list after restart shows that both deletions were saved.
		assertEquals(0, GlobalTools.depositListItems.size());
	}

	@Test
	public void olderListFilesReadWithDefaults() throws Exception {
		// A version-10 list file that has no term-unit or capitalization-type attributes, only the
		// older withCapitalization flag.
		String xml = "<items version=\"10\"><item id=\"5\" fullname=\"Old\" percent=\"8.0\" srok=\"12\" summa=\"1000.0\" valuta=\"USD\""
				+ " totalpaidsumma=\"0.0\" percentsumma=\"0.0\" depositdate=\"10.01.2020\" balance=\"1000.0\" notice=\"\""
				+ " withCapitalization=\"true\" /></items>";
		FileOutputStream out = app.home.get().openFileOutput("depositlist.xml", 0);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		app.restart();

		DepositListItem li = GlobalTools.depositListItems.get(0);
		// Missing fields take defaults on load: months as the term unit, capitalization type 2,
		// and an end date 12 months after 10.01.2020.
		assertEquals(1, li.depositSrokType);
		assertEquals(2, li.capitalizationType);
		assertEquals("10.01.2021", GlobalTools.dateFormatShort.format(li.EndDate));
		// The term ended long ago, so progress is reported as 100 percent.
		assertEquals(100, li.depositProgressPercent);
		app.newDeposit("1000", "5", "1", 0, "01.04.2025", 3, 0, false);
		// New ids continue above the largest id loaded from the file, here 5.
		assertTrue(GlobalTools.depositListItems.get(1).depositId > 5);
	}

	@Test
	public void endDateFollowsTheTermUnit() throws Exception {
		DepositListItem li = new DepositListItem();
		li.dateOfDeposit = GlobalTools.dateFormatShort.parse("31.01.2024");
		li.depositSrok = 1;
		// One term of unit 0 (years), 1 (months) or 2 (days) from 31.01.2024; the month case is
		// cut to the last day of leap-year February.
		String[] expected = { "31.01.2025", "29.02.2024", "01.02.2024" };
		for (int unit = 0; unit < 3; unit++) {
			li.depositSrokType = unit;
			HomeActivity.CalcEndDate(li);
			assertEquals(expected[unit], GlobalTools.dateFormatShort.format(li.EndDate));
		}
	}
}
