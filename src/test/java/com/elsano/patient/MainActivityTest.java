/*
 * Robolectric test that starts the app through App.start and checks its WebView last loaded the
 * bundled www/index.html page. It walks the plugin manager's entries, keeping only classes under
 * com.elsano., checks each resolves to a CordovaPlugin whose simple name equals its service name
 * and counts them. It also checks www/cordova.js is in the assets.
 */
package com.elsano.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsThePageAndRegistersEveryPlugin() throws Exception {
		MainActivity activity = App.start();

		String page = shadowOf((WebView) App.view(activity).getView()).getLastLoadedUrl();
		System.out.println("loaded: " + page);
		assertEquals("file:///android_asset/www/index.html", page);

		int services = 0;
		for (PluginEntry entry : App.view(activity).getPluginManager().getPluginEntries()) {
			// Entries from other packages are skipped, so the expected 13 counts only the app's
			// own plugins.
			if (!entry.pluginClass.startsWith("com.elsano.")) continue;
			// BLHB's algorithm is behind the smct_ecg licence check, so the classes are resolved, not made.
			Class<?> type = Class.forName(entry.pluginClass);
			assertTrue(CordovaPlugin.class.isAssignableFrom(type));
			System.out.println("service " + entry.service + " -> " + type.getName());
			// A plugin registered under any alias other than its class's simple name fails here.
			assertEquals(entry.service, type.getSimpleName());
			assertEquals(entry.pluginClass, type.getName());
			services++;
		}
		assertEquals(13, services);
		assertNotNull(activity.getAssets().open("www/cordova.js"));
	}
}
