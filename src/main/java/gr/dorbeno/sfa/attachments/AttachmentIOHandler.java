/*
 * Copies an attachment's bytes from an input stream into an SFA folder under the public Downloads
 * directory, then records the file as a row in the attachments table. saveToDB first settles a
 * display name, taken from the given path or else queried from the content URI. It then hands the
 * stream to writeToFile, which picks a file name that does not clash, copies the data, closes the
 * stream and reports the file's size and absolute path. The row links the file to the current
 * record through the main entity's table name and the key value read from the DataManager's
 * current data row.
 */
package gr.dorbeno.sfa.attachments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.utils.data.DataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Package-private; AttachmentsHandler creates it and passes each captured or picked stream to
 * saveToDB.
 */
class AttachmentIOHandler {
    private Activity mActivity;
    private DataManager mDataManager;
    private DetailsCommand mDetailsCommand;

    AttachmentIOHandler(Activity activity, DataManager dataManager, DetailsCommand detailsCommand) {
        this.mActivity = activity;
        this.mDataManager = dataManager;
        this.mDetailsCommand = detailsCommand;
    }

    /**
     * When filePath is given it is used directly as the name; otherwise imageUri is queried
     * through the content resolver for its display name. writeToFile consumes and closes the
     * stream whether or not the copy succeeds.
     */
    void saveToDB(InputStream inputStream, String filePath, Uri imageUri) {
        Cursor returnCursor = null;
        String fileName = "";

        if (filePath == null) {
            returnCursor = mActivity.getContentResolver().query(imageUri, null, null, null, null);
            if (returnCursor != null) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                // The name comes from the first row's DISPLAY_NAME column; when the query itself
                // returns null the name stays empty.
                returnCursor.moveToFirst();
                fileName = returnCursor.getString(nameIndex);
            }
        } else {
            fileName = filePath;
        }

        FileInfo fileInfo = writeToFile(inputStream, fileName);
        // writeToFile returns null only when the SFA folder could not be created, so no row is
        // written, but the cursor is still closed.
        if (fileInfo == null) {
            if (returnCursor != null) {
                returnCursor.close();
            }
            return;
        }

        MainDBHelper helper = new MainDBHelper(mActivity);
        SQLiteDatabase db = helper.getReadableDatabase();

        // The key value is read from the current data row by the main entity's key column, so a
        // record must already be loaded in the DataManager.
        ViewEntity.QueryInfo qi = mDetailsCommand.entity.getMainEntity().getQueryInfo();
        String keyValue = mDataManager.getDataRow().getData().get(qi.keyColumn).toString();

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);

        String filetype;
        // Only the six listed extensions are classified, e.g. "report.docx" gives "docx" and so
        // "file"; any other extension, including an empty one, becomes "other".
        switch (extension) {
            case "jpg":
            case "jpeg":
            case "png":
                filetype = "image";
                break;
                case "pdf":
                    case "doc":
                    case "docx":
                        filetype = "file";
                        break;
            default:
                filetype = "other";
        }

        // Each row gets a random UUID id. The size is stored as decimal text, so a 2048-byte file
        // is stored as "2048". The name keeps the display name, while filepath holds the path
        // actually written, which may carry a UUID prefix.
        db.execSQL("insert into attachments (id,entity,entityid,filetype,filepath,name,size) values (?,?,?,?,?,?,?)",
                new String[]{UUID.randomUUID().toString(),
                qi.table.name, keyValue, filetype, fileInfo.getPath(), fileName, ""+fileInfo.getSize()});

        db.close();
        helper.close();

        if (returnCursor != null) {
            returnCursor.close();
        }
    }

    /*Writes the content of the inputStream to a file*/
    private FileInfo writeToFile(InputStream inputStream, String fileName) {
        // file stays null until a target is chosen; after the try blocks it is read for the
        // returned size and path.
        File file = null;
        try {
            OutputStream output = null;
            try {
                // The target folder is Downloads/SFA. mkdir creates only that last level, so the
                // Downloads directory itself must already exist.
                String path = Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_DOWNLOADS) + "/SFA";
                File dir = new File(path);

                // bDir starts true so that an existing folder skips creation; it turns false only
                // when mkdir fails, and then the method returns null with nothing written.
                boolean bDir = true;
                if (!dir.exists()) {
                    bDir = dir.mkdir();
                }

                if (bDir) {
                    // Only the last path segment of the name is used, so "a/b/photo.jpg" is
                    // written as SFA/photo.jpg; a name already taken gets a unique prefix.
                    file = new File(dir, new File(fileName).getName());
                    if (file.exists()) {
                        file = new File(dir, UUID.randomUUID().toString() + "_" + file.getName());
                    }
                    output = new FileOutputStream(file);
                } else {
                    return null;
                }

                // The data is copied in 4 KB chunks until read returns -1. Each write uses the
                // count actually read, so for a 9192-byte stream the last chunk writes 1000 bytes
                // after two full chunks of 4096.
                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                int read;

                // The folder exists here, so output is open for the copy.
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            } finally {
                // The output is closed in its own finally so that it is released even when a read
                // or write throws; errors from close are only printed.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed here in every outcome, including the early null return,
            // so callers must not reuse it.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // file is always set when this line is reached.
        return new FileInfo(file.length(), file.getAbsolutePath());
    }
}
