/*
 * Tests the plugin end to end under Robolectric: each test gets a fresh MainActivity host, sends
 * JSON arguments through execute as the page would, answers the camera prompt through the host so
 * Cordova delivers it, and builds the screen from the intent Android was asked to start. Page
 * records what each callback receives; runPage, the callback of runLeser, gets camera-ready, error
 * and late messages. The LeserView shown never reports ready or results, so readyScreen calls
 * onCameraReady itself and tests inject results through onLeserResult. Many tests check order:
 * calls made before the camera is ready return false or are only stored.
 */
package io.belvofen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talmetra.sdkoverlay.CustomOverlayActivity;
import com.talmetra.sdkoverlay.MainActivity;

import io.belvofen.sdk.barcodeleser.BarcodeFormat;
import io.belvofen.sdk.barcodeleser.BarcodeLeserConfig;
import io.belvofen.sdk.barcodeleser.BarcodeLeserResult;
import io.belvofen.sdk.meterleser.DisplayType;
import io.belvofen.sdk.meterleser.MeterLeserConfig;
import io.belvofen.sdk.meterleser.MeterLeserResult;
import io.belvofen.sdk.meterleser.PhysicalMedium;
import io.belvofen.sdk.meterleser.Tariff;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The jobs of the plugin, from the page's cordova.exec calls through the real Cordova interface. */
@RunWith(RobolectricTestRunner.class)
public class BelvofenSDKTest {

    /** Records what the page's JavaScript callback would receive. */
    static class Page extends CallbackContext {
        /**
         * Every result in arrival order; last() throws IndexOutOfBoundsException when none has
         * arrived.
         */
        final List<PluginResult> results = new ArrayList<>();

