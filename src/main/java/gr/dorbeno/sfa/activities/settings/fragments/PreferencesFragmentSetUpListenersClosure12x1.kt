/*
 * Sets an EditTextPreference's edit field to plain number input, with no signed or decimal flags,
 * whenever the preference binds it.
 */
package gr.dorbeno.sfa.activities.settings.fragments

import android.text.InputType
import android.widget.EditText

import androidx.preference.EditTextPreference

internal object PreferencesFragmentSetUpListenersClosure12x1 : EditTextPreference.OnBindEditTextListener {
    override fun onBindEditText(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }
}
