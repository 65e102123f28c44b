/*
 * Shows a dialog for picking a calendar activity type for some number of selected sites. show
 * loads the activity types on a background thread and looks up the company's configured default
 * type. It then builds the dialog on the UI thread through createDialogView and preselects that
 * default. createDialogView assigns the spinner fields, so it must run before they are used. On
 * confirmation the chosen type's UUID is passed to the listener.
 */
package gr.dorbeno.sfa.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.loading.LoadingIndicator
import gr.dorbeno.sfa.utils.scalar
import gr.dorbeno.sfa.utils.toUUIDOrNull
import gr.dorbeno.sfa.utils.async.AsyncThread
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.structs.keyvalue.GenericMenuItem
import java.util.UUID

class ActivityTypeSelector(val listener: TypeSelectedListener?) {
    internal val translator: Translator by lazy { Localization }
    private lateinit var spinner: Spinner
    private lateinit var selectTypeTitle: TextView

    fun show(context: Context, companyId: String, size: Int) {

        // The loading indicator turned on here is turned off on each path: in the UI block's
        // finally, or in the outer catch.
        LoadingIndicator.setLoading("", true)
        AsyncThread.start { ctx ->
            var dbHelper: MainDBHelper? = null
            try {
                dbHelper = SFA.getDBHelper()

                val types = mutableListOf<GenericMenuItem<UUID>>()

                // Only types with IncludeInCalendar = 1 are offered, sorted by description. An
                // empty result throws, and the outer catch reports it and clears the loading
                // indicator without showing a dialog.
                dbHelper.readableDatabase.use { db ->
                    db.rawQuery("select ActivityTypeId, Description from ActivityTypes where IncludeInCalendar = 1 order by Description", arrayOf()).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            throw Exception(translator.translate("Δεν βρέθηκαν έγκυρες εγγραφές δραστηριοτήτων"))
                        }
                        do {
                            // A malformed id makes UUID.fromString throw, which aborts the whole
                            // load through the outer catch.
                            val id = UUID.fromString(cursor.getString(0))
                            val description = cursor.getString(1)

                            types += GenericMenuItem(id, description)
                        } while (cursor.moveToNext())
                    }
                }

                val spinnerAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, types)

                // An empty companyId skips the query, and single quotes are doubled before the
                // value goes into the SQL literal. Any failure here is printed and treated as no
                // default, so the dialog still opens.
                val configActivityType = try {
                    if (companyId.isNotEmpty())
                        dbHelper.readableDatabase.scalar("select DeviceCalendarMassActivityType from Configs where CompanyId = '${companyId.replace("'", "''")}' ")?.toUUIDOrNull()
                    else null
                } catch (ete: Throwable) {
                    ete.printStackTrace()
                    null
                }

                // Holds the index of the first type whose id equals the configured default. It
                // stays -1 when there is no default or the default is not among the listed types,
                // and the spinner then falls back to position 0.
                var selectType = -1
                if (configActivityType != null) {
                    types.forEachIndexed { index, type ->
                        if (selectType < 0 && type.id == configActivityType) {
                            selectType = index
                            return@forEachIndexed
                        }
                    }
                }

                // This block only uses the adapter and selectType, which are already filled, so it
                // does not touch the database.
                ctx.runOnUi {
                    try {
                        val content = createDialogView(context, size, spinnerAdapter)
                        if (content != null) {
                            // spinner is assigned inside createDialogView, so it can only be used
                            // here after a non-null content.
                            spinner.setSelection(if (selectType < 0) 0 else selectType)
                            AlertDialog.Builder(context)
                                    .setView(content)
                                    .setPositiveButton(translator.translate("Δημιουργία")) { _, _ ->
                                        (spinner.selectedItem as? GenericMenuItem<*>)?.let { type ->
                                            listener?.onTypeSelected(type.id as UUID)
                                        }
                                    }
                                    .setNegativeButton(translator.translate("Ακύρωση"), null)
                                    .create()
                                    .show()
                        }
                    } catch (te: Exception) {
                        ErrorReporter.reportError(te, false)
                    } finally {
                        LoadingIndicator.setLoading("", false)
                    }
                }

            } catch (te: Exception) {
                ErrorReporter.reportError(te, false)
                ctx.runOnUi { LoadingIndicator.setLoading("", false) }
            } finally {
                dbHelper?.close()
            }
        }

    }


    /**
     * Inflates the dialog layout, fills in the site-count text and the title, and attaches the
     * adapter to the spinner. It also sets the spinner and selectTypeTitle fields that show relies
     * on. Returns null only when inflation yields null.
     */
    internal fun createDialogView(context: Context, siteCount: Int, adapter: ArrayAdapter<*>): View? {
        LayoutInflater.from(context).inflate(R.layout.dialog_select_activity_type, null, false)?.let { content ->
            val siteCountTxt = if (siteCount > 1)
                translator.translate("%s τοποθεσίες επιλέχθηκαν", siteCount.toString())
            else
                translator.translate("%s τοποθεσία επιλέχθηκε", siteCount.toString())

            content.findViewById<TextView>(R.id.selected_sites_info).text = siteCountTxt
            spinner = content.findViewById(R.id.dialog_select_type_spinner)
            selectTypeTitle = content.findViewById(R.id.dialog_select_type_title)
            selectTypeTitle.text = translator.translate("Επιλέξτε τύπο εργασίας")

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            return content

        }

        return null
    }

    interface TypeSelectedListener {
        fun onTypeSelected(selectedType: UUID)
    }
}
