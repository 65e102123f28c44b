/*
 * Lists the four answers a dialog can give, with Cancel for unknown buttons.
 */
package gr.dorbeno.sfa.main.model

enum class MainDialogResponse {
    Yes,
    No,
    Ignore,
    Cancel
}
