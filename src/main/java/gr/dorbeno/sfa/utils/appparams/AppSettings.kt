/*
 * Holds one process-wide IPreferences behind a class that cannot be instantiated; setInstance must
 * run before instance(), because reading the unset lateinit throws.
 */
package gr.dorbeno.sfa.utils.appparams

import gr.dorbeno.sfa.data.prefs.IPreferences

class AppSettings private constructor() {
    companion object {
        private lateinit var Instance: IPreferences

        @JvmStatic
        fun setInstance(inst: IPreferences): IPreferences {
            Instance = inst
            return Instance
        }

        @JvmStatic
        fun instance() = Instance
    }
}
