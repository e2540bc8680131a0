/*
 * Plays a Cordova page against the plugin and prints every exchange: it builds MainActivity, sends
 * four exec calls, grants the camera prompt through the host so Cordova passes it on, and then
 * builds the screen Android was asked to start from that intent. The LeserView shown only ever
 * reports onCameraError, so camera readiness and one meter result plus one barcode result are fed
 * to the screen by hand before finish. The order is fixed: the prompt exists only after runLeser,
 * and the screen only after the grant.
 */
package com.talmetra.sdkoverlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import io.belvofen.sdk.BelvofenSDK;
import io.belvofen.sdk.CordovaBelvofenSDKActivity;
import io.belvofen.sdk.LeserView;
import io.belvofen.sdk.Metadata;
import io.belvofen.sdk.barcodeleser.BarcodeFormat;
import io.belvofen.sdk.barcodeleser.BarcodeLeserResult;
import io.belvofen.sdk.meterleser.DisplayType;
import io.belvofen.sdk.meterleser.MeterLeserResult;
import io.belvofen.sdk.meterleser.PhysicalMedium;
import io.belvofen.sdk.meterleser.Tariff;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Example, not a test: plays the Cordova app's part, the page's cordova.exec calls included, and prints
 * what the page's callbacks get. Run it with: mvn -B test -Dtest=BelvofenSDKExample
 */
@RunWith(RobolectricTestRunner.class)
public class BelvofenSDKExample {

	/** The page's callback for one call: it prints what it gets. */
	private static CallbackContext page(String action) {
		return new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				// getStatus returns an int, so it is compared with the enum's ordinal; any other
				// status, NO_RESULT included, prints as ERROR.
				boolean ok = result.getStatus() == PluginResult.Status.OK.ordinal();
				System.out.println(action + " callback <- " + (ok ? "OK " : "ERROR ") + result.getMessage());
			}
		};
	}

	private static void exec(BelvofenSDK plugin, String action, String args) throws JSONException {
		// execute runs while this string is built, so any callback it sends at once prints before
		// this line, which then shows execute's boolean.
		System.out.println("cordova.exec " + action + " " + args + " returns " + plugin.execute(action, new JSONArray(args), page(action)));
	}

	@Test
	public void run() throws Exception {
		MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
		exec(app.plugin, "setResultCallback", "[]");
		exec(app.plugin, "setMeterLeser", "[{\"enabled\":true}]");
		exec(app.plugin, "setBarcodeLeser", "[{\"barcodeFormats\":[\"QR_CODE\",\"EAN_13\"]}]");
		exec(app.plugin, "runLeser", "[{\"customOverlayClassName\":\"CustomOverlayActivity\"}]");

		// The camera prompt, answered "allow", as CordovaActivity passes it on.
		ShadowActivity.PermissionsRequest prompt = shadowOf(app).getLastRequestedPermission();
		// getLastRequestedPermission gives null if runLeser asked for nothing, and this line would
		// then throw.
		System.out.println("Android asks for " + Arrays.toString(prompt.requestedPermissions) + ": allow");
		// One grant result matches the single permission asked for; the host hands it on to
		// CordovaInterfaceImpl.
		app.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent intent = shadowOf(app).getNextStartedActivity();
		System.out.println("Android starts " + intent.getComponent().getClassName()
				+ " with licence file " + intent.getStringExtra(CordovaBelvofenSDKActivity.EXTRA_LICENSE_FILE));
		// Building the screen with the started intent lets its extras, such as the licence file
		// name, reach it; asSubclass throws if the class is no CordovaBelvofenSDKActivity.
		CordovaBelvofenSDKActivity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(CordovaBelvofenSDKActivity.class), intent).setup().get();

		// The stand-in SDK refuses every licence, so from here on the example does what a licensed SDK would.
		LeserView leserView = (LeserView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		screen.onCameraReady(leserView);
		screen.onLeserResult(leserView, Arrays.asList(
				new MeterLeserResult("004711", "004711.5", PhysicalMedium.ELECTRICITY, Tariff.OBIS, DisplayType.DIGITAL, "1.8.0"),
				new BarcodeLeserResult("https://example.org", BarcodeFormat.QR_CODE)),
				Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), new Metadata());
		exec(app.plugin, "finish", "[]");
	}
}
