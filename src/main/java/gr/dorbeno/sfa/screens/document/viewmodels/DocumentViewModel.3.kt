package gr.dorbeno.sfa.screens.document.viewmodels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import gr.dorbeno.sfa.commands.appcommands.NewDocumentCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.DocumentManager
import gr.dorbeno.sfa.documents.DocumentManagerFactory
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.baseprint.BasePrintViewModel
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.screens.document.commands.DocumentScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.log.LogCat
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.apache.commons.lang3.BooleanUtils

@HiltViewModel
class DocumentViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    dispatchers: Dispatchers,
    errorHandlerFactory: ErrorFactory,
    application: SLGApp,
    connectionInfo: IConnectionInfo,
    cursorFactory: CursorFactory,
    private val repository: DocumentRepository
) : BasePrintViewModel<DocumentRepository>(
    savedStateHandle,
    dispatchers,
    errorHandlerFactory,
    application,
    connectionInfo,
    cursorFactory
) {

    private val params: ArrayList<PassedParamForCommand> = ArrayList()
    private val commandFromParams: Map<String, String> = HashMap()
    private lateinit var type: String

    lateinit var manager: DocumentManager
        private set
    private var row: CursorRow = CursorRow()
    private lateinit var document: NewDocumentCommand

    // Produces the local or official PDF and asks the screen to show the sign dialog for it.
    private suspend fun doSignPdf(orgAction: ContextAction, actions: List<ContextAction>?, isOfficial: Boolean) {
        val action = orgAction

        val pos = action.getParamValue("signPosition")
        val pdfCommand = if (isOfficial) "OfficialPDFCommand" else "LocalPDFCommand"
        val pdfSign = if (isOfficial) "OfficialPDFSignName" else "LocalPDFSignName"
        // The image name is prefixed with the document id only when "useGenDocActivityID" is
        // present and true and the sign-name param is set; every other case falls back to the
        // plain param or "sign.png".
        val movableSign = if (action.getParamValue("useGenDocActivityID") != null) {
            if (BooleanUtils.toBoolean(action.getParamValue("useGenDocActivityID"))) {
                if (action.getParamValue(pdfSign) != null) "${manager.documentId}${action.getParamValue(pdfSign)}" else "sign.png"
            } else {
                action.getParamValue(pdfSign) ?: "sign.png"
            }
        } else {
            action.getParamValue(pdfSign) ?: "sign.png"
        }
        LogCat.log { "Sign path = $movableSign" }
        val commandParamValue = action.getParamValue(pdfCommand)
        if (commandParamValue == null) {
            showToast(getString("Δεν ήταν δυνατή η εύρεση ενέργειας %s", pdfCommand))
            return
        }
        // The PDF action named by the param may match either an action name or a command, and the
        // first match in list order wins.
        val command = actions?.firstOrNull { act -> (act.actionName == commandParamValue || act.command == commandParamValue) }
        if (command == null) {
            showToast(getString("Δεν ήταν δυνατή η εύρεση ενέργειας %s", commandParamValue))
            return
        }

        val resolved = resolveAction(command)

        val outputFile = if (!isOfficial) {
            // Null-valued params are dropped before producing the local PDF, so output only sees
            // params that carry a value; the official path keeps them.
            resolved.params.removeAll { it.value == null }
            super.output(resolved, manager.documentId)
        } else {
            doDownloadPdfBody(resolved, false).getOrNull()
        }

        // Offsets are read from the "o-" keys for the official PDF and the "l-" keys for the local
        // one, defaulting to 0 when absent; a non-numeric value throws from toInt.
        val movePdfH = if (isOfficial && action.getParamValue("o-sign-move-h") != null) {
            action.getParamValue("o-sign-move-h")?.toInt() ?: 0
        } else if (!isOfficial && action.getParamValue("l-sign-move-h") != null) {
            action.getParamValue("l-sign-move-h")?.toInt() ?: 0
        } else {
            0
        }

        val movePdfV = if (isOfficial && action.getParamValue("o-sign-move-v") != null) {
            action.getParamValue("o-sign-move-v")?.toInt() ?: 0
        } else if (!isOfficial && action.getParamValue("l-sign-move-v") != null) {
            action.getParamValue("l-sign-move-v")?.toInt() ?: 0
        } else {
            0
        }

        // The screen reads "MOVE" as the horizontal shift and "UP" as the vertical one, e.g.
        // l-sign-move-h=20 and no l-sign-move-v gives MOVE=20, UP=0.
        val moveMap = mutableMapOf<String, Int>()
        moveMap["MOVE"] = movePdfH
        moveMap["UP"] = movePdfV

        if (outputFile != null) {
            val file = outputFile
            val filePath = file.absolutePath
            val pathLabel = if (isOfficial) "Path@@ Official PDF = " else "Path@@ Local PDF = "
            LogCat.log { "$pathLabel$filePath" }
            this.command.postValue(DocumentScreenCommand.ShowPdfSignDialog(action = action,
                    path = filePath,
                    signId = pos,
                    offocal = isOfficial,
                    posImage = movableSign,
                    move = moveMap))
        } else {
            // A null file covers both a failed local output and a failed official download, so one
            // toast serves both.
            showToast("Δεν κατέστη δυνατό να ληφθεί το αρχείο pdf")
        }
    }

    fun openPdfCatalogue(action: ContextAction) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val resAction = resolveAction(action)
                // A fresh selection job must exist before its id is read for the catalogue
                // command.
                manager.itemSelectionHandler.createSelectionJob()
                val pdfCatalogueCommand = DocumentScreenCommand.OpenPdfCatalogue(manager.itemSelectionHandler.job.id, resAction.params.associate { Pair(it.name, it.value) })
                command.postValue(pdfCatalogueCommand)
            } finally {
                setLoading(false)
            }
        }
    }

    fun execQuery(query: String) {
        viewModelScope.launch(dispatchers.main) {
            setLoading(true)
            try {
                repo.execute(query).getOrThrow
            } catch (ex: Throwable) {
                reportError(ex)
            } finally {
                setLoading(false)
            }
        }
    }

    fun setupManager(activity: DocumentScreen) {
        try {
            // DocId is written into the row before the manager is built, so the factory already
            // sees it.
            row.put("DocId", document.documentID)

            // A null from the factory means the document type is unknown; it is turned into an
            // error and reported in place of a crash.
            manager = DocumentManagerFactory.createDocumentManager(activity,
                    document,
                    row,
                    this,
                    translator as Translator) ?: throw Exception(this.getString("Ο τύπος εγγράφου '%s' δεν είναι έγκυρος", type))

            // Command params and command map are handed over before onCreationFinished, so the
            // manager has them when it finishes setting up.
            manager.setCommandParams(params)
            manager.setCommands(commandFromParams)
            manager.onCreationFinished()
        } catch (ex: Exception) {
            reportError(ex)
        }
    }


}
