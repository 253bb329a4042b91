// Stand-in for ML Kit's Barcode (barcode-scanning), whose model does not run on the JVM:
// one decoded code, as BarcodeScanner (decoding with ZXing) hands it to the app.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
