package gr.dorbeno.sfa.ui.commands

/**
 * Convert command value to boolean, default false.
 *
 * @return true if the value starts with "t" or "!f" (ignoring case), or is "1" or "!0"
 */
fun List<PassedParamForCommand>.getBool(key:String, default: Boolean = false):Boolean {
    // Key match ignores case and the first matching entry wins over later duplicates.
    firstOrNull { it.name.equals(key, true) }
        ?.value?.apply {
            // Inside apply, this return leaves getBool itself, so a present value never falls
            // through to the default; any other text yields false.
            return startsWith("t", true)
                    || this == "1"
                    || startsWith("!f", true)
                    || this == "!0"
        }
    return default
}

/**
 * Convert command value to string, default null.
 */
fun List<PassedParamForCommand>.getString(key:String, default: String? = null): String? =
    firstOrNull { it.name.equals(key, true) }?.value ?: default

/**
 * Convert command value to List<String>, default empty list.
 * If value is "value1|value2|value..." return ["value1", "value2", "value..."]
 * If value is "value1" return ["value1"]
 */
fun List<PassedParamForCommand>.getList(key:String, default:List<String> = emptyList()): List<String> = getString(key)?.split("|") ?: default
