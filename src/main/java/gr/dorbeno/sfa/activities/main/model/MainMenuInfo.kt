/*
 * Groups three text fields with optional image bytes; userImage is nullable, so readers must
 * handle its absence.
 */
package gr.dorbeno.sfa.activities.main.model

data class MainMenuInfo(
        val name: String,
        val userName: String,
        val company: String,
        val userImage: ByteArray?
)
