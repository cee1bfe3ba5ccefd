// Stand-in for the TapJoy ad SDK (an ad service, not rebuilt here): logs each call it gets.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect
{
	public static void requestTapjoyConnect(Context context, String appId, String secretKey)
	{
		Log.i("TapjoyConnect", "requestTapjoyConnect(" + appId + ", " + secretKey + ")");
	}
}
