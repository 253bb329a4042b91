// Stand-in for ML Kit's BarcodeScanning entry point (barcode-scanning), whose model does not run on the JVM:
// hands out a BarcodeScanner that decodes with ZXing.
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
