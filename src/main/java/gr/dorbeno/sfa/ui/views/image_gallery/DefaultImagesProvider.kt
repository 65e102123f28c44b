/*
 * Empty provider: count is zero and thumbnailPaths is a new empty list, so the gallery shows
 * nothing.
 */
package gr.dorbeno.sfa.ui.views.image_gallery

class DefaultImagesProvider : ImagesProvider {

    override fun getImage(index: Int): ItemImage {
        return ItemImage("test", 1)
    }

    override val count: Int
        get() = 0

    override val thumbnailPaths: ArrayList<String>
        get() = ArrayList()
}
