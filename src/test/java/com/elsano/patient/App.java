package com.elsano.patient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/** Starts the app under Robolectric and calls its plugins the way the web view's bridge does. */
public final class App {
	private App() { }

	public static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The activity's web view; CordovaActivity keeps it protected. */
	public static CordovaWebView view(MainActivity activity) {
		try {
			Field appView = CordovaActivity.class.getDeclaredField("appView");
			appView.setAccessible(true);
			return (CordovaWebView) appView.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static CordovaPlugin plugin(MainActivity activity, String service) {
		return view(activity).getPluginManager().getPlugin(service);
	}

	/** Runs one action of a service with the given arguments; the returned callback records what came back. */
	public static Callback exec(MainActivity activity, String service, String action, Object... args) throws JSONException {
		Callback callback = new Callback();
		callback.handled = plugin(activity, service).execute(action, new JSONArray(args), callback);
		return callback;
	}

	/** The JavaScript side of one call: every result the plugin sent. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<>();
		public boolean handled;

		public Callback() {
			super("callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		public PluginResult last() {
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}

		public boolean ok() {
			return last() != null && last().getStatus() == PluginResult.Status.OK.ordinal();
		}

		/** The last result's message: a JSON text for objects, the plain text for strings. */
		public String message() {
			PluginResult last = last();
			if (last == null) return null;
			return last.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? last.getStrMessage() : last.getMessage();
		}
	}
}
