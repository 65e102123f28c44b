/*
 * Checks and saves the data of a details screen in one database transaction and returns an error
 * message, or null on success. saveEntity first runs checkCanSave on required fields and
 * checkCanSaveRows on the rows of list tabs, and stops at the first message. It then lays the
 * field values, the session bindings and the GPS text over a copy of the screen row.
 * insertOrUpdate runs the insert query of each entity of the command, marks the record status and
 * updates the location. After that it saves the list rows under the main entity's key and runs the
 * mirror queries before committing.
 */
package gr.dorbeno.sfa.screens.details

import android.app.Application
import android.location.Location
import gr.dorbeno.sfa.commands.appcommands.details.DetailsCommand
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.RecordStatusHandler
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.list.CustomListFragment
import gr.dorbeno.sfa.ui.detailsview.data.DetailsDatum
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorFieldQuery
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.getBool
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat

/**
 * Saves a details screen like [EntitiesHandler], but for a view model: the screen's data comes in
 * as one row, nothing is shown or closed here, and a failure comes back as its message (null when
 * the save went through).
 */
class EntitiesHandler2(private val translator: Translator, private val mirrorQueries: List<MirrorFieldQuery>) {

    fun saveEntity(app: Application, data: CursorRow, tabs: DetailTabsAdapter, command: DetailsCommand, location: Location?): String? {
        val allDatumMap = tabs.allDetailsData
        // Both checks run before any database access, so a rejected save writes nothing.
        checkCanSave(allDatumMap)?.let { return it }
        checkCanSaveRows(tabs)?.let { return it }

        val dataRow = data.copy()
        // Each field is written under its own key and under every name of its alterColumns; an
        // empty value becomes null only for nullWhenEmpty fields.
        for ((key, datum) in allDatumMap) {
            val keys = mutableListOf(key)
            // alterColumns is a comma-separated list. For key "Notes" with alterColumns
            // "Remarks,Memo", the value is written under all three names, and blank pieces are
            // dropped on the next line.
            datum.definition?.alterColumns?.takeIf { it.isNotBlank() }?.let { keys.addAll(it.split(",")) }
            for (k in keys.filter { it.isNotBlank() }) {
                // For example, an empty value stays "" unless its definition has nullWhenEmpty, in
                // which case null is stored.
                dataRow.put(k, if (datum.value.isNullOrEmpty() && datum.definition?.nullWhenEmpty == true) null else datum.value)
            }
        }
        // These bindings are resolved at save time and written over anything the screen row held
        // under the same names.
        dataRow.put("WorkShiftId", DataBindingResolver.resolve("@workShiftId"))
        dataRow.put("CompanyId", DataBindingResolver.resolve("@CompanyId"))
        dataRow.put("CompanySiteId", DataBindingResolver.resolve("@CompanySiteId"))
        dataRow.put("WarehouseId", DataBindingResolver.resolve("@WarehouseId"))
        dataRow.put("ActivityHistoryId", DataBindingResolver.resolve("@newGID"))
        // Stored as "latitude, longitude" text, or null when there is no location.
        dataRow.put("GPSCoordination", location?.let { "${it.latitude}, ${it.longitude}" })

        return insertOrUpdate(app, RowColumnBrowser(dataRow), command, tabs, location)
    }

