/*
 * Holds shift settings, and every flag defaults to false when not given.
 */
package gr.dorbeno.sfa.activities.main.model

data class ShiftConfig(val mandatory: Boolean = false,
                       val denyMultiple: Boolean = false,
                       val enabled: Boolean = false)
