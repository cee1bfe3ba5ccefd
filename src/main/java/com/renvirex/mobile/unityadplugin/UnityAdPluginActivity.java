/*
 * Bridges a Unity game to several ad and analytics SDKs from the game's main Android activity.
 * Unity calls initAdFramework and showAd with an integer framework id; both post work to the UI
 * thread, where a switch picks the SDK. Init stores each SDK's keys or objects in fields, and the
 * lifecycle overrides read them to restart or end sessions whenever the activity starts or stops.
 * Init results go back to Unity as a "framework=result" text message through the GameObject and
 * method stored by registerCallback.
 */
package com.renvirex.mobile.unityadplugin;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.revmob.RevMob;
import com.tapjoy.TapjoyConnect;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityAdPluginActivity extends UnityPlayerActivity
{
	//create an enum for all supported ad frameworks
	public static final int AdFramework_Chartboost = 0;
	/**
	 * These ids are the adFramework argument Unity passes in, and they form the left side of the
	 * callback message, so their values must match the Unity side.
	 */
	public static final int AdFramework_Jumptap = 1;
	public static final int AdFramework_Burstly = 2;
	public static final int AdFramework_Mmedia = 3;
	public static final int AdFramework_MobFox = 4;
	public static final int AdFramework_Buzzcity = 5;
	public static final int AdFramework_Flurry = 6;
	public static final int AdFramework_Admob = 7;
	public static final int AdFramework_TapJoy = 8;
	public static final int AdFramework_Airpush = 9;
	public static final int AdFramework_Adfonic = 10;
	public static final int AdFramework_Sponsorpay = 11;
	public static final int AdFramework_LeadBolt = 12;
	public static final int AdFramework_Mobclix = 13;
	public static final int AdFramework_InMobi = 14;
	public static final int AdFramework_ClickWall = 15;
	public static final int AdFramework_Fisku = 16;
	public static final int AdFramework_Applifier = 17;
	public static final int AdFramework_G6Media = 18;
	public static final int AdFramework_RevMob = 19;
	
	/**
	 * These codes form the right side of the callback message; only the Jumptap branch returns
	 * Result_SuccessDontRepeat.
	 */
	public static final int Result_Fail = -1;
	public static final int Result_Success = 0;
	public static final int Result_SuccessDontRepeat = 1;
	
	//We need to save our singleton-instance here
	public static UnityAdPluginActivity _instance = null;
	
	//Api keys (saving them here, we need them for init and for some start/stop session calls)
	static String Flurry_APIKey = null;
	/**
	 * The keys are static and set only by a successful init, so each later onStart or onStop of
	 * this activity can restart or end the matching session; while one is null, its SDK is
	 * skipped.
	 */
	static String AdMob_UnitId = null;
	static String TapJoy_AppId = null;
	static String TapJoy_SecretKey = null;
	static String RevMob_AppID = null;
	
	/**
	 * Both stay null until their init branch runs, and every use checks for null first.
	 */
	Chartboost _chartboost = null;
	RevMob _revmob = null;
	
	//Callback information
	String _callbackGameObjectName = null;
	/**
	 * Both must be non-null when an init runnable runs, or the result is only logged and never
	 * reaches Unity.
	 */
	String _callbackMethodName = null;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//if newer than 2.2 then put this.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			// initAdFramework runs on the UI thread, and the Jumptap branch makes a blocking HTTP
			// GET there, so network access must be allowed on this thread; StrictMode first exists
			// at API 9, hence the version guard.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// Set on every onCreate, so the static reference always points at the most recently
		// created activity.
		_instance = this;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// On the first start, before any init, the SDK fields are null and nothing runs here; init
		// starts those sessions itself.
		if (_chartboost != null)
			_chartboost.onStart(this); //Notify the beginning of a user session.
		
		if (Flurry_APIKey != null)
			FlurryAgent.onStartSession(this, Flurry_APIKey);
		
		//Start session
		if ((TapJoy_AppId != null) && (TapJoy_SecretKey != null))
			TapjoyConnect.requestTapjoyConnect(getApplicationContext(), TapJoy_AppId, TapJoy_SecretKey);
		
		// The null check stops a second RevMob.start when init has already started it for this
		// activity instance.
		if ((RevMob_AppID != null) && (_revmob == null))
			_revmob = RevMob.start(this, RevMob_AppID);	//returns RevMob object, may be usefull to keep this object
	}
	
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	if (_chartboost != null)
    		_chartboost.onStop(this); //notify the end of a user session
    	
    	// Ends the session that onStart or the Flurry init branch opened.
    	if (Flurry_APIKey != null)
			FlurryAgent.onEndSession(this);
    }
    
    @Override
    public void onBackPressed()
    {
    	//If an interstitial is on screen, close it.
        if (_chartboost == null || !_chartboost.onBackPressed())
            super.onBackPressed();
    }
    
	
	//===================================================== Own methods =============================================================
    
    private int initAdFramework_mainThread(final int adFramework, String... params)
    {
    	// Stays Result_Success unless a branch or the catch block overwrites it, so a branch that
    	// just starts an SDK reports success.
    	int result = Result_Success;
    	
    	//get the device id for our http calls
    	String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	try
    	{
    		switch (adFramework)
    		{
    		// Needs params[0] as the app ID and params[1] as the signature; extra params are
    		// ignored.
    		case AdFramework_Chartboost:
    			//check number of parameters or give a warning
    			if (params.length<2)
    			{
    				Log.w("UAP", "Chartboost: Too few parameters for init.");
    				result = Result_Fail;
    			}
    			else
    			{
    				//get the parameters for the framework-initialization from the parameters-array
    				String ID = params[0];
    				String Signature = params[1];
    				
    				// Below API 8 Chartboost is not started and init reports Result_Fail.
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    				{
	    				//execute the native call to init the framework
	    				_chartboost = Chartboost.sharedChartboost();
	    				// The activity's own onStart has already run with _chartboost still null,
	    				// so the session is opened and onStart called here directly.
	    				_chartboost.onCreate(this, ID, Signature, null);
						_chartboost.startSession();
						_chartboost.onStart(this);
	    				
	    				_chartboost.cacheInterstitial(); //let's pre-cache that
    				}
    				else
    				{
    					result = Result_Fail;
    				}
    			}
    			break;
    			
    		case AdFramework_Jumptap:
    			if (params.length < 1)
    			{
    				Log.w("UAP", "Jumptap: Too few parameters for init.");
    				result = Result_Fail;
    			}
    			else
    			{
    				//only send the conversion-index for download
    				String APID = params[0];

    				// Blocks the UI thread until the reply arrives; the device's ANDROID_ID and
    				// the given app id go into the query string.
    				HttpHelperResponse httpRes = HttpHelper.doHttpGetRequest("http://a.jumptap.com/a/conversion?hid=" + deviceId + "&app=" + APID + "&event=Download&amount=&currency=&units=1&conversionLevel=1");
    				if (httpRes.HttpResponseCode == 200)
    				{
    					// A 200 reply can still carry an error in a "jt-error" header; only its
    					// first value is logged.
    					if (httpRes.Headers.containsKey("jt-error"))
    					{
    						Log.w("UAP","Jumptap: Error in Http-Response. Header \"jt-error\" = \"" + httpRes.Headers.get("jt-error").get(0) + "\"");
    						result = Result_Fail;
    					}
    					else
    					{
    						// Unity then receives e.g. "1=1" for this framework.
    						result = Result_SuccessDontRepeat;	//If we are counting the number of downloads, we must not recount an app-download
    					}
    				}
    				else
    				{
    					Log.w("UAP","Jumptap: Error in Http-Response. Code " + httpRes.HttpResponseCode);
    					result = Result_Fail;
    				}
    			}
    			break;
    			
    		// This and every other framework with no init code here only reports Result_Fail, e.g.
    		// "2=-1" for this one.
    		case AdFramework_Burstly:
    			result = Result_Fail;
    			
    			break;
    			
    		case AdFramework_Mmedia:
    			result = Result_Fail;
    			
    			break;
    			
    		case AdFramework_MobFox:
    			result = Result_Fail;
    			
    			break;
    			
    		case AdFramework_Buzzcity:
    			result = Result_Fail;
    			
    			break;
    			
    		case AdFramework_Flurry:
    			if (params.length < 1)
    			{
    				Log.w("UAP", "Flurry: Too few parameters for init.");
    				result = Result_Fail;
    			}
    			else
    			{
    				// Stored before the session starts so onStart and onStop can manage it on
    				// later lifecycle events.
    				Flurry_APIKey = params[0];
    				FlurryAgent.onStartSession(this, Flurry_APIKey);
    			}
    			break;
    			
    		case AdFramework_Admob:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_TapJoy:
    			if (params.length < 2)
    			{
    				Log.w("UAP", "TapJoy: Too few parameters for init.");
    				result = Result_Fail;
    			}
    			else
    			{
    				// Stored so every later onStart connects again with the same credentials.
    				TapJoy_AppId = params[0];
    				TapJoy_SecretKey = params[1];
    				
    				//Start session
    				TapjoyConnect.requestTapjoyConnect(getApplicationContext(), TapJoy_AppId, TapJoy_SecretKey);
    			}
    			break;
    			
    		case AdFramework_Airpush:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_Adfonic:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_Sponsorpay:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_LeadBolt:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_Mobclix:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_InMobi:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_ClickWall:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_Fisku:	
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_Applifier:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_G6Media:
    			result = Result_Fail;
    			break;
    			
    		case AdFramework_RevMob:
    			if (params.length < 1)
    			{
    				Log.w("UAP", "RevMob: Too few parameters for init.");
    				result = Result_Fail;
    			}
    			else
    			{
    				//Start session
    				RevMob_AppID = params[0];
    				// Storing _revmob makes onStart skip its own RevMob.start for this activity.
    				_revmob = RevMob.start(this, RevMob_AppID);	//returns RevMob object, may be usefull to keep this object
    			}
    			break;
    		
    		// Unknown ids, e.g. 20 or -1, report Result_Fail.
    		default:
    			result = Result_Fail;
    		}
    		
    	}
    	catch (Throwable e)
    	{
    		// Any Throwable from an SDK or the HTTP call, including Errors, is logged with its
    		// full cause chain and becomes Result_Fail, so the callback is still sent.
    		Log.e("UAP", "Caught Throwable: " + e + " (\"" + e.getMessage() + "\")");
    		while (e.getCause() != null)
    		{
    			e = e.getCause();
    			Log.e("UAP", "...caused by: " + e + " (\"" + e.getMessage() + "\")");
			}

    		result = Result_Fail;
    	}
    	
    	return result;
    }
    
    /**
     * Only Chartboost and RevMob display anything; for all other ids, and for frameworks not yet
     * initialised, the call does nothing.
     */
    private void showAd_mainThread(int adFramework)
    {
    	try
    	{
    		switch (adFramework)
    		{
    		case AdFramework_Chartboost:
    			if (_chartboost != null)
        			_chartboost.showInterstitial();
    			break;
    			
    		case AdFramework_Jumptap:
    			break;
    			
    		case AdFramework_Burstly:
    			break;
    			
    		case AdFramework_Mmedia:
    			break;
    			
    		case AdFramework_MobFox:
    			break;
    			
    		case AdFramework_Buzzcity:
    			break;
    			
    		case AdFramework_Flurry:
    			break;
    			
    		case AdFramework_Admob:
    			break;
    			
    		case AdFramework_TapJoy:
    			break;
    			
    		case AdFramework_Airpush:
    			break;
    			
    		case AdFramework_Adfonic:
    			break;
    			
    		case AdFramework_Sponsorpay:
    			break;
    			
    		case AdFramework_LeadBolt:
    			break;
    			
    		case AdFramework_Mobclix:
    			break;
    			
    		case AdFramework_InMobi:
    			break;
    			
    		case AdFramework_ClickWall:
    			break;
    			
    		case AdFramework_Fisku:
    			break;
    			
    		case AdFramework_Applifier:
    			break;
    			
    		case AdFramework_G6Media:
    			break;
    			
    		case AdFramework_RevMob:
    			if (_revmob != null)
    				_revmob.showFullscreen(this);
    			break;
    		
    		default:
    			break;
    		}
    		
    	}
    	catch (Throwable e)
    	{
    		// Failures here are only logged; Unity receives no result for showAd.
    		Log.e("UAP", "Caught Throwable: " + e + " (\"" + e.getMessage() + "\")");
    		while (e.getCause() != null)
    		{
    			e = e.getCause();
    			Log.e("UAP", "...caused by: " + e + " (\"" + e.getMessage() + "\")");
			}
    	}
    }
    
    //Stores the GameObject and method in Unity that receive the init results.
    public void registerCallback(String gameObjectName, String callbackMethodName)
    {
    	_callbackGameObjectName = gameObjectName;
    	_callbackMethodName = callbackMethodName;
    }
    
    
    /**
     * Returns at once; the result reaches Unity later as "adFramework=result", e.g. "0=0" after a
     * Chartboost init succeeds or "6=-1" when Flurry gets no key. The callback fields are read
     * only when the runnable runs, so registerCallback must come before that.
     */
    public void initAdFramework(final int adFramework, final String... params)
    {
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	        
    	        int result = initAdFramework_mainThread(adFramework, params);
    			if ((_callbackGameObjectName!=null) && (_callbackMethodName!=null))
    	        {
    	        	String message = String.valueOf(adFramework) + "=" + String.valueOf(result);
    	        	Log.v("UAP", "Sending message: " + message);
    	        	UnityPlayer.UnitySendMessage(_callbackGameObjectName,_callbackMethodName, message);
    	        }
    	        else
    	        {
    	        	Log.w("UAP","No callback defined. InitAdFramework result won't be sent to Unity.");
    	        }
    	    }
    	});

    }
    
    /**
     * Posts to the UI thread because the SDKs' show calls work with the activity there; no result
     * is reported back.
     */
    public void showAd(final int adFramework)
    {
    	runOnUiThread(new Runnable() {
    	    public void run() {
    	        
    	    	showAd_mainThread(adFramework);
    	    }
    	});
    }
}
