// Stand-in for the vendor SDK, which cannot be had here: what a LeserView reports to its screen.
package io.belvofen.sdk;

import android.graphics.Bitmap;

import java.util.List;

public interface LeserViewListener {
    void onLeserResult(LeserView leserView, List<LeserResult> results, Bitmap maxBitmap, Metadata metadata);

    void onLayoutChanged(LeserView leserView, boolean changed, int left, int top, int right, int bottom);
}
