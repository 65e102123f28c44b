/*
 * Maps the integer device states 0, 1 and 2 to named constants.
 */
package gr.dorbeno.sfa.data.api.entities

enum class DeviceStatus(val value: Int) {
    UNREGISTERED(0),
    INACTIVE(1),
    REGISTERED(2);

    companion object {
        /**
         * Compares the input with each constant's value in turn: 2 gives REGISTERED, while 3 or -1
         * throws.
         */
        @JvmStatic
        fun fromValue(value: Int): DeviceStatus {
            if (value == UNREGISTERED.value) return UNREGISTERED
            if (value == INACTIVE.value) return INACTIVE
            if (value == REGISTERED.value) return REGISTERED

            throw IllegalArgumentException("value: $value does not fall within the required range: 0..2")
        }
    }
}
