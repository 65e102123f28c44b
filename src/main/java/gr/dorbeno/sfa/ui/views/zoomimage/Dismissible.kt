package gr.dorbeno.sfa.ui.views.zoomimage

/**
 * Interface used for hiding a image zooming view
 */
interface Dismissible {

    /**
     * Dismiss view
     */
    fun dismiss()
}