        Page() {
            // A null webView is fine because sendPluginResult is overridden and never passes
            // results on.
            super("BelvofenSDK1", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        PluginResult last() {
            return results.get(results.size() - 1);
        }
    }

    private MainActivity host;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty runPage.
     */
    private final Page runPage = new Page();
    /**
     * Kept so a test can drive the screen's lifecycle, as the pause and resume test does.
     */
    private ActivityController<? extends Activity> screenController;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean exec(String action, String json, Page page) throws JSONException {
        return host.plugin.execute(action, new JSONArray(json), page);
    }

    /** runLeser, the camera prompt answered, and the screen Android was asked for started; null when none was. */
    private CordovaBelvofenSDKActivity runLeser(String json, int answer) throws Exception {
        exec("runLeser", json, runPage);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // One answer for the one permission asked for; the host hands it on to Cordova, which lets
        // the plugin go on.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
        // Pops the latest start request; when the camera was denied or nothing was started, it
        // carries no component.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // the latest start is the screen, else only the permission prompt
        if (intent.getComponent() == null) {
            return null;
        }
        // Cast to CordovaBelvofenSDKActivity below, which throws if the started class is another
        // Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, so the camera is already started when this returns.
        screenController = Robolectric.buildActivity(screen, intent).setup();
        return (CordovaBelvofenSDKActivity) screenController.get();
    }

    /** A screen whose camera is ready, as a licensed SDK reports it. */
    private CordovaBelvofenSDKActivity readyScreen() throws Exception {
        // No overlay name and no licence file: the plugin's defaults apply.
        CordovaBelvofenSDKActivity screen = runLeser("[{}]", PackageManager.PERMISSION_GRANTED);
        // Called by hand because this LeserView's startVideo only reports onCameraError.
        screen.onCameraReady(screen.getLeserView());
        return screen;
    }

    private static boolean hasConfig(LeserView view, Class<?> type) {
        // isInstance also matches subclasses; addLeserConfig keeps one config per class.
        return view.getLeserConfigs().stream().anyMatch(type::isInstance);
    }

    @Test
    public void runLeserStartsTheNamedOverlayWithTheLicenceText() throws Exception {
        CordovaBelvofenSDKActivity screen = runLeser("[{\"licenseFile\":\"testlicense.txt\",\"customOverlayClassName\":\"CustomOverlayActivity\"}]",
                PackageManager.PERMISSION_GRANTED);
        // The short name given is expected to resolve to the class in the app's package.
        assertTrue(screen instanceof CustomOverlayActivity);
        // the CRLF lines of the asset are joined with "\n"
        assertEquals("test licence line 1\ntest licence line 2", screen.getLeserView().getLicense());
        // the stand-in refuses the licence: nothing reaches the page until the camera is ready
        assertTrue(runPage.results.isEmpty());
    }

    @Test
    public void unknownOverlayAndMissingLicenceFallBackToTheDefaults() throws Exception {
        CordovaBelvofenSDKActivity screen = runLeser("[{\"customOverlayClassName\":\"NoSuchOverlay\"}]", PackageManager.PERMISSION_GRANTED);
        assertEquals(CordovaBelvofenSDKActivity.class, screen.getClass());
        // With no licenseFile argument the intent is expected to carry this default name, and the
        // view gets empty licence text.
        assertEquals("pixometerlicense.txt", screen.getIntent().getStringExtra(CordovaBelvofenSDKActivity.EXTRA_LICENSE_FILE));
        assertEquals("", screen.getLeserView().getLicense());
    }

    @Test
    public void deniedCameraSendsMinus200AndStartsNoScreen() throws Exception {
        // A denial starts no screen and sends the error to runPage, the callback of runLeser.
        assertNull(runLeser("[{}]", PackageManager.PERMISSION_DENIED));
        assertEquals(PluginResult.Status.ERROR.ordinal(), runPage.last().getStatus());
        assertEquals("-200", runPage.last().getMessage());
    }

    @Test
    public void screenRecreatedInANewProcessClosesItself() throws Exception {
        Intent intent = runLeser("[{}]", PackageManager.PERMISSION_GRANTED).getIntent();
        // a new process has no static listener: the system recreates the screen from its intent alone
        Field listener = CordovaBelvofenSDKActivity.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Field.set with a null target works only for a static field; clearing it mimics a fresh
        // process.
        listener.set(null, null);
        // Checked right after setup: the screen must finish itself during creation.
        assertTrue(Robolectric.buildActivity(CordovaBelvofenSDKActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void cameraReadyAppliesStoredConfigsAndReportsReady() throws Exception {
        assertTrue(exec("setMeterLeser", "[{\"enabled\":true}]", new Page()));
        // before the camera is ready the formats are kept, and the call says false
        assertFalse(exec("setBarcodeLeser", "[{\"barcodeFormats\":[\"QR_CODE\"]}]", new Page()));
        CordovaBelvofenSDKActivity screen = readyScreen();
        LeserView view = screen.getLeserView();
        assertTrue(hasConfig(view, MeterLeserConfig.class));
        assertTrue(hasConfig(view, BarcodeLeserConfig.class));
        // Camera-ready goes to runPage with keepCallback, so later errors can still reach that
        // callback.
        assertEquals("{\"status\":\"camera ready\"}", runPage.last().getMessage());
        assertTrue(runPage.last().getKeepCallback());
    }

    @Test
    public void meterLeserIsAddedAndRemovedOnceTheCameraIsReady() throws Exception {
        LeserView view = readyScreen().getLeserView();
        // readyScreen sends no setMeterLeser, so no meter config exists yet.
        assertFalse(hasConfig(view, MeterLeserConfig.class));
        assertTrue(exec("setMeterLeser", "[{\"enabled\":true}]", new Page()));
        assertTrue(hasConfig(view, MeterLeserConfig.class));
        assertTrue(exec("setMeterLeser", "[{\"enabled\":false}]", new Page()));
        assertFalse(hasConfig(view, MeterLeserConfig.class));
        // A call without "enabled" is refused.
        assertFalse(exec("setMeterLeser", "[{}]", new Page()));
    }

    @Test
    public void barcodeFormatsAreSetAndAnEmptyListRemovesThem() throws Exception {
        LeserView view = readyScreen().getLeserView();
        assertTrue(exec("setBarcodeLeser", "[{\"barcodeFormats\":[\"EAN_13\",\"CODE_128\"]}]", new Page()));
        // get(0) holds because meter reading is never enabled in this test, so the barcode config
        // is the only one.
        BarcodeLeserConfig config = (BarcodeLeserConfig) view.getLeserConfigs().get(0);
        assertEquals(Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.CODE_128), config.getBarcodeFormats());
        // An empty format list removes the config rather than keeping one with no formats.
        assertTrue(exec("setBarcodeLeser", "[{\"barcodeFormats\":[]}]", new Page()));
        assertFalse(hasConfig(view, BarcodeLeserConfig.class));
    }

    @Test
    public void unknownBarcodeFormatsAfterCameraReadyAreReportedAndEndTheSession() throws Exception {
        CordovaBelvofenSDKActivity screen = readyScreen();
        // QR_CODE is known and NO_SUCH is not; the error, naming only the unknown formats as a
        // JSON array, goes to runPage, not to this call's Page.
        assertFalse(exec("setBarcodeLeser", "[{\"barcodeFormats\":[\"QR_CODE\",\"NO_SUCH\"]}]", new Page()));
        assertEquals(PluginResult.Status.ERROR.ordinal(), runPage.last().getStatus());
        assertEquals("[\"NO_SUCH\"]", runPage.last().getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unknownBarcodeFormatsBeforeCameraReadyStopTheNextRunLeser() throws Exception {
        assertFalse(exec("setBarcodeLeser", "[{\"barcodeFormats\":[\"NO_SUCH\"]}]", new Page()));
        // The prompt is still asked for, since the helper asserts it, but no screen is started.
        assertNull(runLeser("[{}]", PackageManager.PERMISSION_GRANTED));
        // The stored bad formats stop the run silently: runPage receives nothing.
        assertTrue(runPage.results.isEmpty());
    }

    @Test
    public void scanResultsReachTheResultCallback() throws Exception {
        Page resultPage = new Page();
        // Registered before the screen exists, so results reach it later.
        assertTrue(exec("setResultCallback", "[]", resultPage));
        CordovaBelvofenSDKActivity screen = readyScreen();
        List<LeserResult> results = Arrays.asList(
                new MeterLeserResult("12345", "12345.6", PhysicalMedium.ELECTRICITY, Tariff.OBIS, DisplayType.DIGITAL, "1.8.0"),
                new MeterLeserResult("678", "678", PhysicalMedium.GAS, Tariff.SINGLE, DisplayType.ANALOG, "2.8.0"),
                new BarcodeLeserResult("4006381333931", BarcodeFormat.EAN_13));
        screen.onLeserResult(screen.getLeserView(), results, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Metadata());

        // keepCallback lets the same callback receive further scans.
        assertTrue(resultPage.last().getKeepCallback());
        JSONObject json = new JSONObject(resultPage.last().getMessage());
        JSONArray meters = json.getJSONArray("meterResults");
        // Comparing whole strings also fixes the key order of each meter object.
        assertEquals("{\"cleanValue\":\"12345\",\"value\":\"12345.6\",\"physicalMedium\":\"ELECTRICITY\",\"tariff\":\"OBIS\","
                + "\"displayType\":\"DIGITAL\",\"obisCode\":\"1.8.0\"}", meters.getJSONObject(0).toString());
        // The second meter has Tariff.SINGLE, so its obis value "2.8.0" is left out; only OBIS
        // readings carry obisCode.
        assertFalse(meters.getJSONObject(1).has("obisCode"));
        assertEquals("{\"barcodeContent\":\"4006381333931\",\"barcodeFormat\":\"EAN_13\"}",
                json.getJSONArray("barcodeResults").getJSONObject(0).toString());
        // The image travels as Base64 without line breaks; FF D8 is the JPEG start-of-image
        // marker, so the bitmap was compressed as JPEG.
        byte[] jpeg = Base64.decode(json.getString("image"), Base64.NO_WRAP);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    @Test
    public void torchFollowsTheCallOnlyOnceTheCameraIsReady() throws Exception {
        // Without a screen there is no view to switch, so the call is refused.
        assertFalse(exec("setTorchState", "[{\"state\":true}]", new Page()));
        LeserView view = readyScreen().getLeserView();
        assertTrue(exec("setTorchState", "[{\"state\":true}]", new Page()));
        assertTrue(view.isTorchOn());
    }

    @Test
    public void statusTextShowsTheBarAndEmptyTextHidesIt() throws Exception {
        Page beforeScreen = new Page();
        // Before a screen exists the call fails and the error goes to that call's own Page.
        assertFalse(exec("setStatusText", "[{\"statusText\":\"early\"}]", beforeScreen));
        assertEquals(PluginResult.Status.ERROR.ordinal(), beforeScreen.last().getStatus());

        CordovaBelvofenSDKActivity screen = readyScreen();
        // The status bar is the second child of the content view, after the LeserView at index 0.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(1);
        assertTrue(exec("setStatusText", "[{\"statusText\":\"Hold still\"}]", new Page()));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Hold still", ((TextView) bar.getChildAt(0)).getText().toString());
        // Empty text hides the bar rather than showing an empty one.
        assertTrue(exec("setStatusText", "[{\"statusText\":\"\"}]", new Page()));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void finishClosesTheScreenAndClearsTheCallbacks() throws Exception {
        // finish is refused when no screen is open.
        assertFalse(exec("finish", "[]", new Page()));
        Page resultPage = new Page();
        exec("setResultCallback", "[]", resultPage);
        CordovaBelvofenSDKActivity screen = readyScreen();
        assertTrue(exec("finish", "[]", new Page()));
        assertTrue(screen.isFinishing());
        // After finish both callbacks are cleared, so these late events reach nobody.
        screen.onLeserResult(screen.getLeserView(), new ArrayList<>(), null, new Metadata());
        screen.onCameraReady(screen.getLeserView());
        assertTrue(resultPage.results.isEmpty());
        // runPage holds only the camera-ready message sent by readyScreen.
        assertEquals(1, runPage.results.size());
    }

    @Test
    public void anyOtherActionIsInvalid() throws Exception {
        Page page = new Page();
        assertFalse(exec("scanEverything", "[]", page));
        // The message is a JSON string, hence the quotes inside it.
        assertEquals("\"Invalid action\"", page.last().getMessage());
    }

    @Test
    public void customOverlayTorchFlipsItsLabelAndCancelCloses() throws Exception {
        CordovaBelvofenSDKActivity screen = runLeser("[{\"customOverlayClassName\":\"CustomOverlayActivity\"}]", PackageManager.PERMISSION_GRANTED);
        // The button ids are looked up by name at run time from the app's resources.
        Button torch = screen.findViewById(screen.getResources().getIdentifier("pixometersdk_customoverlay_btnTorch", "id", screen.getPackageName()));
        assertEquals("Torch on", torch.getText().toString());
        torch.performClick();
        assertTrue(screen.getLeserView().isTorchOn());
        assertEquals("Torch off", torch.getText().toString());
        torch.performClick();
        assertFalse(screen.getLeserView().isTorchOn());
        assertEquals("Torch on", torch.getText().toString());
        // Cancel ends the session by finishing the screen.
        screen.findViewById(screen.getResources().getIdentifier("pixometersdk_customoverlay_btnCancel", "id", screen.getPackageName())).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraFollowsResumePauseAndTopResumed() throws Exception {
        CordovaBelvofenSDKActivity screen = runLeser("[{}]", PackageManager.PERMISSION_GRANTED);
        LeserView view = screen.getLeserView();
        // setup has resumed the screen, so the video runs.
        assertTrue(view.isVideoRunning());
        screenController.pause();
        assertFalse(view.isVideoRunning());
        screenController.resume();
        assertTrue(view.isVideoRunning());
        // Losing top-resumed state stops the camera even though the screen stays resumed, and
        // regaining it starts the camera again.
        screen.onTopResumedActivityChanged(false);
        assertFalse(view.isVideoRunning());
        screen.onTopResumedActivityChanged(true);
        assertTrue(view.isVideoRunning());
    }
}
