package gr.dorbeno.sfa.data.repos.entities

/**
 * Both flags are fixed at construction; a change of state needs a new instance.
 */
data class DeviceState(val isPortrait: Boolean, val isSmallTablet: Boolean)
