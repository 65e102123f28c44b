/*
 * Builds a log message that gives only the token's length, never its contents.
 */
package gr.dorbeno.sfa.data.repos

internal class AppRepositoryExtractGalaxyTokenClosure1x2x1(private val token:String):()->String {
    override fun invoke():String {
        return "extracted token is [hidden, ${token.length} chars]"
    }
}
