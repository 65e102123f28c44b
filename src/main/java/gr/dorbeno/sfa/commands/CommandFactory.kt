package gr.dorbeno.sfa.commands

import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.parsers.CommandParserFactory
import gr.dorbeno.sfa.commands.parsers.DefaultCommandParser
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.XmlPullUtils
import gr.dorbeno.sfa.utils.XmlUtils
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.isNullOrBlank
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.runBlocking
import java.io.IOException

/**
 * Creates a prepared command object filling inside him with all the values defined in xml file
 */
object CommandFactory {
    const val TAG = "CommandExecutor"

    /**
     * Set once through init; any createCommand or getCommandFileText call before that throws
     * because the property is uninitialized.
     */
    private lateinit var dm: DataRepository

    /**
     * The factory is a single object; this gives it to callers that ask for an instance.
     */
    @JvmStatic
    fun getInstance(): CommandFactory = this

    internal fun init(dm: DataRepository) {
        this.dm = dm
    }

    /**
     * Loads the command file, applies any passed param values and creates the command object.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun createCommand(cmd: String, params: ArrayList<PassedParamForCommand>? = arrayListOf()): AppCommand? {
        if (cmd.isNullOrBlank()) return null
        // No params is the same as an empty list.
        val params = params ?: arrayListOf()

        LogCat.log { "Creating command : $cmd" }

        val data = getCommandFileText(cmd, params) ?: return null

        val utils = XmlPullUtils()
        try {
            utils.createParser(data)

            // The root element name decides the path: "view" documents go through a UI parser
            // chosen by the ui/item type, anything else is loaded by the repository.
            if ("view".equals(utils.getName(), true)) {
                // this is a specific UI view, create it through its parser
                if (utils.drillToChild("ui", "item")) {
                    val uitype = utils.getAttributeValue("type")

                    val parser = CommandParserFactory.getCommandParser(uitype) ?: return null

                    // The type lookup moved the reader into the document, so it is rewound before
                    // the chosen parser reads from the root.
                    utils.reset()
                    parser.parse(utils, cmd, params)

                    return parser.createCommand()
                } else {
                    return null
                }
            } else {
                // Blocks the calling thread until the repository returns; getOrThrow sends a
                // failed load to the catch below.
                return runBlocking {
                    val map = params.map { it.name to it.value }.toMap()
                    dm.loadCommand(cmd, map).getOrThrow
                }
            }
        } catch (ex: Exception) {
            // Reporting can itself throw, so it is guarded to keep the failure from escaping
            // createCommand.
            try {
                ex.printStackTrace()

                val exx = Exception(
                    Localization.translate("Μη υποστηριζόμενο format εντολής στο %s", cmd),
                    ex
                )

                ErrorReporter.reportError(exx, true)
            } catch (exx: Exception) {
                exx.printStackTrace()
            }
        } finally {
            // Runs on every path, including the early returns inside the try.
            utils.close()
        }

        return null
    }

    /**
     * Loads the command xml or simple sql file and applys any passed parameter values
     */
    @JvmStatic
    fun getCommandFileText(
        filename: String,
        params: ArrayList<PassedParamForCommand>
    ): String? {
        var data = runBlocking {
            dm.loadConfigurationFileData(filename).getOrNull()
        } ?: return null

        // An empty or whitespace-only file is treated the same as a missing one.
        if (data.isBlank()) {
            return null
        }

        try {
            val utils = XmlPullUtils()

            utils.createParser(data)

            val parser = DefaultCommandParser()

            parser.parse(utils, null, params)

            // replace the placeholders of all parsed command params inside the text
            parser.parsedParams.forEach { param ->

                param.defaultValue = DataBindingResolver.resolve(
                    param.defaultValue
                )

                // A null default becomes an empty string, so an unpassed parameter with no default
                // still clears its placeholder.
                if (param.defaultValue == null) {
                    param.defaultValue = ""
                }

                if (param.passedValue == null) {
                    param.passedValue = param.defaultValue
                }

                var value = param.passedValue

                // Values are escaped before substitution so they cannot break the surrounding XML.
                value = XmlUtils.escape(value)

                // Every occurrence is replaced, e.g. a passed value of 5 turns "[[id]]" into "5".
                data = data.replace("[[" + param.name + "]]", value)
            }
        } catch (e: Exception) {
            // On a parse failure the text is still returned, keeping any substitutions made before
            // the error.
            e.printStackTrace()
        }

        return data
    }
}
