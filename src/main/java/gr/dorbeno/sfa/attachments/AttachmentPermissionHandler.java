/*
 * Gates the three attachment sources behind the write-external-storage permission and carries each
 * permission answer back to the matching action in AttachmentsHandler. requestPermissionToSaveToDB
 * takes a source code (0 camera, 1 gallery, 2 file). It either starts the action at once when the
 * permission is held, or asks for it with a request code specific to that source. The activity
 * must pass the system's answer to onRequestPermissionsResult. That method maps those request
 * codes, plus the camera request code 100 used by AttachmentsHandler.takePhoto, to the same
 * actions or to a localized toast.
 */
package gr.dorbeno.sfa.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.modules.translations.Localization;

public class AttachmentPermissionHandler {
    /**
     * Source codes; they equal the constants AttachmentsHandler passes in from its source dialog.
     */
    private static final int CAMERA_PHOTO = 0;
    private static final int GALLERY_PHOTO = 1;
    private static final int SELECT_FILE = 2;

    /**
     * Must equal CAMERA_PHOTO_REQUEST in AttachmentsHandler, because the camera permission is
     * requested there but its answer is handled here.
     */
    private static final int CAMERA_PHOTO_REQUEST = 100;
    /**
     * Each source has its own storage request code, so the answer tells which action to resume:
     * 102 camera, 103 gallery, 104 file.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_CAMERA = 102;
    private static final int EXTERNAL_STORAGE_REQUEST_GALLERY = 103;
    private static final int EXTERNAL_STORAGE_REQUEST_FILE = 104;

    private Activity mActivity;
    private final AttachmentsHandler mAttachmentsHandler;

    public AttachmentPermissionHandler(Activity activity, AttachmentsHandler attachmentsHandler) {
        this.mActivity = activity;
        this.mAttachmentsHandler = attachmentsHandler;
    }

    /**
     * When the permission is missing below API 23, nothing is requested and nothing starts; an
     * unknown requestCode is ignored in both branches.
     */
    void requestPermissionToSaveToDB(int requestCode) {
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Activity.requestPermissions exists from API 23. The answer arrives later through
            // onRequestPermissionsResult, not as a return value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                switch (requestCode) {
                    case CAMERA_PHOTO:
                        mActivity.requestPermissions(new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                EXTERNAL_STORAGE_REQUEST_CAMERA);
                        break;
                    case GALLERY_PHOTO:
                        mActivity.requestPermissions(new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                EXTERNAL_STORAGE_REQUEST_GALLERY);
                        break;
                    case SELECT_FILE:
                        mActivity.requestPermissions(new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                                EXTERNAL_STORAGE_REQUEST_FILE);
                        break;
                }
            }
        } else {
            // Storage access is already held here. The camera case still goes through takePhoto,
            // which makes its own camera permission check.
            switch (requestCode) {
                case CAMERA_PHOTO:
                    mAttachmentsHandler.takePhoto();
                    break;
                case GALLERY_PHOTO:
                    mAttachmentsHandler.openGallery();
                    break;
                case SELECT_FILE:
                    mAttachmentsHandler.showFileChooser();
                    break;
            }
        }
    }

    /**
     * grantResults holds one entry per requested permission. Every request routed here asks for
     * exactly one permission, so only index 0 is read.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case CAMERA_PHOTO_REQUEST:
                // grantResults is read at index 0; an empty array, as after a cancelled request,
                // has already returned above.
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mAttachmentsHandler.takePhoto();
                } else {
                    // A denied camera permission only shows a message; the photo flow does not
                    // restart until the user picks the source again.
                    SFA.showToast(Localization.INSTANCE.translate("Η εφαρμογή χρειάζεται πρόσβαση στην κάμερα για λήψη φωτογραφίας"), Toast.LENGTH_SHORT);
                }
                break;
            case EXTERNAL_STORAGE_REQUEST_CAMERA:
                // When storage access is granted for the camera source, takePhoto may in turn ask
                // for the camera permission, and that answer comes back through the 100 case.
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mAttachmentsHandler.takePhoto();
                } else {
                    SFA.showToast(Localization.INSTANCE.translate("Η εφαρμογή χρειάζεται πρόσβαση στον χώρο αποθήκευσης"), Toast.LENGTH_SHORT);
                }
                break;
            case EXTERNAL_STORAGE_REQUEST_GALLERY:
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mAttachmentsHandler.openGallery();
                } else {
                    SFA.showToast(Localization.INSTANCE.translate("Η εφαρμογή χρειάζεται πρόσβαση στον χώρο αποθήκευσης"), Toast.LENGTH_SHORT);
                }
                break;
            case EXTERNAL_STORAGE_REQUEST_FILE:
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    mAttachmentsHandler.showFileChooser();
                } else {
                    SFA.showToast(Localization.INSTANCE.translate("Η εφαρμογή χρειάζεται πρόσβαση στον χώρο αποθήκευσης"), Toast.LENGTH_SHORT);
                }
                break;
        }
    }
}
