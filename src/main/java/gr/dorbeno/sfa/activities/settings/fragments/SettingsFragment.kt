/*
 * Shows a preference screen built from an XML resource id and a list of extra settings passed as
 * fragment arguments, and lets the hosting activity's view model, reached through SettingsParent,
 * fill in visibility, input types, dropdown entries, titles, summaries and checkbox values.
 * onCreatePreferences loads the XML. onViewCreated appends the extra settings, wires the listeners
 * and translates titles and list entries. onActivityCreated binds the parent and runs the init
 * pass, which repeats whenever the parent's initialize LiveData emits true. Every edit or click is
 * forwarded to preferenceChanged, whose boolean decides whether a change is accepted.
 */
package gr.dorbeno.sfa.activities.settings.fragments

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.settings.model.CustomSetting
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator

class SettingsFragment : PreferenceFragmentCompat() {

  /**
   * Every lookup is keyed by preference key; a null return from a nullable getter leaves that
   * attribute unchanged.
   */
  interface SettingsParent {
    val initialize : LiveData<Boolean>
    fun preferenceChanged(preference : Preference, newValue : Any?) : Boolean
    fun getDropdownEntriesFor(key: String): Map<String, String>?
    fun getSummary(key: String): String?
    fun getInputTypeFor(key: String): Int?
    fun getValue(key: String): String?
    fun getTitle(key: String): String?
    fun getVisibility(key: String): Boolean
  }

