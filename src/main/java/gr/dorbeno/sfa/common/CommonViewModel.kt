/*
 * Gives screen view models shared LiveData channels for loading state, snackbar warnings, titled
 * messages, toasts and screen commands. Text passed to the warning, message and toast helpers is
 * translated first. Those helpers post their values, so they can be called off the main thread.
 * Subclasses supply only the final reportError, which the other overloads feed into. showInsights
 * reads parameters from a context action, resolves a key against a cursor row and emits a command.
 */
package gr.dorbeno.sfa.common

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.viewmodel.SingleLiveEvent

abstract class CommonViewModel(application: Application) : AndroidViewModel(application) {
    protected val translator by lazy { Localization }

    val app: Application
        get() = this.getApplication()

    private val _loading = MutableLiveData<Boolean>(false)
    val loading: LiveData<Boolean> = _loading

    private val _snackBar = SingleLiveEvent<Pair<String, Boolean>>()
    val snackBar: LiveData<Pair<String, Boolean>> = _snackBar

    private val _message = SingleLiveEvent<Pair<String, String?>>()
    val message: LiveData<Pair<String, String?>> = _message

    private val _toast = SingleLiveEvent<String>()
    val toast: LiveData<String> = _toast

    var snackBarDuration: Int = 1
        protected set

    val command = SingleLiveEvent<ScreenCommand>()

    fun reportError(error: String?) {
        reportError(error, false)
    }

    fun reportError(error: String?, silent: Boolean) {
        reportError(Throwable(error), silent)
    }

    /**
     * Translates the message and keeps the original cause but not the error itself, then reports
     * it as not silent; a null message stays null.
     */
    fun reportError(error: Throwable) {
        reportError(Throwable(error.message?.run { getString(this) }, error.cause), false)
    }

    abstract fun reportError(error: Throwable, silent: Boolean)

    @JvmOverloads
    fun setLoading(isLoading: Boolean, now: Boolean = false) {
        if (now) _loading.value = isLoading
        else _loading.postValue(isLoading)
    }

    @JvmOverloads
    fun showWarning(message: String?, isError: Boolean = false, vararg args: String) {
        message?.run {
            val stringToShow = this@CommonViewModel.getString(message, *args)
            _snackBar.postValue(Pair(stringToShow, isError))
        }
    }

    fun showMessage(message: String?, title: String? = null) {
        message?.run {
            _message.postValue(getString(message) to title?.run { getString(title) })
        }
    }

    fun showToast(message: String?, vararg args: String) {
        message?.run { _toast.postValue(getString(message, *args)) }
    }

    fun getString(@StringRes stringResId: Int): String = app.getString(stringResId)

    fun getString(string: String, vararg formatArgs: String): String =
        this@CommonViewModel.translator.translate(string, *formatArgs)

    fun showInsights(action: ContextAction, data: CursorRow) {
        // Parameter names match regardless of case; a types value such as "a|b,c" splits on either
        // separator into [a, b, c].
        val key = action.params.find { it -> it.name.equals("key", true) }?.value
        val entity = action.params.find { it -> it.name.equals("entity", true) }?.value
        val types = action.params.find { it -> it.name.equals("types", true) }?.value?.split('|', ',')?.toList()

        // The checks run in this order, and the first missing parameter ends the call with a
        // warning that names it.
        if (key.isNullOrBlank()) return showWarning("Λάθος παραμετροποίηση ερωτήματος,δεν βρέθηκε η παράμετρος %s", false, "key")
        if (entity.isNullOrBlank()) return showWarning("Λάθος παραμετροποίηση ερωτήματος,δεν βρέθηκε η παράμετρος %s", false, "entity")
        if (types.isNullOrEmpty()) return showWarning("Λάθος παραμετροποίηση ερωτήματος,δεν βρέθηκε η παράμετρος %s", false, "types")


        // The key is resolved against the given row; a blank result gives a warning with the key
        // itself as its argument, and no command is posted.
        val keyValue = DataBindingResolver.resolve(key, RowColumnBrowser(data))
        if (keyValue.isNullOrBlank()) return showWarning("Δεν μπόρεσε να φορτωθεί τιμή για το %s", false, key)

        command.postValue(ScreenCommand.ShowInsights(action.title, keyValue, entity, types))
    }
}
