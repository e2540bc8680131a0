// Stand-in for the vendor SDK, which cannot be had here: one barcode read.
package io.belvofen.sdk.barcodeleser;

import io.belvofen.sdk.LeserResult;

public class BarcodeLeserResult extends LeserResult {
    public final String value;
    public final BarcodeFormat barcodeFormat;

    public BarcodeLeserResult(String value, BarcodeFormat barcodeFormat) {
        this.value = value;
        this.barcodeFormat = barcodeFormat;
    }
}
