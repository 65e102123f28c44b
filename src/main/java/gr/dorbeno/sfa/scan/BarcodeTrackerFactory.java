/*
 * Creates a new MyBarcodeTracker for each barcode the MultiProcessor starts tracking. It passes
 * the tracker to the optional ready listener before returning it, so the owner can attach its
 * barcode callback before any updates arrive.
 */
package gr.dorbeno.sfa.scan;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private BarcodeTrackerReadyListener mListener;

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        MyBarcodeTracker tracker = new MyBarcodeTracker();
        // With no ready listener set, the tracker gets no barcode listener and its updates are
        // dropped.
        if (mListener != null) {
            mListener.onBarcodeTrackerReady(tracker);
        }
        return tracker;
    }

    public void setOnBarcodeTrackerReadyListener(BarcodeTrackerReadyListener listener) {
        this.mListener = listener;
    }

    public interface BarcodeTrackerReadyListener {
        void onBarcodeTrackerReady(MyBarcodeTracker tracker);
    }
}
