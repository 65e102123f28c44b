/*
 * Creates the errors table keyed by gid, with message, stack trace, timestamp and four category
 * text columns.
 */
package gr.dorbeno.sfa.data.repos

import android.database.sqlite.SQLiteDatabase

internal val errorDbCreateTable: (SQLiteDatabase) -> Unit = { db ->
    db.execSQL("CREATE TABLE errors(gid TEXT PRIMARY KEY NOT NULL,message TEXT,stacktrace TEXT,timestamp TEXT,category1 TEXT,category2 TEXT,category3 TEXT,category4 TEXT)")
}
