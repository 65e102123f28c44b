package gr.dorbeno.sfa.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /** Hides the soft keyboard that [view] (the focused view, may be null) holds open. */
    @JvmStatic
    fun hideKeyboard(context: Context, view: View?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val token = view?.windowToken ?: context.getActivity()?.window?.decorView?.windowToken ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }
}
