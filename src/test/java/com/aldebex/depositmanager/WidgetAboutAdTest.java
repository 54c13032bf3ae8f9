/*
 * Covers the parts of the app outside the list and plan screens: the home-screen widget and its
 * list service, the widget configuration activity with its passcode prompt, the about dialog's
 * links, and the Pro button on the ad banner. The widget test saves deposits through AppDriver and
 * then clears the in-memory list, so the widget's list service has to build its rows from stored
 * data. Started activities are checked through the shadowed application context, using nextStarted
 * for the link targets.
 */
package com.aldebex.depositmanager;

import static com.aldebex.depositmanager.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetAboutAdTest {
	final Application context = RuntimeEnvironment.getApplication();

	String nextStarted() {
		Intent intent = shadowOf(context).getNextStartedActivity();
		// Returns the URI when the started intent carries data, and otherwise its action, such as
		// the chooser.
		return (intent.getData() != null) ? intent.getDataString() : intent.getAction();
	}

	@Test
	public void widgetListsTheDepositsWithoutAScreen() {
		AppDriver app = new AppDriver().start();
		app.newDeposit("1000", "5", "1", 1, "01.01.2020", 1, 0, false);
		app.newDeposit("2000", "7.5", "10", 0, "01.04.2025", 1, 0, false);
		app.home.pause();
		// Pausing the home screen comes before the in-memory list is cleared, so the rows counted
		// below come from what was stored.
		GlobalTools.depositListItems.clear();

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int widgetId = shadowOf(manager).createWidget(WidgetMedium.class, R.layout.widget_medium);
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertNotNull(widget.findViewById(R.id.widgetListView));
		widget.findViewById(R.id.imageApp).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		factory.onCreate();
		assertEquals(2, factory.getCount());
		// The first deposit ended on 01.02.2020, one month after its start, and shows its end date
		// in red; the second is still running and shows white.
		View expired = factory.getViewAt(0).apply(context, new FrameLayout(context));
		View open = factory.getViewAt(1).apply(context, new FrameLayout(context));
		assertEquals("1,000.00 RUB", ((TextView) expired.findViewById(R.id.summa)).getText().toString());
		assertEquals("01.02.2020", ((TextView) expired.findViewById(R.id.prop)).getText().toString());
		assertEquals("7.50%", ((TextView) open.findViewById(R.id.percent)).getText().toString());
		assertEquals(context.getColor(R.color.red), ((TextView) expired.findViewById(R.id.prop)).getCurrentTextColor());
		assertEquals(context.getColor(R.color.white), ((TextView) open.findViewById(R.id.prop)).getCurrentTextColor());
	}

	WidgetConfigure configure() {
		// Builds the configuration activity for widget id 7, the id that assertResult expects
		// back.
		return Robolectric.buildActivity(WidgetConfigure.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
	}

	static void assertResult(Activity activity, int resultCode) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		// The result intent has to carry the widget id whether the result is OK or cancelled.
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void configureWithoutAPasscodeReturnsOk() {
		assertResult(configure(), Activity.RESULT_OK);
	}

	@Test
	public void configureAsksForTheStoredPasscode() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("code", SimpleDESCryptoProvider.encrypt("1234", GlobalTools.rawkey)).commit();
		WidgetConfigure config = configure();
		assertFalse(config.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("0000");
		confirm();
		// A wrong code shows a toast and asks again with a new dialog; the activity stays open.
		assertEquals(context.getString(R.string.msg_wrong_passcode), ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("1234");
		confirm();
		assertResult(config, Activity.RESULT_OK);

		config = configure();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertResult(config, Activity.RESULT_CANCELED);
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheStoresAndMail() {
		AppDriver app = new AppDriver().start();
		shadowOf(app.home.get()).clickMenuItem(R.id.menu_about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Deposit Manager", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.aboutDownloadPro).performClick();
		assertEquals("market://details?id=com.aldebex.depositmanagerpro", nextStarted());
		about.findViewById(R.id.btnPromo).performClick();
		assertEquals("market://details?id=com.aldebex.creditmanagerpro", nextStarted());
		about.findViewById(R.id.btnSendIdeas).performClick();
		assertEquals(Intent.ACTION_CHOOSER, nextStarted());

		// no store app: the web page
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		// Registers an activity that handles http views only; with activity checking on, the
		// market intent no longer resolves.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(context).checkActivities(true);
		about.findViewById(R.id.aboutDownloadPro).performClick();
		// With no activity for market links, the same button opens the store's web page instead.
		assertEquals("http://play.google.com/store/apps/details?id=com.aldebex.depositmanagerpro", nextStarted());
	}

	@Test
	public void adBannerShowsTheProButtonOnTheListAndThePlan() {
		AppDriver app = new AppDriver().start();
		View pro = app.home.get().findViewById(R.id.aboutDownloadPro);
		assertEquals(View.VISIBLE, pro.getVisibility());
		pro.performClick();
		assertEquals("market://details?id=com.aldebex.depositmanagerpro", nextStarted());

		app.newDeposit("1000", "5", "1", 1, "01.01.2025", 1, 0, false);
		DepositPlanActivity plan = app.openPlan(0);
		// The plan screen shows the same Pro button as the list.
		assertEquals(View.VISIBLE, plan.findViewById(R.id.aboutDownloadPro).getVisibility());
		app.closePlan();
	}
}
