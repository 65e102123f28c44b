package gr.dorbeno.sfa.screens.details;

import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;

/**
 * Dialog click listener that holds its arguments and forwards them, with the dialog and the
 * clicked button, to EntitiesHandler when clicked.
 */
public final class UpdateGpsCoordinationClickListener implements DialogInterface.OnClickListener {
    public final SQLiteDatabase database;
    public final String text1;
    public final String text2;
    public final String text3;
    public final Application application;
    public final double coordinate1;
    public final double coordinate2;
    public final CursorRow row;
    public final MainDBHelper dbHelper;

    public UpdateGpsCoordinationClickListener(
            SQLiteDatabase database,
            String text1, String text2,
            String text3,
            Application application,
            double coordinate1,
            double coordinate2, CursorRow row,
            MainDBHelper dbHelper) {
        this.database = database;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.application = application;
        this.coordinate1 = coordinate1;
        this.coordinate2 = coordinate2;
        this.row = row;
        this.dbHelper = dbHelper;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EntitiesHandler._lambda$updateGpsCoordinationCommand$8(this.database, this.text1,
                this.text2, this.text3, this.application, this.coordinate1, this.coordinate2, this.row, this.dbHelper, dialog,
                which);
    }
}
