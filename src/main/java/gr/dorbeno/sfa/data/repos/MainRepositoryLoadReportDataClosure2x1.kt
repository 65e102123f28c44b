package gr.dorbeno.sfa.data.repos

/**
 * Formats the map's entries as `key : value` pairs separated by commas.
 */
internal object MainRepositoryLoadReportDataClosure2x1 : (Map<String, String>) -> CharSequence {
    /**
     * An empty map gives an empty string; the order follows the map's own iteration order.
     */
    override fun invoke(map: Map<String, String>): CharSequence =
        map.entries.map { "${it.key} : ${it.value}" }.joinToString(", ")
}
