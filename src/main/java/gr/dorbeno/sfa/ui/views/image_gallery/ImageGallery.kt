/*
 * A view that shows one large zoomable image with previous, next and close buttons above a row of
 * thumbnails, all fed from an ImagesProvider. Both constructors inflate the layout, and the lazy
 * view lookups resolve only after that. Callers set a provider and then call loadImages, which
 * rebuilds the thumbnail row, starts a bitmap load for each thumbnail and selects the first image.
 * Every selection, from a thumbnail tap or an arrow button, goes through selectImage. Closing is
 * passed on to dismissibleParent.
 */
package gr.dorbeno.sfa.ui.views.image_gallery

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.ui.views.zoom.ZoomImageView
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.toDP
import gr.dorbeno.sfa.utils.caching.images.BitmapWorkerTask
import gr.dorbeno.sfa.utils.caching.images.ImageInfo

class ImageGallery : ConstraintLayout, View.OnClickListener {
    /**
     * Provider index of the image in the main view; the previous and next buttons step from it.
     */
    private var currentImageIndex: Int = 0
    /**
     * Receives the close button's dismiss; while it is null, close does nothing.
     */
    var dismissibleParent : Dismissible? = null

    /**
     * Reports zero images, so loadImages adds nothing until a real provider is set.
     */
    private var mImagesProvider: ImagesProvider = DefaultImagesProvider()
    /**
     * Each lookup runs on first access, which must come after the inflate in initialize.
     */
    private val mPreviousButton: View by lazy { findViewById<View>(R.id.zoom_image_left_button) }
    private val mNextButton: View by lazy { findViewById<View>(R.id.zoom_image_right_button) }
    private val mMainImage: ZoomImageView by lazy { findViewById<ZoomImageView>(R.id.zoom_image_main_image) }
    private val mThumbsLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.zoom_image_flex) }
    private val mCloseButton: View by lazy { findViewById<View>(R.id.zoom_image_close) }
    /**
     * 100dp in pixels, used as the thumbnail's width and height and as the decode size for every
     * bitmap, the main image included.
     */
    private val imageSize by lazy { 100.toDP(context) }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        inflate(context, R.layout.view_zoom_image, this)
        mPreviousButton.setOnClickListener { showPreviousImage() }
        mNextButton.setOnClickListener { showNextImage() }
        mCloseButton.setOnClickListener { dismiss() }
    }

    /**
     * Nothing is redrawn here; call loadImages afterwards.
     */
    fun setImagesProvider(provider : ImagesProvider) {
        mImagesProvider = provider
    }

    /**
     * Calling again replaces the row rather than appending. With a count of 3, thumbnails tagged
     * 0, 1 and 2 are added and the main image shows index 0.
     */
    fun loadImages() {
        mThumbsLayout.removeAllViews()
        for (i in 0 until mImagesProvider.count) {
            val imageView = createNewThumbnailImage(i)
            mThumbsLayout.addView(imageView)
            // Thumbnails load from thumbName, while the main image loads from imageName.
            loadBitmap(imageView, mImagesProvider.getImage(i).thumbName)
        }
        if (mImagesProvider.count > 0) {
            selectImage(0)
        }
    }

    private fun createNewThumbnailImage(index: Int): ImageView {
        val imageView = ImageView(context)
        val margin = context.resources.getDimension(R.dimen.margin).toInt()
        // Square thumbnail with the same R.dimen.margin on all four sides.
        val layoutParams = ViewGroup.MarginLayoutParams(imageSize, imageSize)
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        layoutParams.topMargin = margin
        layoutParams.bottomMargin = margin
        imageView.layoutParams = layoutParams
        // The tag holds the provider index, which onClick and showImageBorder read back.
        imageView.tag = index
        imageView.setOnClickListener(this)
        return imageView
    }

    /**
     * Requests a decode at imageSize by imageSize through BitmapWorkerTask, with a progress color
     * taken from the theme attribute.
     */
    private fun loadBitmap(imageView: ImageView, imageName: String) {
        val imageInfo = ImageInfo().apply {
            imagePath = imageName
            imageWidth = imageSize
            imageHeight = imageSize
            itemImage = true
        }
        val progressColor = context.getAttrColor(R.attr.colorPrimaryLight)
        BitmapWorkerTask(imageView, null, progressColor).execute(imageInfo)
    }

    /**
     * The index is stored first so the arrow buttons move from the new position. The transform is
     * reset so the new image does not keep the previous zoom and pan.
     */
    private fun selectImage(imageIndex: Int) {
        currentImageIndex = imageIndex
        val imageData = mImagesProvider.getImage(imageIndex)
        loadBitmap(mMainImage, imageData.imageName)
        mMainImage.setTransformation(0,0)
        showImageBorder(imageIndex)
    }

    /**
     * Only thumbnails register this listener, and each thumbnail's tag holds an Int index.
     */
    override fun onClick(v: View?) {
        selectImage(v?.tag as kotlin.Int)
    }

    /**
     * At index 0 nothing happens.
     */
    private fun showPreviousImage() {
        if (currentImageIndex > 0) {
            currentImageIndex--
            selectImage(currentImageIndex)
        }
    }

    private fun showNextImage() {
        // With a count of 3, pressing next at index 2 does nothing.
        if (currentImageIndex < mImagesProvider.count - 1) {
            selectImage(currentImageIndex + 1)
        }
    }

    private fun dismiss() {
        dismissibleParent?.dismiss()
    }

    /**
     * Only the child whose tag equals imageIndex gets the border drawable; the border is cleared
     * on every other ImageView child.
     */
    private fun showImageBorder(imageIndex: Int) {
        for (i in 0 until mThumbsLayout.childCount) {
            val imageView = mThumbsLayout.getChildAt(i)
            if (imageView.tag == imageIndex) {
                imageView.background = ContextCompat.getDrawable(context, R.drawable.selected_image_border)
            } else {
                if (imageView is ImageView) {
                    imageView.background = null
                }
            }
        }
    }
}
