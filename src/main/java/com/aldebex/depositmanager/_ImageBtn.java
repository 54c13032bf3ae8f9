/*
 * Sets up and controls ads and analytics for the app's screens. The constructor adds a hidden
 * banner to the given layout, loads it, and attaches an _AdListener that shows the banner on
 * success or reveals the Pro button on failure. It also loads an interstitial with the same
 * request and creates the analytics tracker. The ad objects live in static fields, so destroy,
 * onPause, onResume and displayInterstitial act on whichever instance was built last.
 */
package com.aldebex.depositmanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class _ImageBtn {
	final static String LOG_TAG = _ImageBtn.class.getSimpleName();
	
	/*
	 * selected store: 1 = Google Play, 3 = Samsung Apps
	 */
	final static int MARKET = 1;
	/**
	 * Shared across instances; each constructor replaces it.
	 */
	static AdView adView;
	
	private Tracker mTracker;

	private static InterstitialAd interstitial;
	
	/**
	 * Used for both the banner and the interstitial.
	 */
	final static String admob_unit_id = "ca-app-pub-0000000000000000/0000000000";
	
	public static final boolean isDemo = true;

	public _ImageBtn(Activity activity, LinearLayout layout) {
		adView = new AdView(activity);
		adView.setAdUnitId(admob_unit_id);
		adView.setAdSize(AdSize.SMART_BANNER); 
        
        layout.addView(adView);
        // Kept GONE until _AdListener.onAdLoaded makes it visible, so no empty space shows while
        // loading or after a failure.
        adView.setVisibility(AdView.GONE);
        
		// creates new AdRequest to load AdView
		AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        	.addTestDevice("DF38316587E2BE884EC539B42E47B052")
        	.addTestDevice("57FB109BA85DA3027D3058CB46F201F5")
        	.build();
        
        adView.loadAd(adRequest);
        
        _AdListener MyAdListener = new _AdListener(activity);
        MyAdListener.adView = adView;
        MyAdListener.newImageLayout = layout;
        adView.setAdListener(MyAdListener);
		

        // Create the interstitial
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(admob_unit_id);
		interstitial.loadAd(adRequest);
		
		// mTracker is still null here, so this call creates the tracker from the analytics XML
		// configuration.
		mTracker = getDefaultTracker();
	}
	
	/**
	 * Lazily creates one tracker per instance. It is synchronized so that concurrent first calls
	 * do not each create one.
	 */
	synchronized public  Tracker getDefaultTracker() {
	    if (mTracker == null) {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(HomeActivity.ctx);
	      mTracker = analytics.newTracker(R.xml.analytics);
	      
	    }
	    return mTracker;
	  }
	
	/**
	 * Does nothing until the interstitial has finished loading. interstitial is null until a
	 * constructor has run, so this needs a constructor first.
	 */
	public static void displayInterstitial() {
	  // If ad is loaded, then show the ad.
	  if (interstitial.isLoaded()) {
	    interstitial.show();
	  }
	}

	public static void destroy(){
		if (adView != null){
			Log.d(LOG_TAG, "destroy");
			adView.destroy();
		}
	}
	
	public static void onPause(){
		if (adView != null){
			adView.pause();
		}
	}

	public static void onResume(){
		if (adView != null){
			adView.resume();
		}
	}

	/**
	 * MARKET is fixed at 1, so only the first case runs. It tries the store app link and, if no
	 * app can handle it, falls back to the web page; a failure there is only logged. Each intent
	 * gets FLAG_ACTIVITY_NEW_TASK so it can be started from HomeActivity.ctx as a plain context.
	 */
	public static void gotoDepositManagerMarketURL() {

		switch (MARKET) {
		case 1:
			Intent iGp = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=com.aldebex.depositmanagerpro"));
			try {
				iGp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				HomeActivity.ctx.startActivity(iGp);

			} catch (ActivityNotFoundException e) {
				try {
					Intent iGpWeb = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.aldebex.depositmanagerpro"));
					iGpWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					HomeActivity.ctx.startActivity(iGpWeb);
				} catch (Exception myErr) {
					Log.e(LOG_TAG, "Err: ", myErr);
				}
			}
			break;

		case 3:
			Intent i = new Intent(
					Intent.ACTION_VIEW)
					.setData(Uri.parse("http://apps.samsung.com/mars/topApps/topAppsDetail.as?productId=000000678309"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			HomeActivity.ctx.startActivity(i);

			break;
		}
	}

	/**
	 * Same flow as gotoDepositManagerMarketURL, for the other app's package.
	 */
	public static void gotoCreditManagerMarketURL() {

		switch (MARKET) {
		case 1:
			Intent iGp = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=com.aldebex.creditmanagerpro"));
			try {
				iGp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				HomeActivity.ctx.startActivity(iGp);

			} catch (ActivityNotFoundException e) {
				try {
					Intent iGpWeb = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.aldebex.creditmanagerpro"));
					iGpWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					HomeActivity.ctx.startActivity(iGpWeb);
				} catch (Exception myErr) {
					Log.e(LOG_TAG, "Err: ", myErr);
				}
			}
			break;

		case 3:
			Intent i = new Intent(
					Intent.ACTION_VIEW)
					.setData(Uri.parse("http://apps.samsung.com/mars/topApps/topAppsDetail.as?productId=000000680330"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			HomeActivity.ctx.startActivity(i);

			break;
		}
	}

	/* ANALYTICS */
	public void onStart(Activity act){
		// Reports act as started to analytics; onStop reports the matching stop for the same
		// activity.
		GoogleAnalytics.getInstance(act).reportActivityStart(act);
	}

	public void onStop(Activity act){
		GoogleAnalytics.getInstance(act).reportActivityStop(act);
	}

}
