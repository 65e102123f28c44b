/*
 * Drives adding an attachment from the camera, the image gallery or any openable file.
 * selectAttachmentSource shows a dialog whose choice goes through AttachmentPermissionHandler.
 * Once permissions allow it, takePhoto, openGallery or showFileChooser starts another activity
 * with request code 0, 1 or 2. The hosting activity must forward onActivityResult here, and
 * permission answers to the permission handler, for the flow to finish. onActivityResult then
 * opens the returned content as a stream and passes it to AttachmentIOHandler.saveToDB; for the
 * camera, the target URI is held in a field between takePhoto and the result.
 */
package gr.dorbeno.sfa.attachments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.data.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AttachmentsHandler {
    private static final int CAMERA_PHOTO = 0;
    private static final int GALLERY_PHOTO = 1;
    private static final int SELECT_FILE = 2;

    /**
     * Must match the permission handler's camera request code, which calls takePhoto again once
     * the camera permission is granted.
     */
    private static final int CAMERA_PHOTO_REQUEST = 100;

    /**
     * takePhoto sets this before starting the camera, and onActivityResult reads it, because the
     * camera writes to this URI instead of returning one in the result intent.
     */
    private Uri imageUri;

    private Activity mActivity;
    private AttachmentIOHandler mIOHandler;
    private AttachmentPermissionHandler mPermissionHandler;

    public AttachmentsHandler(Activity activity, DataManager dataManager, DetailsCommand detailsCommand) {
        this.mActivity = activity;
        mIOHandler = new AttachmentIOHandler(activity, dataManager, detailsCommand);
        // Both helpers share the same activity; the permission handler keeps a reference back to
        // this object so it can start the chosen action.
        mPermissionHandler = new AttachmentPermissionHandler(activity,this);
    }

    /**
     * Returns a content URI from FileProvider for a new file in DCIM/Camera, or null when the
     * folder cannot be made or the type is neither image nor video.
     */
    private Uri getOutputMediaFileUri(int type) {
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            return null;
        }
        return FileProvider.getUriForFile(mActivity,
                "gr.dorbeno.sfa.provider",
                mediaFile);
    }

    public void selectAttachmentSource() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle(Localization.INSTANCE.translate("Επιλέξτε πηγή συνημμένου"))
                .setItems(R.array.attachment_sources,
                        new DialogInterface.OnClickListener() {
                            // which is the tapped item's position in attachment_sources; positions
                            // 0, 1 and 2 pick camera, gallery and file, and any further items do
                            // nothing.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case CAMERA_PHOTO:
                                        // The codes match CAMERA_PHOTO, GALLERY_PHOTO and
                                        // SELECT_FILE in AttachmentPermissionHandler.
                                        mPermissionHandler.requestPermissionToSaveToDB(CAMERA_PHOTO);
                                        break;
                                    case GALLERY_PHOTO:
                                        mPermissionHandler.requestPermissionToSaveToDB(GALLERY_PHOTO);
                                        break;
                                    case SELECT_FILE:
                                        mPermissionHandler.requestPermissionToSaveToDB(SELECT_FILE);
                                        break;
                                }
                            }
                        });

        AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        dialog.show();
    }

    /**
     * Only the folder is created on disk; the returned File is just a path that the camera app
     * writes to later.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // The name has one-second resolution: a capture at 14:05:09 gives IMG_<date>_140509.jpg,
        // so two captures in the same second map to the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /*activated from permissionsHandler*/
    void takePhoto() {
        // This is reached after the storage check. The camera permission is checked separately
        // here, and a grant comes back through case 100 of the permission handler to call this
        // method again.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mActivity.requestPermissions(new String[]{Manifest.permission
                                .CAMERA},
                        CAMERA_PHOTO_REQUEST);
            }

        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The URI is kept in the field for onActivityResult; when no file could be prepared
            // the camera is not started.
            imageUri = getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            if (imageUri == null) {
                return;
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Each app that can handle the capture intent is granted read and write access to the
            // URI explicitly, in addition to the intent flags.
            List<ResolveInfo> resInfoList = mActivity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, imageUri, Intent
                        .FLAG_GRANT_READ_URI_PERMISSION | Intent
                        .FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // CAMERA_PHOTO is 0, which also serves as the request code checked in onActivityResult.
            mActivity.startActivityForResult(intent, CAMERA_PHOTO);
        }
    }

    void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        mActivity.startActivityForResult(Intent.createChooser(intent, Localization.INSTANCE.translate("Επιλογή αρχείου για ανέβασμα")),
                GALLERY_PHOTO);
    }

    void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("*/*");

        // CATEGORY_OPENABLE limits results to URIs that openInputStream can read, which
        // onActivityResult depends on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            mActivity.startActivityForResult(Intent.createChooser(intent, Localization.INSTANCE.translate("Επιλογή αρχείου για ανέβασμα")), SELECT_FILE);
        } catch (ActivityNotFoundException ex) {
            SFA.showToast(Localization.INSTANCE.translate("Παρακαλώ εγκαταστήστε ένα διαχειριστή αρχείων"), Toast.LENGTH_SHORT);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped; requestCode is one of the codes 0, 1 or 2 used
        // by the three start methods.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_PHOTO:
                    InputStream inputStream = null;
                    // The URI saved by takePhoto is used, and saveToDB receives a null path so
                    // that it takes the name from the URI's display name.
                    Uri imageUri = this.imageUri;

                    try {
                        inputStream = mActivity.getContentResolver()
                                .openInputStream(imageUri);

                        if (mIOHandler != null) {
                            mIOHandler.saveToDB(inputStream, null, imageUri);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
                case GALLERY_PHOTO:
                case SELECT_FILE:
                    String filePath = null;
                    try {
                        inputStream = null;
                        Uri uri = data.getData();

                        if (data.getData().toString().contains("file://")) {
                            filePath = data.getData().getLastPathSegment();
                        }

                        inputStream = mActivity.getContentResolver()
                                .openInputStream(data.getData());

                        if (mIOHandler != null) {
                            mIOHandler.saveToDB(inputStream, filePath, uri);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }
}
