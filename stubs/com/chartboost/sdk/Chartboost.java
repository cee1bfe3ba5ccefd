// Stand-in for the Chartboost ad SDK (an ad service, not rebuilt here): logs each call it gets and keeps
// only whether an interstitial is on screen.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost
{
	private static final String TAG = "Chartboost";
	private static Chartboost _shared = null;
	private boolean _interstitialOnScreen = false;

	public static Chartboost sharedChartboost()
	{
		if (_shared == null)
			_shared = new Chartboost();
		return _shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate)
	{
		Log.i(TAG, "onCreate(" + appId + ", " + appSignature + ")");
	}

	public void startSession()
	{
		Log.i(TAG, "startSession");
	}

	public void onStart(Activity activity)
	{
		Log.i(TAG, "onStart");
	}

	public void onStop(Activity activity)
	{
		Log.i(TAG, "onStop");
	}

	public void cacheInterstitial()
	{
		Log.i(TAG, "cacheInterstitial");
	}

	public void showInterstitial()
	{
		Log.i(TAG, "showInterstitial");
		_interstitialOnScreen = true;
	}

	/** Closes the interstitial on screen, if any, and tells whether it did. */
	public boolean onBackPressed()
	{
		boolean closed = _interstitialOnScreen;
		_interstitialOnScreen = false;
		Log.i(TAG, "onBackPressed: " + (closed ? "interstitial closed" : "no interstitial"));
		return closed;
	}
}
