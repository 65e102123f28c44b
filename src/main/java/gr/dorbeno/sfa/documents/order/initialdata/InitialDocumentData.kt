/*
 * Carries a document's starting header values by name and its starting line rows, both exposed
 * read-only.
 */
package gr.dorbeno.sfa.documents.order.initialdata

import gr.dorbeno.sfa.db.cursor.CursorRow

class InitialDocumentData(val id: Int) {
    private val _lines = mutableListOf<CursorRow>()
    val initialLines: List<CursorRow> = _lines

    private val _header = mutableMapOf<String, String?>()
    val initialData: Map<String, String?> = _header

    fun addParameter(name: String, value: String?) {
        _header[name] = value
    }

    fun setPayload(lines: List<CursorRow>) {
        // Clearing first makes each call replace the previous lines rather than append to them.
        _lines.clear()
        _lines.addAll(lines)
    }
}
