/*
 * Opens the back camera, watches the preview for barcodes and returns the first one with a
 * non-blank raw value to the calling screen with RESULT_OK. onCreate builds the detector and
 * camera source in setup(), then starts the camera once the preview surface exists. If camera
 * permission is missing, it requests it and either retries the start or shows a toast and closes.
 * Detections pass from the BarcodeDetector through a MultiProcessor to trackers made by
 * BarcodeTrackerFactory, whose updates reach gotBarcode. The camera stops when the surface is
 * destroyed and is released in onDestroy.
 */
package gr.dorbeno.sfa.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.scan.BarcodeTrackerFactory;
import gr.dorbeno.sfa.scan.MyBarcodeTracker;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.io.IOException;

public class ScanActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's camera
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 713;

    /**
     * Reassigned by the factory callback each time the MultiProcessor creates a tracker, so it
     * holds the most recent one.
     */
    private MyBarcodeTracker mBarcodeTracker;
    private CameraSource mCameraSource;

    // Preview camera size
    private int mPreviewSizeWidth = 1024;
    /**
     * Only a requested size; CameraSource picks the closest size the camera supports, for example
     * 1024x768 when that is available.
     */
    private int mPreviewSizeHeight = 768;

    // Main preview surface
    private SurfaceView mCameraSurface;
    private SurfaceHolder mCameraSurfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }


        // setup must run before the surface callback is added, because surfaceCreated calls
        // startCamera, which uses mCameraSource.
        setup();

        mCameraSurface = findViewById(R.id.scan_camera_surface);
        mCameraSurfaceHolder = mCameraSurface.getHolder();
        mCameraSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The camera can start only once the surface exists, because CameraSource.start
                // draws the preview into this holder.
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping keeps the camera source, so it can start again if the surface is
                // recreated; releasing it is left to onDestroy.
                mCameraSource.stop();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera source together with its detector.
        mCameraSource.release();
    }

    private void setup() {
        BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .build();

        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory();
        // The MultiProcessor creates one tracker per barcode it tracks, and each new tracker gets
        // gotBarcode as its listener before it receives updates.
        barcodeFactory.setOnBarcodeTrackerReadyListener(tracker -> {
            this.mBarcodeTracker = tracker;
            this.mBarcodeTracker.setOnBarcodeListener(this::gotBarcode);
        });


        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build()
        );

        // Creates the back camera source with autofocus and the requested preview size.
        mCameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(mPreviewSizeWidth, mPreviewSizeHeight)
                .setAutoFocusEnabled(true)
                .build();
    }

    private void startCamera() {
        // Without camera permission, the system dialog is shown, and the start is retried from
        // onRequestPermissionsResult once access is granted.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            try {
                mCameraSource.start(mCameraSurface.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // An empty grantResults array counts as a denial, so the screen closes without setting
            // a result and the caller receives RESULT_CANCELED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                SFA.showToast(R.string.permissions, Toast.LENGTH_LONG);
                finish();
            }
        }
    }

    private void gotBarcode(Barcode barcode) {
        // Null barcodes and blank raw values are ignored, so scanning continues until a readable
        // code is found.
        if (barcode != null && !StringExtKt.isNullOrBlank(barcode.rawValue)) {
            LogCat.log(() -> "barcode " + barcode.rawValue);
            sendActivityResult(barcode);
        }
    }


    private void sendActivityResult(Barcode barcode) {
        Intent intent = new Intent();
        // Callers read the scanned text from the "barcode" extra.
        intent.putExtra("barcode", barcode.rawValue);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the scan without a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
