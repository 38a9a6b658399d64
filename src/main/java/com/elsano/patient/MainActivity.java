/*
 * Starts the Cordova web app, loading its launch URL when the activity is created.
 */
package com.elsano.patient;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate reads the app config, which sets launchUrl used below.
		super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
	}
}
