/*
 * Lists an item's JPEG images once, at construction, from the app's files/images directory, and
 * serves them to the gallery ordered by number.
 */
package gr.dorbeno.sfa.ui.views.image_gallery

import android.os.Environment

import gr.dorbeno.sfa.SFA

import java.io.File
import java.io.FilenameFilter
import java.util.UUID

class SFAItemImagesProvider(private val itemID: String) : ImagesProvider {

    private val mImages = ArrayList<ItemImage>()

    init {
        setupImageFiles()
    }

    /**
     * With itemID 12, the files 12_2.jpg, 12_1.jpg and 12_1_Thumb.jpg all pass the filter. The
     * Thumb file is skipped as a main image, 12_1.jpg gets number 1 with thumbnail 12_1_Thumb.jpg,
     * and sorting puts it first.
     */
    private fun setupImageFiles() {
        val imagesPath = "${Environment.getDataDirectory().path}/data/${SFA.context.packageName}/files/images/"
        val fileFilter = FilenameFilter { _, name ->
            name.startsWith("${itemID}_") && name.endsWith(".jpg")
        }
        // When listFiles returns null, the list is empty and count is zero.
        val fileNames = File(imagesPath).listFiles(fileFilter)?.map { it.name } ?: emptyList()
        mImages.clear()
        fileNames.filter { !it.contains("Thumb") }.forEach { name ->
            val number = name.replace("${itemID}_", "").replace(".jpg", "")
                    .toInt()
            val image = ItemImage(name, number)
            // Falls back to a random name when no thumbnail file exists
            image.thumbName = fileNames.firstOrNull { it == name.replace(".jpg", "_Thumb.jpg") }
                    ?: UUID.randomUUID().toString()
            mImages.add(image)
        }

        if (mImages.size > 1) {
            mImages.sortBy { it.number }
        }
    }

    override val count: Int
        get() = mImages.size

    override val thumbnailPaths: ArrayList<String>
        get() = ArrayList(mImages.map { it.thumbName })

    /**
     * Indexes follow the sorted order; an index outside 0 until count throws
     * IndexOutOfBoundsException.
     */
    override fun getImage(index: Int): ItemImage {
        return mImages[index]
    }
}
