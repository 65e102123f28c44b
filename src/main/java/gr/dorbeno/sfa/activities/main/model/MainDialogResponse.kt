/*
 * Typed dialog answers: Ignore comes from the neutral button, Cancel from any other code.
 */
package gr.dorbeno.sfa.activities.main.model

enum class MainDialogResponse {
    Yes, No, Ignore, Cancel
}
