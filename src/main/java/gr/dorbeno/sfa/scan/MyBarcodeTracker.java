/*
 * Forwards each update of its tracked barcode to a single listener, and drops updates when no
 * listener is set. Only onUpdate is overridden, so new-item, missing and done events are not
 * reported.
 */
package gr.dorbeno.sfa.scan;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class MyBarcodeTracker extends Tracker<Barcode> {

    private BarcodeListener mListener;

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
        if (mListener != null) {
            mListener.onBarcode(barcode);
        }
    }

    public void setOnBarcodeListener(BarcodeListener listener) {
        this.mListener = listener;
    }

    public interface BarcodeListener {
        void onBarcode(Barcode barcode);
    }

}
