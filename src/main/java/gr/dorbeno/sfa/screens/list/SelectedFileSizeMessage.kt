/*
 * Builds a text comparing the new size in results[0] and results[1] with the Bitmap's width and
 * height.
 */
package gr.dorbeno.sfa.screens.list

import android.graphics.Bitmap

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class SelectedFileSizeMessage(private val results: Array<Int>, private val img: Bitmap) :
    Lambda<String>(0), Function0<String> {
    override fun invoke(): String {
        return "NewSizeImage " + results[0] + "X" + results[1] + " OldSizeImage " + img.getWidth() + "X" + img.getHeight()
    }
}
