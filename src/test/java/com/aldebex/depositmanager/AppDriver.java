package com.aldebex.depositmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user would: the list, the card and the plan, each started as the app starts it. */
class AppDriver {
	ActivityController<HomeActivity> home;
	ActivityController<DepositPlanActivity> plan;
	Intent cardIntent;

	AppDriver start() {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		return this;
	}

	/** Leaves the list (its file is written) and starts the app anew. */
	AppDriver restart() {
		home.pause().stop().destroy();
		return start();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Books an amount in the payment or balance dialog that the button or menu item opened. */
	static void pay(String date, String amount) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.paymDate)).setText(date);
		((TextView) dialog.findViewById(R.id.paymSumma)).setText(amount);
		dialog.findViewById(R.id.paymBtnOk).performClick();
		idle();
	}

	/** Replaces each match of regex in the deposit's plan file. */
	static void rewritePlan(Activity a, DepositListItem li, String regex, String replacement) throws Exception {
		File file = a.getFileStreamPath(String.format(HomeActivity.DEPOSITPLAN_FILE, li.depositId));
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), xml.replaceAll(regex, replacement).getBytes("UTF-8"));
	}

	/** Puts a rate entry into an empty plan row's operations in the plan file. */
	static void addRate(Activity a, DepositListItem li, int row, String date, String rate) throws Exception {
		rewritePlan(a, li, "(<item index=\"" + row + "\"[^>]*?) />", "$1><operation date=\"" + date + "\" amount=\"" + rate + "\" type=\"1\" /></item>");
	}

	/** A long press's menu item on list row position. */
	static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** The card that from started. */
	DepositCardActivity openCard(Activity from) {
		cardIntent = shadowOf(from).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DepositCardActivity.class, cardIntent).setup().get();
	}

	/** Saves the card and hands its result to the screen that started it. */
	Intent save(Activity from, DepositCardActivity card) {
		click(card, R.id.cardBtnSave);
		Intent result = shadowOf(card).getResultIntent();
		shadowOf(from).receiveResult(cardIntent, shadowOf(card).getResultCode(), result);
		idle();
		return result;
	}

	/** List menu: new deposit, through the card. */
	DepositListItem newDeposit(String summa, String percent, String srok, int srokType, String date, int frequency,
			int capitalization, boolean replenishment) {
		shadowOf(home.get()).clickMenuItem(R.id.menu_new_deposit);
		DepositCardActivity card = openCard(home.get());
		type(card, R.id.cardName, "Deposit");
		type(card, R.id.cardSumma, summa);
		type(card, R.id.cardValuta, "RUB");
		type(card, R.id.cardPercent, percent);
		type(card, R.id.cardSrok, srok);
		((Spinner) card.findViewById(R.id.cardSrokType)).setSelection(srokType);
		type(card, R.id.cardDate, date);
		((Spinner) card.findViewById(R.id.cardFrequency)).setSelection(frequency);
		((Spinner) card.findViewById(R.id.cardCapitalization)).setSelection(capitalization);
		((CheckBox) card.findViewById(R.id.cardReplenishment)).setChecked(replenishment);
		((CheckBox) card.findViewById(R.id.cardCashOut)).setChecked(replenishment);
		save(home.get(), card);
		return GlobalTools.depositListItems.get(GlobalTools.depositListItems.size() - 1);
	}

	/** Taps the list row: the plan opens over the list. */
	DepositPlanActivity openPlan(int position) {
		ListView list = (ListView) home.get().findViewById(R.id.depositList);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return startPlan(shadowOf(home.get()).getNextStartedActivity());
	}

	DepositPlanActivity startPlan(Intent intent) {
		home.pause();
		plan = Robolectric.buildActivity(DepositPlanActivity.class, intent).setup();
		idle();
		return plan.get();
	}

	/** Back from the plan to the list. */
	void closePlan() {
		plan.pause().stop().destroy();
		home.resume();
		idle();
	}
}
