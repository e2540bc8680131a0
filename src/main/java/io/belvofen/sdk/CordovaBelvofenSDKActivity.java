/*
 * Hosts a camera scanning screen. The static startActivity stores a results listener and an
 * animation flag, then launches the given activity class with the caller's settings as extras.
 * onCreate reads a license text from the asset named by an extra, then stacks a LeserView, a
 * hidden status bar and an optional subclass overlay in that order. Video runs while the screen is
 * resumed or top-resumed. Results and camera-ready events go to the static listener, which also
 * receives the activity on every onStart, so startActivity must run before the screen starts.
 */
package io.belvofen.sdk;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CordovaBelvofenSDKActivity extends Activity implements LeserViewListener, CameraViewListener {
    private static final String TAG = CordovaBelvofenSDKActivity.class.getCanonicalName();

    /**
     * Intent extra holding the asset file name of the license that is passed to LeserView.
     */
    public static final String EXTRA_LICENSE_FILE = "BELVOFEN_SDK_LICENSE_FILE";

    /**
     * Static so it carries over from startActivity to the new instance; each call replaces it for
     * every running instance too.
     */
    private static BelvofenSDKResultsListener mListener;
    private static boolean mAnimate;

    private LeserView leserView;
    private LinearLayout statusLayout;
    private TextView statusView;

    protected LeserView getLeserView() { return leserView; }

    // You can override onCreateOverlayView() to add your own overlay with custom UI.
    private View mOverlay = null;

  // Hand this activity to the listener once it is started
  @Override
  protected void onStart() {
    super.onStart();
    // When the system recreates this activity in a new process, startActivity() has set no
    // listener and nothing waits for this screen, so it closes.
    if (mListener == null) {
      finish();
      return;
    }
    // onStart runs each time the screen becomes visible again, so the listener can receive the
    // same activity more than once.
    mListener.onActivityStarted(this);
  }

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup content = findViewById(android.R.id.content);

        String licenseFileName = getIntent().getStringExtra(EXTRA_LICENSE_FILE);
        // If reading fails at any step, the error is logged, this keeps its initial value, and the
        // view is still created.
        String licenseContent = "";
        try {
            InputStream is = getResources().getAssets().open(licenseFileName);
            List<String> lines = new LinkedList<>();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            for (String line = br.readLine(); line != null; line = br.readLine()) {
                lines.add(line);
            }

            br.close();
            is.close();

            // readLine drops line terminators, so "a\r\nb\n" is joined as "a\nb", with no trailing
            // newline.
            licenseContent = TextUtils.join("\n", lines);
        } catch (Throwable t) {
            Log.e(TAG, "Could not read license file", t);
        }

        leserView = new LeserView(this, licenseContent);
        content.addView(leserView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        leserView.setLeserViewListener(this);
        leserView.setCameraViewListener(this);

        // Added after the camera view so it draws above it; an alpha of 153 out of 255 makes the
        // white about 60% opaque.
        statusLayout = new LinearLayout(this, null);
        statusLayout.setBackgroundColor(Color.argb(153, 255, 255, 255));
        statusView = new TextView(this, null);
        statusView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusLayout.addView(statusView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(statusLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stays hidden until setStatusText receives non-empty text.
        statusLayout.setVisibility(View.GONE);

        // mOverlay is null on a fresh instance, so each instance asks the subclass once.
        if (mOverlay == null) {
            mOverlay = onCreateOverlayView();
        }

        if (mOverlay != null) {
            Log.d(TAG, "adding overlay");
            content.addView(mOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        leserView.startVideo();
    }

    @Override
    protected void onPause() {
        // Video is stopped before super.onPause so the camera is released while the activity is
        // still pausing.
        leserView.stopVideo();
        super.onPause();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        // In multi-window mode only the top resumed activity keeps the camera, so video follows
        // that state as well as onResume and onPause.
        if (isTopResumed) {
            leserView.startVideo();
        } else {
            leserView.stopVideo();
        }

        super.onTopResumedActivityChanged(isTopResumed);
    }

    public static void startActivity(Context context, BelvofenSDKResultsListener listener, Class activityClass, Bundle settings, boolean animate) {
        if (listener == null) {
            throw new RuntimeException("listener cannot be null");
        }

        mListener = listener;
        mAnimate = animate;

        Intent intent = new Intent(context, activityClass);
        // The settings bundle must carry EXTRA_LICENSE_FILE for onCreate to find the license.
        intent.putExtras(settings);
        Bundle bundle = new Bundle();
        // The options bundle stays empty unless animation is requested, which slides the screen in
        // from the left.
        if (mAnimate)
            bundle.putAll(ActivityOptions.makeCustomAnimation(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right).toBundle());
        context.startActivity(intent, bundle);
    }

    @Override
    public void onLayoutChanged(LeserView leserView, boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public void onLeserResult(LeserView leserView, List<LeserResult> list, Bitmap maxBitmap, Metadata metadata) {
        Log.d(TAG, "onLeserResult: " + list.size() + " results");
        // The listener gets a new ArrayList rather than the list passed in by the view.
        mListener.onScanResults(new ArrayList<>(list), maxBitmap, metadata);
    }

    @Override
    public void onCameraReady(LeserView leserView) {
        mListener.onCameraReady(leserView);
    }

    @Override
    public void onCameraError(LeserView leserView) {
    }

    public void setStatusText(String text) {
        // Safe to call from any thread, because all view changes are posted to the UI thread; null
        // or empty text hides the bar.
        if (text == null || text.isEmpty()) {
            runOnUiThread(() -> {
                statusLayout.setVisibility(View.GONE);
            });
        } else {
            runOnUiThread(() -> {
                statusView.setText(text);
                statusLayout.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Returning null adds no overlay; subclasses override this to supply one.
     */
    public View onCreateOverlayView() { return null; }

    /**
     * Receiver of the screen's lifecycle and scan events; startActivity rejects a null one.
     */
    public interface BelvofenSDKResultsListener {
        void onActivityStarted(CordovaBelvofenSDKActivity activity);

        void onScanResults(List<LeserResult> results, Bitmap maxBitmap, Metadata metadata);

        void onCameraReady(LeserView leserView);
    }
}
