package gr.dorbeno.sfa.ui.views.zoomimage

import android.os.Environment

import gr.dorbeno.sfa.SFA

import java.io.File
import java.util.UUID

/**
 * Provides the images for an SFA item
 *
 * For each item a list of file of the following type is expected:
 * [itemId]_[order_no].jpg
 * And the thumbnail has the following format:
 * [itemId]_[order_no]_Thumb.jpg
 *
 */
class SFAItemImagesProvider(private val itemID: String) : ImagesProvider {

    private val mImages = ArrayList<ItemImage>()

    /**
     * Get image
     *
     * @return      image to view
     */
    override fun getImage(index: Int): ItemImage = mImages[index]

    /**
     * Get thumbnail images
     *
     * @return      thumbnail images
     */
    override val thumbnailPaths: ArrayList<String>
        get() = ArrayList<String>(mImages.map { it.thumbName })

    /**
     * Get image count
     *
     * @return      image count
     */
    override val count: Int

    /**
     * Constructor
     *
     */
    init {
        setupImageFiles()
        // Fixed once here; files added or removed later are not reflected in count.
        count = mImages.size
    }

    /**
     * Set-up image files based on the file structure in the file system for this item
     *
     */
    private fun setupImageFiles() {
        val directoryNamePath = Environment.getDataDirectory().path + "/data/" + SFA.context.packageName + "/files/images/"
        // listFiles returns null when the directory is missing, which the next line turns into an
        // empty list.
        val imageFiles = File(directoryNamePath).listFiles { _, name -> name.startsWith(itemID + "_") && name.endsWith(".jpg") }
        val files = imageFiles?.map { it.name } ?: emptyList()
        mImages.clear()

        for (file in files.filter { !it.contains("Thumb") }) {
            // For item "A1", "A1_3.jpg" gives "3"; a name whose middle is not an integer makes
            // toInt throw and fails construction.
            val number: String = file.replace(itemID + "_", "").replace(".jpg", "")
            val itemImage = ItemImage(file, number.toInt())
            // With no matching "_Thumb.jpg" file, a random UUID is stored so each thumbnail path
            // stays distinct and names no existing file.
            itemImage.thumbName = files.firstOrNull { it == file.replace(".jpg", "_Thumb.jpg") }
                    ?: UUID.randomUUID().toString()
            mImages.add(itemImage)
        }
        if (mImages.size > 1) {
            // Order follows the parsed number, not the file listing order, so index 0 is the
            // lowest-numbered image.
            mImages.sortBy { it.number }
        }
    }
}
