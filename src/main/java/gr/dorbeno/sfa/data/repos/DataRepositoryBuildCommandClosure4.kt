/*
 * Lazily builds a text like "Params for command X" for one command.
 */
package gr.dorbeno.sfa.data.repos

internal class DataRepositoryBuildCommandClosure4(private val cmd: String) : () -> String {
    override fun invoke(): String {
        return "Params for command $cmd"
    }
}
