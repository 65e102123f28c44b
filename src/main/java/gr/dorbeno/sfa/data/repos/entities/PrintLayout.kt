package gr.dorbeno.sfa.data.repos.entities

/**
 * One layout of printing/layouts.xml, named "<setting>_<layout>"; of several that match, the one
 * with the highest priority whose conditions all hold for the header is used.
 */
data class PrintLayout(
    val name: String,
    val priority: Int = 0,
    val conditions: Map<String, String> = emptyMap(),
    val header: String = "",
    val detail: String = "",
    val footer: String = "",
    /** Detail lines per page; 0 prints one continuous page. */
    val lines: Int = 0
)
