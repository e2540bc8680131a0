// Stand-in for the vendor SDK, which cannot be had here: a plain camera device view. It cannot validate a
// licence, so it refuses every one: startVideo reports onCameraError and it never reports ready or results.
package io.belvofen.sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LeserView extends View {
    private static final String TAG = LeserView.class.getSimpleName();

    private final String license;
    private final List<LeserConfig> leserConfigs = new ArrayList<>();
    private CameraViewListener cameraViewListener;
    private boolean torchOn;
    private boolean videoRunning;

    public LeserView(Context context, String license) {
        super(context);
        this.license = license;
    }

    /** Kept by no field: with every licence refused, this view reports no results to a listener. */
    public void setLeserViewListener(LeserViewListener listener) { }

    public void setCameraViewListener(CameraViewListener listener) { cameraViewListener = listener; }

    public void startVideo() {
        videoRunning = true;
        Log.w(TAG, "licence refused: this stand-in validates no licence, the camera stays not ready");
        if (cameraViewListener != null) {
            cameraViewListener.onCameraError(this);
        }
    }

    public void stopVideo() { videoRunning = false; }

    public void setTorchOn(boolean on) { torchOn = on; }

    /** One config of each type: a new one replaces the one of its type. */
    public void addLeserConfig(LeserConfig config) {
        removeLeserConfig(config);
        leserConfigs.add(config);
    }

    /** Removes the config of the given config's type. */
    public void removeLeserConfig(LeserConfig config) {
        leserConfigs.removeIf(c -> c.getClass() == config.getClass());
    }

    public String getLicense() { return license; }

    public List<LeserConfig> getLeserConfigs() { return leserConfigs; }

    public boolean isTorchOn() { return torchOn; }

    public boolean isVideoRunning() { return videoRunning; }
}
