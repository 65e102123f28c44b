/*
 * Turns the adapter's rows into transform lines, runs a TransformDocumentModule on them while
 * posting its progress to command, then posts the resulting action or a warning. Message errors
 * become warnings, cancellation propagates and other errors are reported; the finally block always
 * clears loading and progress.
 */
package gr.dorbeno.sfa.screens.list

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.modules.transform.TransformDocumentModule
import gr.dorbeno.sfa.modules.transform.TransformLine
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomViewAdapter
import gr.dorbeno.sfa.utils.errors.MessageThrowable

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

internal suspend fun ListViewModel.startTransformJob(action: ContextAction, adapter: CustomViewAdapter) {
    try {
        // The parameter name is matched ignoring case; without it a MessageThrowable is thrown,
        // which the catch below shows as a warning.
        val documentId = action.params.firstOrNull { it -> it.name.equals("documentId", true) }?.value
            ?: throw MessageThrowable("Η ταυτότητα του αντικειμένου δεν βρέθηκε στην εντολή μετασχηματισμού")

        val transformItems = ArrayList<TransformLine>()

        for (linePos in 0..<adapter.itemCount) {
            // Suspends between rows so a cancelled job stops building lines.
            yield()

            val dataAtPosition = adapter.getDataAtPosition(linePos)
            // Rows missing either identifier are skipped, not sent.
            val lineId = dataAtPosition.getString("DocumentLineId") ?: continue
            val companyItemId = dataAtPosition.getString("CompanyItemId") ?: continue

            // muDecimals sets the scale for both quantities read below.
            val decimals = dataAtPosition.getInt("muDecimals")

            val expected = dataAtPosition.getBigDecimal("Expected", decimals)
            val selectedQty = dataAtPosition.getBigDecimal("Transform", decimals)
            val isService = dataAtPosition.getInt("isService") == 1

            transformItems.add(TransformLine(lineId, companyItemId, expected, selectedQty, isService))
        }

        command.postValue(ScreenCommand.ShowProgress(getString("Αρχικοποίηση..."), 0))
        val module = TransformDocumentModule(repo)
        currentModule = module

        val reply =
            module.transform(documentId, transformItems) { message, percent ->
                command.postValue(
                    ScreenCommand.ShowProgress(message, percent)
                )
            }
        currentModule = null
        delay(200L)

        val data = reply.getOrNull()
        // A stored error is rethrown so the catches below turn it into a warning or a report.
        if (reply.hasError) {
            throw reply.error
        }

        // No data and no error means the run was stopped before results came back.
        if (data == null) {
            showWarning("Η διαδικασία ελέγχου σταμάτησε από τον χρήστη, το έγγραφο θα συνεχίσει να μετασχηματίζεται, επιλέξτε ξανά το έγγραφο για να δείτε τα αποτελέσματα")
            return
        } else {
            command.postValue(ScreenCommand.ExecuteAction(data.action, null))
        }
    } catch (error: MessageThrowable) {
        showWarning(error.message)
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not reported as an error.
        throw error
    } catch (error: Throwable) {
        reportError(error)
    } finally {
        setLoading(false)
        // NonCancellable lets this pause run even in a cancelled job, before progress is reset
        // with an empty message and null percent.
        withContext(NonCancellable) { delay(100L) }
        command.postValue(ScreenCommand.ShowProgress("", null))
    }
}
