/*
 * Drives an insights screen: it reads a key, entity, title and list of type names from a Bundle,
 * loads descriptions for those types from the repository, then fetches the content of the type the
 * user picks. Each change to its private fields ends in updateState, which folds them into one
 * InsightsState posted to state. Companion fields keep the last fetched content across instances,
 * so loadData can reopen it when the same key and entity come back.
 */
package gr.dorbeno.sfa.activities.reports.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.reports.model.InsightSelectItem
import gr.dorbeno.sfa.activities.reports.model.InsightTypeData
import gr.dorbeno.sfa.activities.reports.model.InsightsState
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.launch

class InsightsViewModel(application: Application, repo: ReportRepository, args: Bundle?) : CoreViewModel<ReportRepository>(application, repo) {
    val key: String
    val entity: String
    val title: String
    private val types: List<String>

    private var maximized = false
    private var error = ""
    private var selectedType = ""
    private var retrievedData = ""
    private val typeData = ArrayList<InsightTypeData>()

    private val _state = MutableLiveData<InsightsState>(InsightsState.Selecting("", emptyList()))
    val state: LiveData<InsightsState> = _state

    init {
        // A missing Bundle or entry becomes an empty string or empty list, which loadData then
        // rejects, so the screen opens in the error state.
        key = args?.getString(KEY) ?: ""
        entity = args?.getString(ENTITY) ?: ""
        title = args?.getString(TITLE) ?: ""
        types = args?.getStringArray(TYPES)?.toList() ?: listOf()
        // Runs after the properties above are initialised, since loadData fills typeData and calls
        // updateState, which reads _state and the other fields.
        loadData(key, entity, types)
    }

    fun loadData(key: String, entity: String, types: List<String>) {
        setLoading(true)
        viewModelScope.launch {
            try {
                // Each check throws a MessageThrowable naming the missing argument, and the catch
                // block turns it into the error state.
                if (entity.isBlank()) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "entity")
                if (key.isBlank()) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "Key")
                if (types.isEmpty()) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "types")
                // Cleared first so that a repeated call replaces the descriptions instead of
                // appending to them.
                typeData.clear()
                repo.loadTypeDescriptions(entity, types)
                        .getOrThrow.let { typeData.addAll(it) }
                // Restore the last viewed insight when the same key and entity are reopened
                if (key == lastKey && entity == lastEntity) {
                    selectedType = lastType
                    retrievedData = lastData
                }
            } catch (e: Throwable) {
                reportError(e, true)
                // A non-blank error keeps updateState in the Error state until back clears it.
                error = e.message ?: "Unknown error"
            } finally {
                setLoading(false)
                // Runs after success or failure, so loading is switched off and the UI gets a new
                // state either way.
                updateState()
            }
        }
    }

    fun itemSelected(item: InsightSelectItem) {
        setLoading(true)
        viewModelScope.launch {
            try {
                // Newlines in the fetched text become <br> tags before storing, and the remembered
                // companion copy keeps the converted text.
                repo.getInsightData(entity, key, item.type)
                        .getOrThrow.replace("\n", "<br>").let {
                            retrievedData = it
                            selectedType = item.type
                            // Recorded in the companion so that a later instance opened with the
                            // same key and entity restores this content in loadData.
                            lastEntity = entity
                            lastKey = key
                            lastType = item.type
                            lastData = retrievedData
                        }
            } catch (e: Throwable) {
                reportError(e, true)
                error = e.message ?: "Unknown error"
            } finally {
                setLoading(false)
                updateState()
            }
        }
    }

    fun toggleMaximize() {
        // Only the Viewing state uses this flag, so in other states it is simply kept for the next
        // view.
        maximized = !maximized
        updateState()
    }

    /**
     * Returns to the selection list by clearing error and content, and blanking lastKey and
     * lastEntity stops the next instance from restoring this content.
     */
    fun back() {
        error = ""
        retrievedData = ""
        selectedType = ""
        lastKey = ""
        lastEntity = ""
        lastData = ""
        updateState()
    }

    private fun updateState() {
        val state = when {
            // The flag is true only if selectedType was already set before the failure, because a
            // failed itemSelected leaves selectedType unchanged.
            error.isNotBlank() -> InsightsState.Error(error, selectedType.isNotBlank())
            retrievedData.isNotBlank() -> {
                val data = typeData.firstOrNull { it.type == selectedType }
                // Falls back to the screen title when no loaded description matches selectedType,
                // for example when the descriptions failed to load.
                val title = data?.title ?: this.title
                InsightsState.Viewing(title, maximized, retrievedData)
            }
            else -> InsightsState.Selecting(
                    title,
                    typeData.flatMap { listOf(
                            InsightSelectItem.Title(it.type, it.title),
                            InsightSelectItem.Description(it.type, it.description)
                    ) })
        }
        // postValue allows posting from coroutines, and several quick posts may be merged so that
        // only the last one is delivered.
        _state.postValue(state)
    }

    fun dismiss() {
        command.postValue(ScreenCommand.Finish)
    }

    companion object {
        const val TAG = "InsightsViewModel"
        private const val KEY = "InsightsViewModel_key"
        private const val ENTITY = "InsightsViewModel_entity"
        private const val TITLE = "InsightsViewModel_title"
        private const val TYPES = "InsightsViewModel_types"

        /**
         * Held in the companion, so these outlive any single view model and are shared by all
         * instances in the process.
         */
        private var lastKey = ""
        private var lastEntity = ""
        private var lastType = ""
        private var lastData = ""

        /**
         * Produces the arguments the constructor reads, with types stored as a string array to
         * match getStringArray in init.
         */
        fun buildArgs(title: String, key: String, entity: String, types: List<String>): Bundle {
            return bundleOf(
                    TITLE to title,
                    KEY to key,
                    ENTITY to entity,
                    TYPES to types.toTypedArray()
            )
        }
    }
}
