package com.renvirex.mobile.unityadplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.provider.Settings;

import com.chartboost.sdk.Chartboost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAdPluginActivityTest
{
	ActivityController<? extends Activity> controller;
	UnityAdPluginActivity plugin;
	HttpServer jumptap;
	/**
	 * The handler in startJumptap answers with this status and adds jumptapHeader when it is not
	 * null, so a test changes the server's reply by setting these fields between calls.
	 */
	int jumptapStatus = 200;
	String jumptapHeader = null;
	/**
	 * Raw query of the last conversion request, recorded by the handler for jumptapConversion to
	 * check.
	 */
	String jumptapQuery = null;

	@Before
	public void setUp()
	{
		// The keys are static and outlive each test's activity, as they outlive a recreated one.
		UnityAdPluginActivity.Flurry_APIKey = UnityAdPluginActivity.TapJoy_AppId = UnityAdPluginActivity.TapJoy_SecretKey = UnityAdPluginActivity.RevMob_AppID = null;
		// The shared Chartboost object may still have an interstitial on screen from an earlier
		// test's showAd, which would change what back does. Its onBackPressed clears that but
		// logs, so the log is cleared after it.
		Chartboost.sharedChartboost().onBackPressed();
		ShadowLog.clear();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// jumptap stays null in tests that never call startJumptap.
		if (jumptap != null)
			jumptap.stop(0);
	}

	/** Android starts the manifest's launcher activity; Unity finds it through _instance. */
	void launch(boolean registerCallback) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs create, start and resume, so the plugin is ready for Unity's calls once
		// this returns.
		controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		plugin = UnityAdPluginActivity._instance;
		if (registerCallback)
			plugin.registerCallback("AdManager", "OnInit");
	}

	/** What the tag logged, each entry "level message". */
	static List<String> logged(String tag)
	{
		List<String> messages = new ArrayList<String>();
		// item.type is the Android log level: for example 2 for verbose, 4 for info, 5 for warn
		// and 6 for error. Log.i("Chartboost", "onStart") therefore reads "4 onStart".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.type + " " + item.msg);
		return messages;
	}

	static void assertSent(String... messages)
	{
		List<String> expected = new ArrayList<String>();
		for (String message : messages)
			expected.add("4 UnitySendMessage(AdManager, OnInit, " + message + ")");
		// The lists are compared as a whole, so the count, the order and the absence of any other
		// Unity message all matter. For example, assertSent("6=0") fails if a second message was
		// sent.
		assertEquals(expected, logged("Unity"));
	}

	void startJumptap() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back for the proxy setting.
		jumptap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jumptap.createContext("/a/conversion", exchange -> {
			jumptapQuery = exchange.getRequestURI().getRawQuery();
			if (jumptapHeader != null)
			{
				// The header is split at its first ": " only, so "jt-error: bad app" gives the
				// name "jt-error" and the value "bad app".
				String[] nameAndValue = jumptapHeader.split(": ", 2);
				exchange.getResponseHeaders().add(nameAndValue[0], nameAndValue[1]);
			}
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(jumptapStatus, -1);
			exchange.close();
		});
		jumptap.start();
		// The URL in the code stays: the JVM's proxy settings lead it here.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(jumptap.getAddress().getPort()));
	}

	@Test
	public void launchSetsInstanceAndPermitsNetwork() throws Exception
	{
		// With this policy, any network access on the main thread kills the test. The launched
		// activity must replace it with a policy that permits network access, which the assertion
		// below checks.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
		launch(false);
		assertSame(controller.get(), plugin);
		assertEquals(new StrictMode.ThreadPolicy.Builder().permitNetwork().build().toString(), StrictMode.getThreadPolicy().toString());
	}

	@Test
	public void resultsReachUnityOnlyAfterRegisterCallback() throws Exception
	{
		launch(false);
		plugin.initAdFramework(6, "key");
		assertEquals(Arrays.asList(), logged("Unity"));
		// Without a callback, the result is dropped with a warning at level 5 and nothing reaches
		// Unity.
		assertTrue(logged("UAP").contains("5 No callback defined. InitAdFramework result won't be sent to Unity."));
		plugin.registerCallback("AdManager", "OnInit");
		plugin.initAdFramework(6, "key");
		assertSent("6=0");
	}

	@Test
	public void chartboostInit() throws Exception
	{
		launch(true);
		plugin.initAdFramework(0, "id", "sig");
		assertEquals(Arrays.asList("4 onCreate(id, sig)", "4 startSession", "4 onStart", "4 cacheInterstitial"), logged("Chartboost"));
		assertSent("0=0");
	}

	@Test
	public void jumptapConversion() throws Exception
	{
		startJumptap();
		launch(true);
		// The device's ANDROID_ID is what the conversion request sends as hid.
		Settings.Secure.putString(plugin.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		plugin.initAdFramework(1, "myApp");
		assertSent("1=1");
		assertTrue(jumptapQuery, jumptapQuery.startsWith("hid=device1&app=myApp&event=Download"));
	}

	@Test
	public void jumptapFailures() throws Exception
	{
		startJumptap();
		launch(true);
		// Three ways to fail in turn: an error header, an error status, and a refused connection
		// once the server is stopped. Each failure still sends "1=-1" to Unity.
		jumptapHeader = "jt-error: bad app";
		plugin.initAdFramework(1, "myApp");
		assertTrue(logged("UAP").contains("5 Jumptap: Error in Http-Response. Header \"jt-error\" = \"bad app\""));
		jumptapHeader = null;
		jumptapStatus = 500;
		plugin.initAdFramework(1, "myApp");
		assertTrue(logged("UAP").contains("5 Jumptap: Error in Http-Response. Code 500"));
		// The proxy properties still point at this port, so the next request is refused.
		jumptap.stop(0);
		plugin.initAdFramework(1, "myApp");
		assertTrue(logged("UAP").contains("6 Caught Throwable: java.net.ConnectException: Connection refused (\"Connection refused\")"));
		assertSent("1=-1", "1=-1", "1=-1");
	}

	@Test
	public void frameworkErrorsAreLoggedWithCauses() throws Exception
	{
		startJumptap();
		launch(true);
		jumptapStatus = 302; // the JDK throws when it follows this, and again with that cause when asked for the body
		jumptapHeader = "Location: foo://x";
		plugin.initAdFramework(1, "myApp");
		List<String> log = logged("UAP");
		assertTrue(log.toString(), log.get(0).startsWith("6 Caught Throwable: java.net.MalformedURLException"));
		// The cause is logged as its own entry after the throwable, and only then is the result
		// sent at level 2.
		assertTrue(log.toString(), log.get(1).startsWith("6 ...caused by: java.net.MalformedURLException"));
		assertEquals("2 Sending message: 1=-1", log.get(2));
	}

	@Test
	public void flurryTapJoyAndRevMobInit() throws Exception
	{
		launch(true);
		plugin.initAdFramework(6, "key");
		plugin.initAdFramework(8, "app", "secret");
		plugin.initAdFramework(19, "rev");
		assertEquals(Arrays.asList("4 onStartSession(key)"), logged("FlurryAgent"));
		assertEquals(Arrays.asList("4 requestTapjoyConnect(app, secret)"), logged("TapjoyConnect"));
		assertEquals(Arrays.asList("4 start(rev)"), logged("RevMob"));
		assertSent("6=0", "8=0", "19=0");
	}

	@Test
	public void tooFewParamsFail() throws Exception
	{
		launch(true);
		// Each call passes one parameter fewer than the framework needs.
		plugin.initAdFramework(0, "id");
		plugin.initAdFramework(1);
		plugin.initAdFramework(6);
		plugin.initAdFramework(8, "app");
		plugin.initAdFramework(19);
		// Stopping and starting must not touch the SDK of any framework whose init failed.
		controller.stop().start();
		assertSent("0=-1", "1=-1", "6=-1", "8=-1", "19=-1");
		for (String framework : new String[] { "Chartboost", "FlurryAgent", "TapjoyConnect", "RevMob" })
			assertEquals(Arrays.asList(), logged(framework));
	}

	@Test
	public void frameworksWithoutInitFail() throws Exception
	{
		launch(true);
		List<String> expected = new ArrayList<String>();
		// Ids that have no init case, including -1, must each send "-1".
		for (int id : new int[] { 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, -1 })
		{
			plugin.initAdFramework(id);
			expected.add(id + "=-1");
		}
		assertSent(expected.toArray(new String[0]));
	}

	@Test
	public void showAdOnlyAfterInit() throws Exception
	{
		launch(true);
		// Before any init, no id from -1 to 20 reaches an SDK.
		for (int id = -1; id <= 20; id++)
			plugin.showAd(id);
		assertEquals(Arrays.asList(), logged("Chartboost"));
		plugin.initAdFramework(0, "id", "sig");
		plugin.initAdFramework(19, "rev");
		ShadowLog.clear();
		for (int id = -1; id <= 20; id++)
			plugin.showAd(id);
		assertEquals(Arrays.asList("4 showInterstitial"), logged("Chartboost"));
		assertEquals(Arrays.asList("4 showFullscreen"), logged("RevMob"));
	}

	@Test
	public void sessionsFollowActivity() throws Exception
	{
		launch(true);
		plugin.initAdFramework(0, "id", "sig");
		plugin.initAdFramework(6, "key");
		plugin.initAdFramework(8, "app", "secret");
		plugin.initAdFramework(19, "rev");
		ShadowLog.clear();
		// Stopping ends the Chartboost and Flurry sessions but not TapJoy's. Starting again
		// reconnects TapJoy, and only recreating restarts RevMob.
		controller.stop();
		assertEquals(Arrays.asList("4 onStop"), logged("Chartboost"));
		assertEquals(Arrays.asList("4 onEndSession"), logged("FlurryAgent"));
		assertEquals(Arrays.asList(), logged("TapjoyConnect"));
		ShadowLog.clear();
		controller.start();
		assertEquals(Arrays.asList("4 onStart"), logged("Chartboost"));
		assertEquals(Arrays.asList("4 onStartSession(key)"), logged("FlurryAgent"));
		assertEquals(Arrays.asList("4 requestTapjoyConnect(app, secret)"), logged("TapjoyConnect"));
		assertEquals(Arrays.asList(), logged("RevMob"));
		ShadowLog.clear();
		controller.recreate();
		assertFalse(logged("Chartboost").contains("4 onStart"));
		assertEquals(Arrays.asList("4 start(rev)"), logged("RevMob"));
	}

	@Test
	public void backClosesInterstitialElseFinishes() throws Exception
	{
		launch(true);
		plugin.onBackPressed();
		assertTrue(plugin.isFinishing());
		// The first activity is finishing, so a new one is launched before the interstitial case.
		launch(true);
		plugin.initAdFramework(0, "id", "sig");
		plugin.showAd(0);
		plugin.onBackPressed();
		assertFalse(plugin.isFinishing());
		// The first back only closed the interstitial. The second back finds none and finishes the
		// activity.
		plugin.onBackPressed();
		assertTrue(plugin.isFinishing());
	}
}
