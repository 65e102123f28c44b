package gr.dorbeno.sfa.ui.views.zoomimage

/**
 * Model wrapper of an image
 *
 */
class ItemImage(val imageName: String, val number: Int) {
    /**
     * Set after construction by the images provider; stays empty unless a provider assigns it.
     */
    var thumbName = ""
}
