/*
 * Wraps command loading in a suspend function over a coroutine scope, so any failure, whether from
 * loading the file or from an unusable document, comes back as a failed Result instead of an
 * exception. The repository supplies both the parsed document and the messages for each error,
 * filled in with the command name.
 */
package gr.dorbeno.sfa.data.repos

import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.xml.XMLLoader
import gr.dorbeno.sfa.utils.toLower
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the configuration file of a command as XML and builds the command
 * that matches the root tag of the document.
 */
internal class AppRepositoryLoadCommandClosure2(
    private val repository: AppRepository,
    private val cmd: String,
    private val params: Map<String, String>?
) : suspend (CoroutineScope) -> Result<AppCommand> {

    override suspend fun invoke(scope: CoroutineScope): Result<AppCommand> = try {

        // getOrThrow rethrows a load failure, and the outer catch hands that same error back as
        // the failure.
        val document = repository.loadConfigurationFileToXml(cmd, params).getOrThrow

        if (document.childNodes.length > 0) {
            // Only the first child node decides the command type; its name goes through toLower
            // before matching.
            val rootTag = document.childNodes.item(0)?.nodeName?.toLower()
            if (rootTag != null) {
                val command: AppCommand? = when (rootTag) {
                    "batch" -> XMLLoader.loadBatchCommand(cmd, document)
                    "questions" -> XMLLoader.loadQuestionsCommand(cmd, document, AppRepositoryLoadCommandCommandClosure2x1(repository, params))
                    else -> null
                }
                // Any other root tag yields null here, and the elvis throw reports the file name
                // together with that tag.
                Result.success(
                    command ?: throw Throwable(repository.getString("Μη έγκυρο xml αρχείο %s, ο τύπος %s δεν υποστηρίζεται", cmd, rootTag))
                )
            } else {
                throw Throwable(repository.getString("Μη έγκυρο xml αρχείο %s, δεν ήταν δυνατή η φόρτωση του root type", cmd))
            }
        } else {
            throw Throwable(repository.getString("Μη έγκυρο xml αρχείο %s, δεν βρέθηκε ριζικός κόμβος", cmd))
        }
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
