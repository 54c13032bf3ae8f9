/*
 * Configuration screen shown when a deposit widget is placed: it guards widget creation with the
 * app's passcode, then accepts or rejects the widget. onCreate first records a canceled result,
 * then reads and decrypts the stored passcode and passes it to DialogCheckPasscode. An empty
 * passcode goes straight to createActivity. Otherwise a masked numeric prompt repeats until the
 * right code is entered or the user cancels. createActivity returns RESULT_OK with the widget id,
 * except below Honeycomb for a WidgetMedium, where it only shows a toast and finishes, so the
 * canceled result stands.
 */
package com.aldebex.depositmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

public class WidgetConfigure extends Activity {
	private static final String ERR_MSG = "Android version not supported by this widget type!";
	private int appWidgetId;
	/**
	 * Holds the decrypted passcode, where empty means no passcode is set; DialogCheckPasscode
	 * works on its own parameter of the same name.
	 */
	String lock_code = "";
	
	private void createActivity(){
		// get appWidgetId for Configuration activity
		Intent launchIntent = getIntent();
		// Reads the id again from the launch extras, and both result paths below send this value
		// back to the widget host.
		appWidgetId = launchIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// check android version and widget class
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this.getBaseContext());
		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
		// WidgetMedium only builds its views above Honeycomb, so on older versions it is refused;
		// finishing without setResult leaves the canceled result from onCreate in place.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			if(appWidgetInfo.provider.getClassName().equalsIgnoreCase(WidgetMedium.class.getName())){
				Toast.makeText(this.getBaseContext(), ERR_MSG, Toast.LENGTH_SHORT).show();
				finish();
			}	
			else {
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(Activity.RESULT_OK, resultValue);
				finish();
			}
		}else {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set activity result as canceled, if user will cancel configure activity, 
		// then activity result will be kept as canceled result
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Intent cancelResultValue = new Intent();
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, cancelResultValue);
		try {
			SharedPreferences sharedKey= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			lock_code = sharedKey.getString("code", "");
			// Any exception while reading or decrypting lands in the catch, which logs it and
			// finishes with the result still canceled.
			lock_code = SimpleDESCryptoProvider.decrypt(lock_code, GlobalTools.rawkey);
			DialogCheckPasscode(lock_code);
		}
		catch (Exception e) {
			Log.e(WidgetConfigure.class.getName(), ERR_MSG + e.getMessage());
			finish();
		}
	}

		/**
		 * With an empty code the widget is accepted at once. Otherwise each wrong attempt calls
		 * this method again, so every try gets a fresh dialog.
		 */
		private void DialogCheckPasscode(final String lock_code) {
			if (lock_code.equals("")) {
				createActivity();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				// The phone input type brings up a numeric keypad, and the password transformation
				// masks what is typed.
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				alert.setView(input);
				alert.setTitle(getResources().getString(
						R.string.msg_enter_passcode_for_disable));
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				alert.setPositiveButton(
						getResources().getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String strPinCode = input.getText().toString();
								// This is an exact string match. For example, stored "1234" and
								// typed "1234 " do not match, so a toast appears and the prompt is
								// shown again.
								if (strPinCode.equals(lock_code)) {
									createActivity();
								} else {
									Toast.makeText(
											getBaseContext(),
											getResources().getString(
													R.string.msg_wrong_passcode),
											Toast.LENGTH_LONG).show();
									// The new prompt is opened before the current dialog is
									// dismissed on the next line.
									DialogCheckPasscode(lock_code);
								}
								dialog.dismiss();
							}
						});
		
				alert.setNegativeButton(
						getResources().getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// This sets the same canceled result as onCreate before finishing.
								Intent cancelResultValue = new Intent();
						        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						        setResult(RESULT_CANCELED, cancelResultValue);
								finish();
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = alert.show();
				// Forces the keyboard open so the code can be typed at once.
				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
