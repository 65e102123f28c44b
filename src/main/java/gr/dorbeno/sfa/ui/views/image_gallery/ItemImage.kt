/*
 * Pairs an image file name and its sort number with a settable thumbnail name.
 */
package gr.dorbeno.sfa.ui.views.image_gallery

class ItemImage(val imageName: String, val number: Int) {
    var thumbName: String = ""
}
