// Stand-in for the vendor SDK, which cannot be had here: the barcode formats, named as in the JS calls.
package io.belvofen.sdk.barcodeleser;

public enum BarcodeFormat {
    QR_CODE, DATA_MATRIX, EAN_8, EAN_13, CODE_39, CODE_128;

    public static BarcodeFormat barcodeFormatFromString(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new EnumConstantNotPresentException(BarcodeFormat.class, name);
        }
    }
}