    /**
     * Every entity, then the list tabs, then the mirror fields, in one transaction that is rolled
     * back on the first failure.
     */
    private fun insertOrUpdate(app: Application, data: RowColumnBrowser, command: DetailsCommand, tabs: DetailTabsAdapter, location: Location?): String? {
        // The inner finally ends the transaction and the outer one closes the helper. This holds
        // on every return, including the early return for a missing insert query.
        val helper = MainDBHelper(app)
        try {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                var keyColumn: String? = null
                var keyValue: String? = null
                val masterEntity = command.entity.mainEntity
                for (entity in command.entity) {
                    if (entity.ignoreOnSave) continue
                    // Entities are skipped when marked ignoreOnSave, or when their save condition
                    // does not evaluate to true against the row being saved.
                    if (entity.saveCondition != null && !entity.saveCondition.evaluate(data.cursorRow).getBool()) continue
                    val queryInfo = entity.queryInfo
                    // This return happens inside the try, so the transaction ends without being
                    // marked successful, and entities already executed are rolled back.
                    val query = entity.insertQuery
                            ?: return translator.translate("Δεν βρέθηκε το ερώτημα αποθήκευσης για το %s", queryInfo.table.name)
                    val params = EntitiesHandler.getQueryParams(data, entity, queryInfo)
                    LogCat.log(EntitiesHandler2DebugLogClosure(query to params))
                    db.execSQL(query, params)
                    if (entity === masterEntity) {
                        keyColumn = queryInfo.keyColumn
                        // The key value is taken from params at the index of the key column among
                        // the table's columns. If the columns are null or no name matches, the
                        // index is -1 and keyValue stays null.
                        val index = queryInfo.table.columns?.indexOfFirst { it.name.equals(keyColumn, true) } ?: -1
                        if (index >= 0) keyValue = params[index]
                    }
                    // Record status marking sees the column names without the entity's alias.
                    val row = CursorRow()
                    for ((column, value) in data.rowData) {
                        val alias = entity.alias
                        // With alias "d", column "d.Name" is passed as "Name", while "Name" or
                        // "x.Name" pass unchanged.
                        row.put(if (!alias.isNullOrEmpty() && column.startsWith("$alias.")) column.substringAfter(".") else column, value)
                    }
                    RecordStatusHandler.markAsChanged(queryInfo.table.name, RowColumnBrowser(row), db)
                    EntitiesHandler.updateLocation(db, queryInfo, entity, data, location)
                }
                // List rows are linked through the main entity's key. Both values stay null when
                // the main entity was skipped.
                EntitiesHandler.saveListRows(db, keyColumn, keyValue, tabs)
                mirrorQueries.forEach { it.execute(db) }
                db.setTransactionSuccessful()
                return null
            } catch (e: Throwable) {
                LogCat.log { "save entity failed: ${e.message}" }
                return e.message ?: translator.translate("Σφάλμα κατά την αποθήκευση")
            } finally {
                db.endTransaction()
            }
        } finally {
            helper.close()
        }
    }

    /**
     * The captions of the required fields left empty, each once, after their count.
     */
    private fun checkCanSave(datumMap: Map<String, DetailsDatum>): String? {
        // A field counts as missing when it is required and its value is null or blank. Two such
        // fields sharing one caption are listed and counted once.
        val missing = datumMap.values
                .filter { it.definition?.isRequired == true && it.value.isNullOrBlank() }
                .map { it.caption }
                .distinct()
        if (missing.isEmpty()) return null
        return missing.size.toString() + translator.translate(" υποχρεωτικά πεδία δεν έχουν συμπληρωθεί!") + "\n" + missing.joinToString(", ")
    }

    /**
     * The first stored list row with non-nullable columns left empty, or with its Start after its
     * Finish.
     */
    private fun checkCanSaveRows(tabs: DetailTabsAdapter): String? {
        // Only tabs holding a CustomListFragment are checked, and all others are passed over.
        for (z in 0 until tabs.count) {
            val listFragment = tabs.getItem(z) as? CustomListFragment ?: continue
            val listCommand = listFragment.listHandler.listCommand
            val store = listFragment.listHandler.adapter.store
            val tableColumns = listCommand.entity.queryInfo.table.columns
            val items = store.getStoredItems(true)
            for ((index, item) in items.withIndex()) {
                // Every column of the list's table that disallows null and is empty in this row is
                // collected, and their names are joined with commas.
                val missing = tableColumns
                        .filter { !it.allowNull && item.data.getString(it.name).isNullOrEmpty() }
                        .joinToString(", ") { it.name }
                if (missing.isNotEmpty()) {
                    // The row number shown is 1-based, so the first stored item is row 1.
                    return translator.translate("Η γραμμή " + (index + 1) + " έχει υποχρεωτικά πεδία χωρίς τιμές:") + "\n" + missing
                }
                val start = item.data.getString("Start")?.let { DateTimeUtils.getDateFromText(it) }
                val finish = item.data.getString("Finish")?.let { DateTimeUtils.getDateFromText(it) }
                // The order check applies only when both Start and Finish give a date, and equal
                // times pass.
                if (start != null && finish != null && start.after(finish)) {
                    return translator.translate("Η ώρα έναρξης πρέπει να είναι πριν την ώρα λήξης")
                }
            }
        }
        return null
    }
}
