package com.talmetra.sdkoverlay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.belvofen.sdk.BelvofenSDK;

import org.apache.cordova.CordovaInterfaceImpl;
import org.json.JSONException;

/**
 * The app's main activity in the tests and the example: it hosts Cordova and loads the plugin as
 * CordovaActivity and its PluginManager do, and hands permission answers on to Cordova.
 */
public class MainActivity extends AppCompatActivity {

	public CordovaInterfaceImpl cordovaInterface;
	public BelvofenSDK plugin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		cordovaInterface = new CordovaInterfaceImpl(this);
		plugin = new BelvofenSDK();
		plugin.privateInitialize("BelvofenSDK", cordovaInterface, null, null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
