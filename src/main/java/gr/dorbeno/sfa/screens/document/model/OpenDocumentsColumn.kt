/*
 * Lists three column choices: Date, Value and Open.
 */
package gr.dorbeno.sfa.screens.document.model

enum class OpenDocumentsColumn {
    Date,
    Value,
    Open
}
