/*
 * Bundles a transaction, table metadata and a mutable map of SQLite statements keyed by string.
 */
package gr.dorbeno.sfa.service.sync.download

import android.database.sqlite.SQLiteStatement
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.db.Transaction

/**
 * Map values are nullable, so a key may have no statement.
 */
data class SyncImportData(val transaction: Transaction,
                          val tableInfo: List<TableInfo>,
                          val statements: MutableMap<String, SQLiteStatement?>)
