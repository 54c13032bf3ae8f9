/*
 * Reacts to banner ad events for _ImageBtn, which sets adView and newImageLayout after
 * construction. A loaded ad is made visible, having been hidden while loading. A failed load is
 * logged with a readable reason. When both fields are set, it also reveals the Pro button in the
 * layout and points it at the Pro store page. The other events do nothing.
 */
package com.aldebex.depositmanager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class _AdListener extends AdListener {
	final String LOG_TAG = _AdListener.class.getSimpleName();
	AdView adView;
	LinearLayout newImageLayout;
	
	@Override
	public void onAdClosed() {}

	@Override
	public void onAdFailedToLoad(int errorCode) {

		String errorReason = "";

		// Codes other than 0 to 3 leave the reason empty, so the log shows only the number.
		switch (errorCode) {

		case 0:
			errorReason = "Internal error";

			break;

		case 1:
			errorReason = "Invalid request";

			break;

		case 2:
			errorReason = "Network Error";

			break;

		case 3:
			errorReason = "No fill";

			break;

		}
		Log.d(LOG_TAG, "onAdFailedToLoad: " + errorCode + " - " + errorReason);

		if (adView != null && newImageLayout != null) {
			// show the Pro button in place of the ad
	        Button btnPro = (Button) newImageLayout.findViewById(R.id.aboutDownloadPro);
	        // The layout may not contain that button; then the failure is only logged.
	        if(btnPro != null){
	        	btnPro.setVisibility(Button.VISIBLE);
				btnPro.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						_ImageBtn.gotoDepositManagerMarketURL();
					}
				});
			
	        }
		}
	}

	@Override
	public void onAdLeftApplication() {
	}

	@Override
	public void onAdLoaded() {
		if (adView != null) {
			// ad was loaded
			adView.setVisibility(AdView.VISIBLE);
			Log.d(LOG_TAG, "onAdLoaded");
		}
	}

	@Override
	public void onAdOpened() {}

	/**
	 * The context is not kept.
	 */
	public _AdListener(Context context) {}
}
