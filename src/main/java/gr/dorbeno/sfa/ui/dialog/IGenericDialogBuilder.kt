/*
 * Declares the builder API for a dialog: every setter returns the builder type, so calls can be
 * chained and then end in build, which returns the dialog, or in one of the show calls, which take
 * a fragment manager or an activity and return a String.
 */
package gr.dorbeno.sfa.ui.dialog

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

/**
 * The builder that GenericDialog.builder(id) hands out (GenericDialog.GenericDialogBuilder).
 */
interface IGenericDialogBuilder {
    fun setTitle(title: String): IGenericDialogBuilder

    /**
     * Negative and neutral default to false, so setButtons(true) asks for the positive button
     * alone; the String form defaults them to null in the same way.
     */
    fun setButtons(positive: Boolean, negative: Boolean = false, neutral: Boolean = false): IGenericDialogBuilder

    fun setButtons(positive: String?, negative: String? = null, neutral: String? = null): IGenericDialogBuilder

    fun setLayout(resId: Int): IGenericDialogBuilder

    fun setCancelable(cancelable: Boolean): IGenericDialogBuilder

    fun setData(data: Bundle): IGenericDialogBuilder

    fun setInitViewCallback(action: (View) -> Unit): IGenericDialogBuilder

    fun setPaddingDp(padding: Int): IGenericDialogBuilder

    fun build(): GenericDialog

    fun show(fm: FragmentManager): String

    fun show(activity: AppCompatActivity): String
}
