package com.renvirex.mobile.unityadplugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part, for trying the plug-in (not a test): Android (Robolectric) launches the activity, then
 * this calls it through _instance as a Unity script does, for each framework in -Dframeworks, given
 * as "id:param,param id:param ...". The README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample
{
	@Test
	public void run()
	{
		Robolectric.buildActivity(UnityAdPluginActivity.class).setup();
		UnityAdPluginActivity plugin = UnityAdPluginActivity._instance;
		plugin.registerCallback("AdManager", "OnAdFrameworkInit");
		for (String framework : System.getProperty("frameworks", "").trim().split("\\s+"))
		{
			if (framework.isEmpty())
				continue;
			String[] idAndParams = framework.split(":", 2);
			int id = Integer.parseInt(idAndParams[0]);
			plugin.initAdFramework(id, (idAndParams.length < 2) ? new String[0] : idAndParams[1].split(",", -1));
			plugin.showAd(id);
		}
	}
}
