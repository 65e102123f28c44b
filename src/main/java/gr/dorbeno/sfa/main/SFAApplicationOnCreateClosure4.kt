package gr.dorbeno.sfa.main

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import gr.dorbeno.sfa.data.prefs.AppPreferences

internal class SFAApplicationOnCreateClosure4(private val preferences: AppPreferences) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        // Reading result of a failed task throws; any such failure is swallowed and preferences
        // stay untouched.
        try {
            val token = task.result
            // The key is stored and flagged as changed only when a non-null token differs from the
            // stored one, so a repeated token never sets the flag.
            if (token != null && preferences.firebaseKey != token) {
                // A key that differs from firebaseKeySent is what marks it as changed, so the
                // repository sends it with the next login.
                preferences.firebaseKey = token
            }
        } catch (ex: Throwable) {
        }
    }
}
