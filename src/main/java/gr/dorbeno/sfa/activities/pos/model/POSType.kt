/*
 * Describes one payment option: its provider, web flag and display text.
 */
package gr.dorbeno.sfa.activities.pos.model

data class POSType(val provider: POSProvider, val isWeb: Boolean, val description: String)
