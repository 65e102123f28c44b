/*
 * Names a database and its version, with optional create and two-version upgrade callbacks.
 */
package gr.dorbeno.sfa.data.db

import android.database.sqlite.SQLiteDatabase

data class DBInfo(val name: String,
                  val version: Int,
                  val init: ((SQLiteDatabase) -> Unit)? = null,
                  val upgrade: ((SQLiteDatabase, Int, Int) -> Unit)? = null)
