/*
 * Decides whether a command or context action is allowed for a module. None allows nothing, Sales
 * allows everything, and Collection allows only commands whose text contains one of a fixed list
 * of paths.
 */
package gr.dorbeno.sfa.data.repos.entities

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction

enum class Module(val value: Int) {
    None(0),
    Sales(1),
    Collection(2);

    companion object {
        /**
         * Built once on first access. Matching is by substring, so a command containing any of
         * these anywhere in its text is allowed.
         */
        val collectionCommands: List<String> by lazy {
            listOf(
                "anew/customers/",
                "anew/contacts/",
                "anew/appoints/",
                "anew/collections/",
                "anew/day_totals/",
                "anew/reports/incoming_messages.vwd",
                "anew/reports/total_receipts.vwd",
                "anew/shifts/",
                "anew/batches/"
            )
        }
    }

    fun allow(command: String) = when (this) {
        None -> false
        Sales -> true
        // For example "anew/customers/edit.vwd" is allowed because it contains "anew/customers/".
        Collection -> collectionCommands.firstOrNull { command.contains(it) } != null
    }

    fun allow(action: ContextAction) = when (this) {
        None -> false
        Sales -> true
        // The appointment check runs before the path list because "anew/appoints/" would otherwise
        // let that command through.
        Collection -> {
            // Creating an appointment of type 9 is not allowed in the collection module
            if (action.command == "anew/appoints/createnew.vwd" && action.params.count { it.name == "type" && it.value == "9" } > 0) false
            else collectionCommands.firstOrNull { action.command.contains(it) } != null
        }
    }
}
