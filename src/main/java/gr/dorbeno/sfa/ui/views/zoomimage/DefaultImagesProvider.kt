package gr.dorbeno.sfa.ui.views.zoomimage

/**
 * This provides the default implementation. Does not do anything.
 */
class DefaultImagesProvider : ImagesProvider {

    /**
     * Get image. For this implementation, it returns a test image
     *
     * @return      image to view
     */
    override fun getImage(index: Int): ItemImage = ItemImage("test", 1)

    /**
     * Gets thumbnail paths. For this implementation, it returns an empty list
     *
     * @return      thumbnail images
     */
    override val thumbnailPaths: ArrayList<String>
        get() = ArrayList()

    /**
     * Gets image count. For this implementation, it returns 0
     *
     * @return      image count
     */
    override val count: Int = 0
}
