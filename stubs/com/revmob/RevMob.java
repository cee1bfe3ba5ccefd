// Stand-in for the RevMob ad SDK (an ad service, not rebuilt here): logs each call it gets.
package com.revmob;

import android.app.Activity;
import android.util.Log;

public class RevMob
{
	public static RevMob start(Activity activity, String appId)
	{
		Log.i("RevMob", "start(" + appId + ")");
		return new RevMob();
	}

	public void showFullscreen(Activity activity)
	{
		Log.i("RevMob", "showFullscreen");
	}
}
