/*
 * Callback that the gallery's close button invokes through dismiss().
 */
package gr.dorbeno.sfa.ui.views.image_gallery

interface Dismissible {
    fun dismiss()
}
