package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.utils.toDbVal

internal class EntitiesHandler2DebugLogClosure(private val pair: Pair<String, Array<String>>) : () -> String {
    override fun invoke(): String {
        return try {


            var p = pair.first
            val params = pair.second.map { it.toDbVal() }
            // Placeholders become format specifiers, e.g. "a=? and b=?" with ["1","x"] gives "a=1
            // and b=x" after toDbVal.
            p = p.replace("?", "%s")
            p = String.format(p, *params.toTypedArray())

            "Executing " + p + " "

        } catch (t: Throwable) {
            "Executing " + pair.first + " with params " + pair.second + " "
        }
    }
}
