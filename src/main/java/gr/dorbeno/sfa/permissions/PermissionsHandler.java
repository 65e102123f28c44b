/*
 * Asks for write access to external storage on behalf of an SFABaseActivity and reports the
 * outcome to a PermissionListener. If access is already granted, or the device runs below Android
 * M (where there are no runtime requests), the listener is told at once. Otherwise the handler
 * registers itself with the activity, requests the permission and waits for the activity to
 * forward the result. After handling that result it unregisters and drops the listener.
 */
package gr.dorbeno.sfa.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import gr.dorbeno.sfa.screens.base.SFABaseActivity;

public class PermissionsHandler implements SFABaseActivity.PermissionResultListener {

    /**
     * The activity forwards every permission result to every registered listener, so this code is
     * how the handler picks out its own result.
     */
    private static final int PERMISSION_STORAGE = 154;

    public static PermissionsHandler newInstance(SFABaseActivity activity) {
        PermissionsHandler result = new PermissionsHandler();
        result.mActivity = activity;
        return result;
    }

    private SFABaseActivity mActivity;

    private PermissionListener mStoragePermissionListener;


    public void askForExternalStorage(PermissionListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onPermissionGranted();
            return;
        }
        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else {
            // Only one pending listener is held, so a second call made before the result arrives
            // replaces the first listener.
            mStoragePermissionListener = listener;
            mActivity.addPermissionListener(this);
            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE);
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_STORAGE) {
            // Once the result has been answered the listener is null, so later results with the
            // same code are ignored.
            if (mStoragePermissionListener != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mStoragePermissionListener.onPermissionGranted();
                } else {
                    mStoragePermissionListener.onPermissionDenied();
                }
                mActivity.removePermissionListener(this);
                mStoragePermissionListener = null;
            }
        }
    }

    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
