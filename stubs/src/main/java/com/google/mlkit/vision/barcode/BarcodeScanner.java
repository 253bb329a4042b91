// Stand-in for ML Kit's BarcodeScanner (barcode-scanning), whose model does not run on the JVM:
// decodes the image's luminance with ZXing's QR code reader and answers with a play-services Task.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /**
     * QR codes read the same at any rotation, so the image's rotation is not applied.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed"));
        List<Barcode> barcodes = new ArrayList<>();
        for (int format : options.formats) {
            if (format != Barcode.FORMAT_QR_CODE) continue;

            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    image.luminance, image.width, image.height, 0, 0, image.width, image.height, false);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                for (Result result : new QRCodeMultiReader()
                        .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints)) {
                    barcodes.add(new Barcode(result.getText()));
                }
            } catch (NotFoundException e) {
                // No code in this frame: an empty list, as ML Kit answers
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(barcodes);
    }

    /** Releases the detector; a later process call fails. */
    public void close() {
        closed = true;
    }
}
