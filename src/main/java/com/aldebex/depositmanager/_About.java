/*
 * Builds and shows the app's About dialog from the about layout, with the app name as title, a
 * version line and three buttons. Two buttons open store pages through _ImageBtn. The third sends
 * feedback through a share chooser whose subject names the app and its version. getVersion reads
 * the installed version name from the package manager.
 */
package com.aldebex.depositmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class _About {
	final static String LOG_TAG = _About.class.getSimpleName();

	public static void showAboutDialog(final Context ctx) {
			final View dialogview = LayoutInflater.from(ctx).inflate(R.layout.about, null);

			final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(ctx);
			dialogbuilder.setTitle(ctx.getResources().getString(R.string.app_name));
			dialogbuilder.setView(dialogview);
			final AlertDialog dialogDetails = dialogbuilder.create();

			// -- BUTTONS --
			TextView about_version = (TextView) dialogview.findViewById(R.id.about_version);
				// The label comes from HomeActivity.resources, so that field must be set before
				// this dialog opens.
				about_version.setText(HomeActivity.resources.getString(R.string.label_version) + getVersion(ctx));
			final Button aboutDownloadPro = (Button) dialogview.findViewById(R.id.aboutDownloadPro);
				aboutDownloadPro.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						_ImageBtn.gotoDepositManagerMarketURL();
					}
				});

			final Button btnPromo = (Button) dialogview.findViewById(R.id.btnPromo);
			btnPromo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_ImageBtn.gotoCreditManagerMarketURL();
				}
			});

			// sendIdeas
			final Button btnSendIdeas = (Button) dialogview.findViewById(R.id.btnSendIdeas);
			btnSendIdeas.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(
							Intent.ACTION_SEND);

					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.app_name) + " " + getVersion(ctx));

					i.putExtra(
							Intent.EXTRA_EMAIL,
							new String[] { "support@example.com"}						
					);

					Intent chooser = Intent.createChooser(
							i,
							ctx.getResources().getString(R.string.msg_send));
					// ctx may be any context, and starting an activity from a non-activity context
					// needs FLAG_ACTIVITY_NEW_TASK.
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(chooser);

				}
			});

			dialogDetails.show();

	}

	static String getVersion(Context ctx) {
		// Fallback returned when the package lookup fails.
		String version = "X";
		PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e(LOG_TAG, e1.getMessage());
		}
		return version;
	}

}
