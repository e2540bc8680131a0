/*
 * Connects JavaScript calls to a native camera scanning activity as an Apache Cordova plugin.
 * execute dispatches each action string: runLeser saves its callback and arguments and asks for
 * camera permission, and the permission result then resolves an activity class and starts it. The
 * started activity reports back through the listener methods, which store the activity and its
 * LeserView. Meter and barcode configs held in fields are pushed onto that view on the UI thread
 * whenever it exists, so they may be set before or after the camera is ready. Scan results go as
 * JSON to the callback registered by setResultCallback, and finish clears all session state.
 */
package io.belvofen.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import io.belvofen.sdk.barcodeleser.BarcodeFormat;
import io.belvofen.sdk.barcodeleser.BarcodeLeserConfig;
import io.belvofen.sdk.barcodeleser.BarcodeLeserResult;
import io.belvofen.sdk.meterleser.MeterLeserConfig;
import io.belvofen.sdk.meterleser.MeterLeserResult;
import io.belvofen.sdk.meterleser.Tariff;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of a single scan session: the callbacks, the pending configs and
 * the view and activity once they report in.
 */
public class BelvofenSDK extends CordovaPlugin implements CordovaBelvofenSDKActivity.BelvofenSDKResultsListener {

    private final static String TAG = BelvofenSDK.class.getName();

    public static final String ACTION_RUN_LESER = "runLeser";
    public static final String ACTION_SET_BARCODE_LESER = "setBarcodeLeser";
    public static final String ACTION_SET_METER_LESER = "setMeterLeser";
    public static final String ACTION_SET_TORCH_STATE = "setTorchState";
    public static final String ACTION_SET_RESULT_CALLBACK = "setResultCallback";
    public static final String ACTION_SET_STATUS_TEXT = "setStatusText";
    public static final String ACTION_FINISH = "finish";

    public static final String PARAM_LICENSE_TEXT = "licenseFile";
    public static final String PARAM_BARCODE_FORMATS = "barcodeFormats";
    public static final String PARAM_METER_ENABLED = "enabled";
    public static final String PARAM_TORCH_STATE = "state";
    public static final String PARAM_STATUS_TEXT = "statusText";

    /**
     * Sent as the error value on the runLeser callback when the camera permission is denied.
     */
    public static final int RETURN_CODE_NO_CAMERA = -200;
    /**
     * Request code passed with the permission request; a permission result only starts the
     * activity when it carries this code.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 4711;
    private static final int JPEG_QUALITY_FACTOR = 90;

    private BarcodeLeserConfig mBarcodeLeserConfig;
    private MeterLeserConfig mMeterLeserConfig;
    /**
     * Holds the runLeser arguments between the permission request and its result, because the
     * activity is started from onRequestPermissionResult, not from execute.
     */
    private JSONArray mArgs = null;
    /**
     * The runLeser callback, kept open to receive the camera-ready status and later
     * unsupported-format errors.
     */
    private CallbackContext mCameraReadyListener;
    /**
     * Set only by setResultCallback; while it is null, scan results are dropped.
     */
    private CallbackContext mResultListener;

    /**
     * Null until onCameraReady and again after finish; every method that touches the camera checks
     * it first.
     */
    private LeserView leserView;
    private CordovaBelvofenSDKActivity belvofenActivity;

