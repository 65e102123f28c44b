/*
 * Shows a form for one record of the OtherItems table, loading an existing row when an
 * "otherItemId" extra is passed and otherwise starting empty. The code field is filled from the
 * barcode scanner through requestBarcode and gotBarcode. A camera photo can be taken into a file
 * under the public DCIM folder and shown in the image view. The options menu drives the two
 * actions: save writes the four text columns with insert-or-replace and closes the screen, while
 * add-image runs the permission check and the camera intent. newOtherItemID is shared between
 * loading and saving, so saving a loaded record overwrites that same row.
 */
package gr.dorbeno.sfa.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.SqlCommand;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class NewOtherItemActivity extends BaseActivity implements DialogFinishedListener {

    /**
     * Tag passed to requestBarcode; gotBarcode receives it back as requestedFrom but does not
     * check it, so any barcode result lands in the code field.
     */
    private static final String BARCODE_REQUEST = "NewOtherItemActivity_barcode";
    /**
     * Request code for the runtime CAMERA permission prompt, kept apart from CAMERA_PHOTO, which
     * is the code onActivityResult matches.
     */
    private static final int CAMERA_PHOTO_REQUEST = 413;
    private static final String TAG = "NewOtherItemActivity";
    private static final int CAMERA_PHOTO = 648;

    /**
     * Primary key of the record on screen; null until onCreate reads an "otherItemId" extra or
     * saveOtherItem generates a random UUID, and once set it makes the save replace that same row.
     */
    String newOtherItemID;

    /**
     * Content URI of the file the camera app writes to; set in takePhoto before the capture starts
     * and read back in onActivityResult, so it must keep its value between those two calls.
     */
    Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_other_item);
        setTitle(getString("Νέο είδος ανταγωνισμού", new String[0]));

        Button scanBarcodeButton = findViewById(R.id.scan_barcode_button);
        scanBarcodeButton.setOnClickListener(v -> {
            requestBarcode(BARCODE_REQUEST);
        });
        codeLabel = (TextView) findViewById(R.id.codeLabel);
        codeEditText = (EditText) findViewById(R.id.codeEditText);
        descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);
        notesLabel = (TextView) findViewById(R.id.notesLabel);
        notesEditText = (EditText) findViewById(R.id.notesEditText);
        otherItemImageView = (ImageView) findViewById(R.id.otherItemImageView);

        codeLabel.setText(getString("Κωδικός", new String[0]));
        codeEditText.setHint(getString("Κωδικός", new String[0]));
        descriptionLabel.setText(getString("Περιγραφή", new String[0]));
        descriptionEditText.setHint(getString("Περιγραφή", new String[0]));
        notesLabel.setText(getString("Σημειώσεις", new String[0]));
        notesEditText.setHint(getString("Σημειώσεις", new String[0]));

        // All three fields are disabled, so their values come from the loaded database row or, for
        // the code, from a scanned barcode.
        codeEditText.setEnabled(false);
        descriptionEditText.setEnabled(false);
        notesEditText.setEnabled(false);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            newOtherItemID = extras.getString("otherItemId");
            if (newOtherItemID != null) {
                // The id is bound as a query parameter; if no row matches, the fields stay empty
                // and the default title stays, yet a later save still uses this id.
                MainDBHelper db = new MainDBHelper(this);
                SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
                Cursor cursor = sqLiteDatabase.rawQuery("select * from OtherItems where OtherItemId=?", new String[]{newOtherItemID});
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is read, as OtherItemId is used to pick out one record.
                    cursor.moveToFirst();
                    codeEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                    descriptionEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
                    notesEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("Notes")));
                    // The item's description replaces the generic title when a record is loaded.
                    setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Cursor, database and helper are closed right after loading, as nothing else in
                // this activity reads from them.
                sqLiteDatabase.close();
                db.close();
            }
        }

        Window window = getWindow();
        // Keeps the soft keyboard hidden when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void gotBarcode(String requestedFrom, String data) {

        // Blank or whitespace-only scans are ignored so they cannot wipe an existing code; a
        // non-blank value is stored untrimmed.
        if (!data.trim().equals("")) {
            codeEditText.setText(data);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures leave the previous image in place; only a successful
        // CAMERA_PHOTO result shows the file behind imageUri.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_PHOTO) {
                otherItemImageView.setImageURI(imageUri);
            }
        }

    }

    private ImageView otherItemImageView;
    TextView codeLabel;
    EditText codeEditText;
    private TextView descriptionLabel;
    private EditText descriptionEditText;
    private TextView notesLabel;
    private EditText notesEditText;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_other_item_menu,menu);
        // Each inflated item title is passed through the base class's getString, the same lookup
        // used for the labels in onCreate.
        for(int i=0;i<menu.size();i++){
            MenuItem item=menu.getItem(i);
            item.setTitle(getString(item.getTitle().toString(), new String[0]));
        }
        return true;
    }

    @Override
    public ArrayList<ContextAction> getCommandActions() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance at each item; any item it does not handle is
        // reported as consumed here even if it matches neither id.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if(item.getItemId()==R.id.save_other_item) {
            saveOtherItem();
        }else if(item.getItemId()==R.id.other_item_add_image){
            addOtherItemImage();
        }

        return true;
    }


    private void addOtherItemImage() {
        takePhoto();
    }

    void takePhoto() {
        // With permission granted, the intent asks the camera app to write its image to a
        // FileProvider URI; otherwise only the permission request is issued and no photo is taken
        // in this call.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imageUri = getOutputMediaFileUri(MediaStore.
                    Files.FileColumns.MEDIA_TYPE_IMAGE);
            // A null URI means the DCIM/Camera directory could not be created, so the capture is
            // abandoned without a message.
            if (imageUri == null) {
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Read and write access to the URI is also granted explicitly to every activity that
            // can handle the capture intent, so whichever camera app runs can write the file.
            List<ResolveInfo> resInfoList =
                    getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(intent, CAMERA_PHOTO);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PHOTO_REQUEST);
        }
    }

    /**
     * The authority "gr.dorbeno.sfa.provider" must match the FileProvider declared for the app, or
     * getUriForFile throws.
     */
    private Uri getOutputMediaFileUri(int mediaType) {
        // Returns null when no file could be made, which takePhoto treats as a reason to stop.
        File mediaFile = getOutputMediaFile(mediaType);
        if (mediaFile == null) {
            return null;
        }
        return FileProvider.getUriForFile(gr.dorbeno.sfa.main.NewOtherItemActivity.this,
                "gr.dorbeno.sfa.provider", mediaFile);
    }


    private static File getOutputMediaFile(int type) {

        // Files go to the shared DCIM/Camera folder, created on first use; a failed mkdirs returns
        // null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = DateFormatCacher.getFastDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names follow IMG_yyyyMMdd_HHmmss.jpg, so a shot at 09:30:05 ends in _093005.jpg, and two
        // captures within the same second get the same path.
        File mediaFile;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            // Any type other than image or video yields null; takePhoto only ever passes
            // MEDIA_TYPE_IMAGE.
            return null;
        }

        return mediaFile;
    }

    private void saveOtherItem() {
        SqlCommand command = new SqlCommand();
        // Insert-or-replace keyed on OtherItemId adds a row for a fresh UUID and overwrites all
        // four columns of an existing one; the photo is not part of this statement.
        String query = "insert or replace into OtherItems (OtherItemId,Code,Description,Notes) VALUES (@OtherItemId,@Code,@Description,@Notes)";
        command.setQuery(query);
        // A new record gets its random id here, at the moment of its first save.
        if (newOtherItemID == null) {
            newOtherItemID = UUID.randomUUID().toString();
        }
        try {
            // If reading a field or setting a parameter throws, the exception is only printed and
            // the statement still runs with whatever parameters were already set.
            String code = codeEditText.getText().toString();
            String description = descriptionEditText.getText().toString();
            String notes = notesEditText.getText().toString();

            command.set("OtherItemId", newOtherItemID);
            command.set("Code", code);
            command.set("Description", description);
            command.set("Notes", notes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The statement runs in a transaction that is marked successful only if execSQL returns
        // without throwing; any error goes to ErrorReporter.
        MainDBHelper db = new MainDBHelper(this);
        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.execSQL(command.getQuery(), command.getParamsArray());
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        } finally {
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
            db.close();
            // The activity closes in every case, including after a failed write, so the user goes
            // back without any message.
            finish();
        }
    }
}
