/*
 * Copies the app's SQLite database files between the private databases directory and external
 * storage, hands a copy to a share chooser, and swaps or deletes local database files. It also
 * reads table metadata through the shared helper from SFA.getDBHelper(). Each query method opens a
 * readable database and closes both the database and the helper before returning. The copy, share
 * and load methods print any exception and swallow it, so callers get no failure signal.
 */
package gr.dorbeno.sfa.db.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBUtils {

    /**
     * Copies the named database to the root of external storage, but only when that directory is
     * writable and the source exists. It then starts an ACTION_SEND chooser whose stream extra is
     * a file URI of that external copy.
     */
    public static void sendDB(final Context context, final String DBName) {

        try {
            final File sd = Environment.getExternalStorageDirectory();
            final File data = Environment.getDataDirectory();

            FileChannel source;
            FileChannel destination;
            // The result is resolved against getDataDirectory(), giving
            // data/<package>/databases/<DBName> beneath it; java.io.File collapses the doubled
            // separators.
            final String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + DBName;
            final File currentDB = new File(data, currentDBPath);

            final File backupDB = sd.canWrite() ?
                    new File(sd, DBName) : null;

            if (sd.canWrite()) {
                if (currentDB.exists()) {
                    final FileInputStream fis = new FileInputStream(currentDB);
                    final FileOutputStream fos = new FileOutputStream(backupDB);
                    source = fis.getChannel();
                    destination = fos.getChannel();
                    // FileOutputStream truncated the target on open, so copying source.size()
                    // bytes from position 0 leaves an exact copy with no leftover tail from an
                    // older backup.
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }
            }

            // share the copied database file
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, DBName);
            shareIntent.setType("application/octet-stream");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupDB));
            context.startActivity(Intent.createChooser(shareIntent, "Send database"));

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a CursorRow that maps every column of the table to null. It takes the names from the
     * cursor's column metadata of an unfiltered query and reads no rows, so it works on an empty
     * table too.
     */
    public static CursorRow getEmptyRowFromTable(final String table) {

        CursorRow emptyRow = new CursorRow();

        final MainDBHelper dbHelper = SFA.getDBHelper();
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.query(table, null, null, null, null, null, null);
            final String column_names[] = cursor.getColumnNames();
            for (String columnName: column_names) {
                emptyRow.put(columnName, null);
            }
            db.close();
            dbHelper.close();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return emptyRow;
    }

    public static String getLocalDBFilepath(final String dbName) {
        return SFA.getContext().getDatabasePath(dbName).getAbsolutePath();
    }

    /**
     * Does the same copy as sendDB but into the public Downloads directory, then shows a long
     * toast with the copy's absolute path filled into the %s of the translated text. The toast
     * appears whenever the directory is writable, even if there was no source file to copy.
     */
    public static void saveDB(final Context context, final String DBName) {

        try {
            final File sd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File data = Environment.getDataDirectory();

            FileChannel source;
            FileChannel destination;
            final String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + DBName;
            final File currentDB = new File(data, currentDBPath);

            final File backupDB = sd.canWrite() ? new File(sd, DBName) : null;

            if (sd.canWrite()) {
                if (currentDB.exists()) {
                    final FileInputStream fis = new FileInputStream(currentDB);
                    final FileOutputStream fos = new FileOutputStream(backupDB);
                    source = fis.getChannel();
                    destination = fos.getChannel();
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();
                }

                SFA.showToast(Localization.INSTANCE.translate("Η βάση δεδομένων αποθηκεύτηκε στο %s",
                        backupDB.getAbsolutePath()), Toast.LENGTH_LONG);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The source path is the text between the first and second ':', and the database name is the
     * text after the last '/'. For example, "x:/sdcard/Download/sfa.db" gives source
     * "/sdcard/Download/sfa.db" and name "sfa.db". That file then overwrites the private database
     * of the same name. An input with no ':' makes parts2[1] throw; the exception is caught and
     * printed, and no toast is shown.
     */
    public static void loadDB(final Context context, final String dbExternalFilePath) {

        try {
            String[] parts = dbExternalFilePath.split("/");
            String[] parts2 = dbExternalFilePath.split(":");

            String dbName = parts[parts.length - 1];
            String srcFilename = parts2[1];
            String destFilename = "/data/" + context.getPackageName() + "/databases/" + dbName;

            File src = new File(srcFilename);
            File dst = new File(Environment.getDataDirectory(), destFilename);

            copyFile(src, dst);

            SFA.showToast(Localization.INSTANCE.translate("Ολοκληρώθηκε επιτυχώς"), Toast.LENGTH_LONG);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Transfers the whole source from position 0. Both channels are closed in finally, even when
     * the transfer throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * An aggregate without GROUP BY always yields exactly one row, so an empty table still passes
     * the count check. Its NULL max is read by Android's SQLite cursor as 0. The table name is
     * concatenated into the SQL, so it must be a valid identifier.
     */
    public static int getMaxRowVersion(String tablename) {
        MainDBHelper dbHelper = SFA.getDBHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int rowVersion = 0;
        try {
            String selectQuery = "SELECT max(ExternalRowVersion) FROM " + tablename;
            cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                rowVersion = cursor.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
            dbHelper.close();
        }
        return rowVersion;
    }

    /**
     * Moves the source database file onto the target name. The target and its rollback journal are
     * deleted first so that SQLite cannot apply a leftover journal to the new file. When both
     * names resolve to the same path, it returns early, which keeps the source from being deleted.
     */
    public static void replaceDB(final String sourceFileName, final String targetFileName) {
        final File sourceDBfile = new File(getLocalDBFilepath(sourceFileName));
        final File targetDBfile = new File(getLocalDBFilepath(targetFileName));
        final File targetDBJournalFile = new File(getLocalDBFilepath(targetFileName + "-journal"));

        if (sourceDBfile.getPath().equals(targetDBfile.getPath())) {
            return;
        }

        if (targetDBfile.exists()) {
            targetDBfile.delete();
        }
        if (targetDBJournalFile.exists()) {
            targetDBJournalFile.delete();
        }

        sourceDBfile.renameTo(targetDBfile);
    }

    /**
     * databaseList() also returns journal files, so any file with a matching prefix is removed
     * along with its database.
     */
    public static void deleteTempDBs() {
        for (String dbFileName: SFA.getContext().databaseList()) {
            if (dbFileName.startsWith("sfatemp") ||
                dbFileName.startsWith("1")) {
                new File(getLocalDBFilepath(dbFileName)).delete();
            }
        }
    }
}
