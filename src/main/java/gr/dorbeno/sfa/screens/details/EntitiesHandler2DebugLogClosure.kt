/*
 * Builds a readable log line for an SQL statement by inlining its converted parameters, and falls
 * back to the raw SQL and parameters if formatting fails.
 */
package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.utils.toDbVal

internal class EntitiesHandler2DebugLogClosure(private val pair: Pair<String, Array<String>>) : () -> String {
    override fun invoke(): String {
        return try {


            var sql = pair.first
            val params = pair.second.map { it.toDbVal() }
            // A literal % in the SQL or too few parameters makes format throw, which sends it to
            // the fallback.
            sql = sql.replace("?", "%s")
            sql = String.format(sql, *params.toTypedArray())

            "Executing " + sql + " "

        } catch (t: Throwable) {
            "Executing " + pair.first + " with params " + pair.second + " "
        }
    }
}
