// Stand-in for the vendor SDK, which cannot be had here: the camera state a LeserView reports.
package io.belvofen.sdk;

public interface CameraViewListener {
    void onCameraReady(LeserView leserView);

    void onCameraError(LeserView leserView);
}
