/*
 * Starts the app the way a launcher would and checks its first screen. The test reads the launch
 * intent from the manifest, builds that activity with Robolectric and idles the main looper. It
 * then expects a HomeActivity with an empty deposit list and the Pro button shown.
 */
package com.aldebex.depositmanager;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** The app's start: the manifest's launcher activity, as the launcher opens it. */
	@Test
	public void startsAtTheLauncherActivity() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work posted to the main looper while the activity was starting, before the
		// views are checked.
		ShadowLooper.idleMainLooper();

		assertTrue(home instanceof HomeActivity);
		ListView list = (ListView) home.findViewById(R.id.depositList);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.aboutDownloadPro).getVisibility());
		System.out.println("Started " + launcher.getSimpleName() + ": " + list.getAdapter().getCount() + " deposits, Pro button shown");
	}
}
