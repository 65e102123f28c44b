package gr.dorbeno.sfa.ui.views.zoomimage

/**
 * Interface used for the images in the zoom image view
 *
 */
interface ImagesProvider {

    /**
     * Get image
     *
     * @return      image to view
     */
    fun getImage(index: Int): ItemImage

    /**
     * Get thumbnail images
     *
     * @return      thumbnail images
     */
    val thumbnailPaths: ArrayList<String>

    /**
     * Get image count
     *
     * @return      image count
     */
    val count: Int
}
