// Stand-in for the vendor SDK, which cannot be had here: the config that turns barcode reading on.
package io.belvofen.sdk.barcodeleser;

import io.belvofen.sdk.LeserConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarcodeLeserConfig extends LeserConfig {
    private List<BarcodeFormat> barcodeFormats = new ArrayList<>();

    public static List<BarcodeFormat> getAvailableBarcodeFormats() {
        return Arrays.asList(BarcodeFormat.values());
    }

    public List<BarcodeFormat> getBarcodeFormats() { return barcodeFormats; }

    public void setBarcodeFormats(List<BarcodeFormat> barcodeFormats) { this.barcodeFormats = barcodeFormats; }
}