    /**
     * Stays null until setBarcodeLeserConfig runs; a non-empty list stops a later start of the
     * activity.
     */
    private JSONArray mUnsupportedBarcodeFormats;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            Log.d(TAG, "execute: " + action);
            if (ACTION_RUN_LESER.equals(action)) {
                mCameraReadyListener = callbackContext;
                mArgs = args;
                // The activity is not started here; onRequestPermissionResult continues with the
                // saved mArgs.
                cordova.requestPermission(this, PERMISSION_REQUEST_CAMERA, Manifest.permission.CAMERA);
                return true;
            } else if (ACTION_SET_RESULT_CALLBACK.equals(action)) {
                mResultListener = callbackContext;
                return true;
            } else if (ACTION_SET_METER_LESER.equals(action)) {
                return setMeterLeserConfig(args);
            } else if (ACTION_SET_BARCODE_LESER.equals(action)) {
                return setBarcodeLeserConfig(args);
            } else if (ACTION_SET_TORCH_STATE.equals(action)) {
                return setTorchState(args);
            } else if (ACTION_SET_STATUS_TEXT.equals(action)) {
                setStatusText(args);
                return true;
            } else if (ACTION_FINISH.equals(action)) {
                return finish();
            } else {
                Log.e(TAG, "  invalid action");
                callbackContext.error("Invalid action");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "  exception: ", e);
            System.err.println("Exception: " + e);
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    @Override
    public void onRequestPermissionResult(final int requestCode, final String[] permissions, final int[] grantResults) throws JSONException {
        for (int r = 0; r < grantResults.length; r++) {
            int result = grantResults[r];
            String permission = permissions[r];
            if (result == PackageManager.PERMISSION_DENIED) {
                if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    mCameraReadyListener.error(RETURN_CODE_NO_CAMERA);
                    return;
                }
            }
        }
        if (PERMISSION_REQUEST_CAMERA == requestCode) {
            try {
                startLeserActivity(mArgs);
            } catch (Exception e) {
                Log.e(TAG, "  exception: ", e);
                System.err.println("Exception: " + e);
                mCameraReadyListener.error(e.getMessage());
            }
        }
    }

    /**
     * Expects args[0] to be a JSON object; getJSONObject throws when it is missing.
     */
    private boolean startLeserActivity(JSONArray args) throws JSONException {
        Log.d(TAG, "startLeserActivity");
        JSONObject jsonArgs = args.getJSONObject(0);

        Class customActivity = CordovaBelvofenSDKActivity.class;
        // optString with a null fallback returns null only when the key is absent, so the default
        // activity is used unless a custom class name is given.
        String customClassName = jsonArgs.optString("customOverlayClassName", null);
        if (customClassName != null) {
            // The lookups run in order and each later one is tried only if the earlier one failed:
            // the host activity's package, the Cordova interface's package, this plugin's package,
            // then the name taken as fully qualified. For a name X and a host activity in package
            // p, p.X is tried first. A null package, seen as NullPointerException, moves on to the
            // next guess; if all four fail, the default activity class stays.
            try {
                // Find the custom activity class assuming the package is the same as it is for the Activity.
                customActivity = Class.forName(cordova.getActivity().getClass().getPackage().getName() + "." + customClassName);
            } catch (NullPointerException|ClassNotFoundException e) {
                try {
                    // Find the custom activity class assuming the package is the same as it is for the Plugin.
                    customActivity = Class.forName(cordova.getClass().getPackage().getName() + "."
                            + customClassName);
                } catch (NullPointerException|ClassNotFoundException ex) {
                    try {
                        // Find the custom activity class assuming the package is the same as it is for this class.
                        customActivity = Class.forName(this.getClass().getPackage().getName() + "."
                                + customClassName);
                    } catch (NullPointerException|ClassNotFoundException exception) {
                        try {
                            // Assume the custom activity package name is identical to the class name.
                            customActivity = Class.forName(customClassName);
                        } catch (ClassNotFoundException exc) {
                            Log.e(TAG, "Could not find custom activity class.");
                        }
                    }
                }
            }
        }

        // Unsupported formats recorded by an earlier setBarcodeLeserConfig call stop the start;
        // finish also clears the listeners, so runLeser gets no further callback.
        if (mUnsupportedBarcodeFormats != null && mUnsupportedBarcodeFormats.length() > 0) {
            finish();
            // exit early
            return false;
        }

        // Before the camera is ready leserView is null and this posts a task that does nothing;
        // the configs are applied again in onCameraReady.
        setLeserConfigs();

        Bundle bundle = new Bundle();
        // Falls back to a default license file name when licenseFile is absent.
        bundle.putString("BELVOFEN_SDK_LICENSE_FILE", jsonArgs.optString(PARAM_LICENSE_TEXT, "pixometerlicense.txt"));
        CordovaBelvofenSDKActivity.startActivity(cordova.getActivity(), this, customActivity, bundle, true);
        return true;
    }

    @Override
    public void onScanResults(List<LeserResult> leserResults, Bitmap capturedImage, Metadata metadata) {
        Log.d(TAG, "received activity result");
        // The metadata object is not used here.
        Log.d(TAG, "received success");

        JSONObject result = new JSONObject();
        JSONArray meterLeserResultsJson = new JSONArray();
        JSONArray barcodeLeserResultsJson = new JSONArray();
        try {
            for (LeserResult leserResult : leserResults) {
                if (leserResult instanceof MeterLeserResult) {
                    MeterLeserResult meterLeserResult = (MeterLeserResult) leserResult;
                    JSONObject jsonMeterLeserResult = new JSONObject();
                    jsonMeterLeserResult.put("cleanValue", meterLeserResult.cleanValue);
                    jsonMeterLeserResult.put("value", meterLeserResult.value);
                    jsonMeterLeserResult.put("physicalMedium", meterLeserResult.physicalMedium.toString());
                    jsonMeterLeserResult.put("tariff", meterLeserResult.tariff.toString());
                    jsonMeterLeserResult.put("displayType", meterLeserResult.display.toString());
                    // obisCode is only added when the tariff is OBIS.
                    if (meterLeserResult.tariff.equals(Tariff.OBIS)) {
                        jsonMeterLeserResult.put("obisCode", meterLeserResult.obis);
                    }
                    meterLeserResultsJson.put(jsonMeterLeserResult);
                } else if (leserResult instanceof BarcodeLeserResult) {
                    JSONObject jsonBarcodeLeserResult = new JSONObject();
                    BarcodeLeserResult barcodeLeserResult = (BarcodeLeserResult) leserResult;
                    jsonBarcodeLeserResult.put("barcodeContent", barcodeLeserResult.value);
                    jsonBarcodeLeserResult.put("barcodeFormat", barcodeLeserResult.barcodeFormat);
                    barcodeLeserResultsJson.put(jsonBarcodeLeserResult);
                }
            }
            result.put("meterResults", meterLeserResultsJson);
            result.put("barcodeResults", barcodeLeserResultsJson);
        } catch (JSONException ex) {
            Log.e(TAG, "Exception while preparing JSON result: ", ex);
        }

        // serializeBitmap may return null; org.json's put with a null value removes the key, so
        // the image field is then left out.
        if (capturedImage != null) {
            try {
                result.put("image", serializeBitmap(capturedImage));
            }catch (JSONException ex) {
                Log.e(TAG, "Exception while adding image to JSON result: ", ex);
            }
        }

        if (mResultListener != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK, result);
            // Keeping the callback lets the same JavaScript callback receive every later scan
            // result of the session.
            r.setKeepCallback(true);
            mResultListener.sendPluginResult(r);
        }

    }

    @Override
    public void onCameraReady(LeserView leserView) {
        this.leserView = leserView;
        setLeserConfigs();
        if (mCameraReadyListener != null) {
            try {
                JSONObject result = new JSONObject();
                result.put("status", "camera ready");
                PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                // Kept open so setBarcodeLeserConfig can later send unsupported-format errors on
                // the same callback.
                r.setKeepCallback(true);
                mCameraReadyListener.sendPluginResult(r);
            } catch (JSONException ex) {
                Log.e(TAG, "Could not set JSON result parameters", ex);
            }
        }
    }

    @Override
    public void onActivityStarted(CordovaBelvofenSDKActivity belvofenActivity) {
        this.belvofenActivity = belvofenActivity;
    }

    /**
     * Compresses to JPEG at JPEG_QUALITY_FACTOR, then Base64 without line breaks, so the string
     * fits as one JSON value. Returns null when compression fails or throws.
     */
    private String serializeBitmap(Bitmap capturedImage) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // compress picture with 90% quality
            boolean success = capturedImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_FACTOR, byteArrayOutputStream);
            if (success) {
                // get the real byte array of data
                byte[] image = byteArrayOutputStream.toByteArray();
                image = Base64.encode(image, Base64.NO_WRAP);
                return new String(image);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error serializing bitmap: ", ex);
        }
        return null;
    }

    /**
     * Any enabled value installs a default MeterLeserConfig and false removes it. Returns true
     * before the camera is ready as well, since the config is only stored until onCameraReady.
     */
    public boolean setMeterLeserConfig(JSONArray args) {
        try {
            boolean meterLeserEnabled = args.getJSONObject(0).getBoolean(PARAM_METER_ENABLED);
            if (meterLeserEnabled) {
                mMeterLeserConfig = new MeterLeserConfig();
            } else {
                mMeterLeserConfig = null;
            }
            // if the camera is already ready -> we can set the leser right now
            setLeserConfigs();
            return true;
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON parameter!", ex);
            return false;
        }
    }

    /**
     * Returns false when the camera is not ready yet, even though the formats are stored and
     * applied later.
     */
    public boolean setBarcodeLeserConfig(JSONArray args) {
        // Cleared first so invalid JSON leaves barcode scanning off instead of keeping the old
        // config.
        mBarcodeLeserConfig = null;
        try {
            JSONObject jsonArgs = args.getJSONObject(0);
            JSONArray barcodeFormatList;
            // isNull is also true for a missing key, so an absent or null list gives an empty
            // list, which turns barcode scanning off.
            if (jsonArgs.isNull(PARAM_BARCODE_FORMATS)) {
                barcodeFormatList = new JSONArray();
            } else {
                barcodeFormatList = jsonArgs.getJSONArray(PARAM_BARCODE_FORMATS);
            }
            List<BarcodeFormat> availableBarcodeFormats = BarcodeLeserConfig.getAvailableBarcodeFormats();
            mUnsupportedBarcodeFormats = new JSONArray();
            ArrayList<BarcodeFormat> barcodeFormats = new ArrayList<>();
            // Each string is parsed and sorted into the supported list or the unsupported list.
            // For ["A", "B"] where A is available and B is unknown, the config gets A and
            // mUnsupportedBarcodeFormats becomes ["B"]. Duplicate names are kept as given.
            for (int i = 0; i < barcodeFormatList.length(); ++i) {
                String barcodeFormatString = barcodeFormatList.getString(i);
                try {
                    BarcodeFormat barcodeFormat = BarcodeFormat.barcodeFormatFromString(barcodeFormatString);
                    if (availableBarcodeFormats.contains(barcodeFormat)) {
                        barcodeFormats.add(barcodeFormat);
                    } else {
                        mUnsupportedBarcodeFormats.put(barcodeFormatString);
                    }
                } catch (EnumConstantNotPresentException exception) {
                    Log.e(TAG, "'" + barcodeFormatString + "' is not a recognized barcode format.", exception);
                    mUnsupportedBarcodeFormats.put(barcodeFormatString);
                }
            }

            if (barcodeFormats.isEmpty()) {
                mBarcodeLeserConfig = null;
            } else {
                mBarcodeLeserConfig = new BarcodeLeserConfig();
                mBarcodeLeserConfig.setBarcodeFormats(barcodeFormats);
            }

            // Once the camera is ready, any unsupported format is sent as an ERROR on the runLeser
            // callback and then the whole session is finished. Before that, the list is only
            // stored and startLeserActivity checks it.
            if (leserView != null) {
                // if the camera is already ready -> we can set the leser right now
                setLeserConfigs();
                if (mCameraReadyListener != null) {
                    if (mUnsupportedBarcodeFormats != null && mUnsupportedBarcodeFormats.length() > 0) {
                        PluginResult r = new PluginResult(PluginResult.Status.ERROR, mUnsupportedBarcodeFormats);
                        r.setKeepCallback(true);
                        mCameraReadyListener.sendPluginResult(r);
                    }
                }
                if (mUnsupportedBarcodeFormats != null && mUnsupportedBarcodeFormats.length() > 0) {
                    Log.e(TAG, "There is an unrecognized barcode format! Going to dismiss view.");
                    finish();
                    return false;
                }
            } else {
                Log.d(TAG, "Camera is not ready yet, barcode formats will be applied when it is");
                return false;
            }
            return true;
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON parameter!", ex);
            return false;
        }
    }

    private void setLeserConfigs() {
        // The task reads the fields when it runs on the UI thread, not when it is posted, so the
        // latest configs win.
        cordova.getActivity().runOnUiThread(() -> {
            if (leserView != null) {
                // A null config or one with no formats counts as disabled; removal is requested
                // with a fresh empty config of the same class.
                if (mBarcodeLeserConfig != null && !mBarcodeLeserConfig.getBarcodeFormats().isEmpty()) {
                    leserView.addLeserConfig(mBarcodeLeserConfig);
                } else {
                    // if the BarcodeLeser was enabled, and then disabled again, remove BarcodeLeserConfig
                    BarcodeLeserConfig emptyBarcodeLeserConfig = new BarcodeLeserConfig();
                    leserView.removeLeserConfig(emptyBarcodeLeserConfig);
                    mBarcodeLeserConfig = null;
                }
                // The meter config has no format list, so only null means disabled.
                if (mMeterLeserConfig == null) {
                    // if the MeterLeser was enabled, and then disabled again, remove MeterLeserConfig
                    MeterLeserConfig emptyMeterLeserConfig = new MeterLeserConfig();
                    leserView.removeLeserConfig(emptyMeterLeserConfig);
                } else {
                    leserView.addLeserConfig(mMeterLeserConfig);
                }
            }
        });
    }

    /**
     * Works only after onCameraReady; returns false when the view is absent or the state flag is
     * missing.
     */
    public boolean setTorchState(JSONArray args) {
        try {
            if (leserView != null) {
                boolean torchOn = args.getJSONObject(0).getBoolean(PARAM_TORCH_STATE);
                leserView.setTorchOn(torchOn);
                return true;
            } else {
                Log.e(TAG, "setTorchState can only be called AFTER cameraReadyCallback was invoked!");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON parameter!", ex);
        }
        return false;
    }

    public void setStatusText(JSONArray args) {
        try {
            String statusText = args.getJSONObject(0).getString(PARAM_STATUS_TEXT);
            // Before onActivityStarted, belvofenActivity is null. That exception is not caught
            // here; it reaches execute, which reports it as an error.
            belvofenActivity.setStatusText(statusText);
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid JSON parameter!", ex);
        }
    }

    /**
     * The state is cleared even when no activity was reported as started, so a later runLeser
     * starts from empty fields.
     */
    public boolean finish() {
        cleanupVariables();
        if (belvofenActivity != null) {
            belvofenActivity.finish();
            belvofenActivity = null;
            return true;
        } else {
            Log.e(TAG, "belvofenActivity was not started correctly (yet) and thus cannot be finished.");
            return false;
        }
    }

    /**
     * Listeners are cleared so a finished session sends no more callbacks. belvofenActivity is
     * handled by finish itself.
     */
    private void cleanupVariables() {
        mUnsupportedBarcodeFormats = null;
        mBarcodeLeserConfig = null;
        mMeterLeserConfig = null;
        // With the view cleared, later config and torch calls become no-ops until the next
        // onCameraReady.
        leserView = null;
        mResultListener = null;
        mCameraReadyListener = null;
        mArgs = null;
    }

}
