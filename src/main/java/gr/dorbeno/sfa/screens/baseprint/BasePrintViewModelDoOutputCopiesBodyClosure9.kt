/*
 * Wraps the given print intent in a system chooser titled with the view model's lookup of "Open
 * with...". The context argument is not used.
 */
package gr.dorbeno.sfa.screens.baseprint

import android.content.Context
import android.content.Intent

internal class BasePrintViewModelDoOutputCopiesBodyClosure9(private val viewModel: BasePrintViewModel<*>, private val printIntent: Intent) : (Context) -> Intent {
    override fun invoke(context: Context): Intent {
        return Intent.createChooser(printIntent, viewModel.getString("Open with..."))
    }
}
