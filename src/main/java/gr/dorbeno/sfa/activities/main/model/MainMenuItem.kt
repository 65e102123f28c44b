/*
 * Models main menu entries as a closed set of headers and commands, where a command carries its
 * command string, parameters and a parent string.
 */
package gr.dorbeno.sfa.activities.main.model

import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition

sealed class MainMenuItem {
    /**
     * These base defaults are never used by the two subclasses, which both take id and enabled
     * through their constructors.
     */
    open val enabled: Boolean = true
    open val id: String = ""

    data class Header(
        override val id: String,
        val title: String,
        val visible: Boolean,
        override val enabled: Boolean,
        val iconRes: Int?,
        var expanded: Boolean = true
    ) : MainMenuItem()

    data class Command(
        override val id: String,
        val parent: String,
        val title: String,
        val icon: String?,
        val command: String,
        val params: Map<String, String>,
        val exception: SelectorsGroupDefinition?,
        val visible: Boolean,
        override val enabled: Boolean,
        val voice: String?
    ) : MainMenuItem()
}
