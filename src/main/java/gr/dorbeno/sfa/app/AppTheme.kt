/*
 * Defines seven themes with numeric values and parses them back from strings.
 */
package gr.dorbeno.sfa.app

/** Provides a definition of the application's theme */
enum class AppTheme(val value: Int) {
    LightGray(0),
    LightBlue(1),
    DarkBlue(2),
    LightRed(3),
    DarkRed(4),
    LightGreen(5),
    DarkGreen(6);

    companion object {
        /**
         * Matches the string form of a value; null, "0" and unknown strings such as "7" fall back
         * to LightGray.
         */
        @JvmStatic
        fun fromValue(value: String?): AppTheme = when (value) {
            "1" -> LightBlue
            "2" -> DarkBlue
            "3" -> LightRed
            "4" -> DarkRed
            "5" -> LightGreen
            "6" -> DarkGreen
            else -> LightGray
        }
    }
}