  /**
   * Rebuilt on each access, so it includes the extra settings once they are added; only direct
   * children of the screen are listed.
   */
  private val preferences : List<Preference> get() {
    return preferenceManager.preferenceScreen.let { ps ->
      0.until(ps.preferenceCount).map { preferenceManager.preferenceScreen.getPreference(it) }
    }
  }
  /**
   * Must be bound before runInit or any listener reads it, since reading an unset lateinit throws.
   */
  private lateinit var vm : SettingsParent
  /**
   * Kept so showToast can cancel the previous toast, leaving at most one on screen.
   */
  private var toast : Toast? = null
  private val translator : Translator by lazy { Localization }

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    // Bundle.getInt returns 0 for a missing key, so the toast branch runs only when arguments
    // itself is null.
    arguments?.getInt(SETTING_XML)?.let {
      addPreferencesFromResource(it)
    } ?: run {
      showToast("Πρόβλημα ανάγνωσης του αρχείου ρυθμίσεων")
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    ((activity as? CoreActivity<*>)?.vm as? SettingsParent)?.let {
      vm = it
      setUpObservers(it)
      // Runs once right away, so the screen is filled without waiting for an emission.
      runInit()
    } ?: run {
      showToast("Πρόβλημα κατά την εδραίωση επικοινωνίας")
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The extra settings are added first so they also get listeners and translated titles.
    addCustomSettings(arguments?.getParcelableArrayList(SETTING_EXTRAS))
    setUpListeners()
    (preferences).forEach {
      // Titles and list entries are treated as translation keys and replaced by their translated
      // text.
      it.title = getString(it.title.toString())
      (it as? ListPreference)?.apply {
        entries?.let { keys ->
          entries = 0.until(keys.size).map { i -> getString(keys[i].toString()) }.toTypedArray()
        }
      }
    }
  }

  private fun addCustomSettings(list: List<CustomSetting>?) {
    list?.forEach {
      val preference = when (it) {
        is CustomSetting.Other -> Preference(requireContext())
        is CustomSetting.Edit -> EditTextPreference(requireContext())
        is CustomSetting.Check -> CheckBoxPreference(requireContext()).apply {
          // Starts unchecked; updateValues checks it if the parent returns "1".
          setDefaultValue(false)
          isChecked = false
        }
        is CustomSetting.Combo -> ListPreference(requireContext())
      }.apply {
        key = it.key
        title = it.title
        summary = it.summary
      }
      preferenceManager.preferenceScreen.addPreference(preference)
    }
  }

  private fun setUpObservers(vm: SettingsParent) {
    // False emissions are ignored, and observation is tied to the view lifecycle.
    observe(vm.initialize) { if (it) { runInit() } }
  }

  private fun runInit() {
    updateVisibility()
    updateInputTypes()
    // Dropdowns must be set before updateText, because a list summary is mapped through
    // entryValues and entries.
    updateDropDowns()
    updateText()
    updateValues()
  }

  private fun setUpListeners() {
    preferences.forEach {
      if (it.isSelectable) {
        when (it) {
          is ListPreference, is EditTextPreference, is CheckBoxPreference -> {
            // Returning false from preferenceChanged rejects the new value.
            it.setOnPreferenceChangeListener { preference, newValue ->
              vm.preferenceChanged(preference, newValue)
            }
          }
          else -> {
            // Plain preferences report clicks with a null newValue.
            it.setOnPreferenceClickListener { preference ->
              vm.preferenceChanged(preference, null)
            }
          }
        }
      }
    }
  }

  private fun updateVisibility() {
    preferences.forEach {
      it.isVisible = vm.getVisibility(it.key)
    }
  }

  private fun updateInputTypes() {
    preferences.filterIsInstance(EditTextPreference::class.java).forEach {
      val inputType = vm.getInputTypeFor(it.key)
      // Applied when the dialog's EditText is bound, so it only affects later dialogs.
      inputType?.let { type ->
        it.setOnBindEditTextListener { editText ->
          editText.inputType = type
        }
      }
    }
  }

  private fun updateDropDowns() {
    preferences.filterIsInstance(ListPreference::class.java).forEach {
      vm.getDropdownEntriesFor(it.key)?.let { entries ->
        it.entryValues = entries.keys.toTypedArray()
        it.entries = entries.values.toTypedArray()
      }
    }
  }

  private fun updateText() {
    preferences.forEach {
      (vm.getTitle(it.key) ?: it.title?.toString()?.let { text -> getString(text) })?.let { title ->
        it.title = title
      }
      // preferences with a summary provider keep their own summary
      it.summaryProvider ?: run {
        (vm.getSummary(it.key) ?: it.summary?.toString()?.let { text -> getString(text) })?.let { summary ->
          it.summary = when(it) {
            is ListPreference -> findTextForValue(it, summary)
            else -> summary
          }
        }
      }
    }
  }

  private fun updateValues() {
    preferences.forEach {
      vm.getValue(it.key)?.let { value ->
        when(it) {
          is CheckBoxPreference -> {
            // Only "1" checks the box; any other string unchecks it, and other preference types
            // ignore the value.
            it.isChecked = value == "1"
          }
          else -> {}
        }
      }
    }
  }

  /**
   * With entryValues ["a","b"] and entries ["One","Two"], the value "b" yields the translated
   * "Two"; an unmatched or null value gives null, which clears the summary.
   */
  private fun findTextForValue(listPreference: ListPreference?, value: Any?): String? {
    if (value != null && listPreference?.entryValues != null) {
      0.until(listPreference.entryValues.size).forEach {
        if (value == listPreference.entryValues[it]) {
          return getString(listPreference.entries[it].toString())
        }
      }
      return null
    }
    return null
  }

  private fun <L> observe(liveData: LiveData<L>, observer: (L) -> Unit) {
    liveData.observe(viewLifecycleOwner, { value -> observer(value) })
  }

  fun getString(text : String, vararg params : String) : String = translator.translate(text, *params)

  private fun showToast(msg : String) {
    toast?.cancel()
    Toast.makeText(requireContext(), getString(msg), Toast.LENGTH_SHORT).apply {
      toast = this
      show()
    }
  }

  companion object {
    const val TAG = "SettingsFragment"
    private const val SETTING_XML = "SettingsFragment_xml"
    private const val SETTING_EXTRAS = "SettingsFragment_extras"

    /**
     * The extras are copied into an ArrayList because putParcelableArrayList accepts only that
     * type.
     */
    fun newInstance(xml : Int, extras: List<CustomSetting>) : Fragment {
      return SettingsFragment().apply {
        arguments = bundleOf(SETTING_XML to xml).apply { putParcelableArrayList(SETTING_EXTRAS, ArrayList(extras)) }
      }
    }
  }

}
