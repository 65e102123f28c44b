/*
 * Opens an SQLite database with no file name, which Android keeps in memory, and runs the given
 * create statement when it is first created.
 */
package gr.dorbeno.sfa.data.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class StoreOpenHelper(private val storeCreateCommand: String) :
    SQLiteOpenHelper(null, null, null, 1) {
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(storeCreateCommand)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

}
