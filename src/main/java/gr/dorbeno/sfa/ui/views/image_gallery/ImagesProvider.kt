/*
 * Source of gallery images: a count, and an image for each index below it.
 */
package gr.dorbeno.sfa.ui.views.image_gallery

interface ImagesProvider {
    fun getImage(index: Int): ItemImage
    val count: Int
    val thumbnailPaths: ArrayList<String>
}
