package gr.dorbeno.sfa.ui.views.zoomimage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout
import com.ortiz.touchview.TouchImageView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.toDP
import gr.dorbeno.sfa.utils.caching.images.BitmapWorkerTask
import gr.dorbeno.sfa.utils.caching.images.ImageInfo

/**
 * Image zooming view
 *
 */
class ZoomImageView : androidx.constraintlayout.widget.ConstraintLayout, View.OnClickListener {
    /**
     * Image view to show the selected image.
     */
    private val mMainImage: TouchImageView by lazy {
        findViewById<TouchImageView>(R.id.zoom_image_main_image)
    }
    /**
     * Reference to the object set for this view.
     */
    private var mImagesProvider: ImagesProvider = DefaultImagesProvider()
    /**
     * Layout to show image thumbnails.
     */
    private val mThumbsLayout: FlexboxLayout by lazy {
        findViewById<FlexboxLayout>(R.id.zoom_image_flex)
    }
    /**
     * Parent object from where this object was called,
     * which can be dismissed by this view.
     */
    var dismissibleParent: Dismissible? = null
    /**
     * Button to close view.
     */
    private val mCloseButton: View by lazy {
        findViewById<View>(R.id.zoom_image_close)
    }
    /**
     * Button to show previous image.
     */
    private val mPreviousButton: View by lazy {
        findViewById<View>(R.id.zoom_image_left_button)
    }
    /**
     * Button to show next image.
     */
    private val mNextButton: View by lazy {
        findViewById<View>(R.id.zoom_image_right_button)
    }
    /**
     * Index of image currently being shown.
     */
    private var currentImageIndex = 0
    /**
     * Image size, converted from 100 DPs
     */
    private val imageSize: Int by lazy { 100.toDP(context) }

    /**
     * {@inheritDoc}
     */
    constructor(context: Context) : super(context) {
        initialize()
    }

    /**
     * {@inheritDoc}
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    /**
     * Initialization
     */
    private fun initialize() {
        // Must inflate before the lazy views below are first read, or findViewById returns null.
        inflate(context, R.layout.view_zoom_image, this)
        mPreviousButton.setOnClickListener {
            // Show previous image
            showPreviousImage()
        }
        mNextButton.setOnClickListener {
            // Show next image
            showNextImage()
        }
        mCloseButton.setOnClickListener {
            // Call dismiss
            dismiss()
        }
    }

    /**
     * Set the object that provides the images for this view
     */
    fun setImagesProvider(provider: ImagesProvider) {
        // Does not reload; call loadImages afterwards to show the new provider's images.
        mImagesProvider = provider
    }

    /**
     * Load Image thumbnails to thumbnail list
     */
    fun loadImages() {
        // Empty thumbnail list
        mThumbsLayout.removeAllViews()

        // Create a new view and a new task to load the thumbnail for each image
        for (i in 0 until mImagesProvider.count) {

            // Create view
            val imageViewItem = createNewThumbnailImage(i)
            // Thumbnails are added in index order, matching their tags.
            mThumbsLayout.addView(imageViewItem)

            // Create and execute asynchronous loading of the thumbnail image
            loadBitmap(imageViewItem, mImagesProvider.getImage(i).thumbName)
        }

        // Select the first item
        if (mImagesProvider.count > 0) {
            // Guarded because getImage on an empty provider would throw for index 0.
            selectImage(0)
        }
    }

    /**
     * Create a new view to load image onto
     */
    private fun createNewThumbnailImage(index: Int): ImageView {
        // Create object
        val imageViewItem = ImageView(context)

        // Set-up layout
        val margin: Int = context.resources.getDimension(R.dimen.margin).toInt()
        // Thumbnails are square, imageSize on each side, plus the shared margin on all four sides.
        val layoutParams = ViewGroup.MarginLayoutParams(imageSize, imageSize)
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        layoutParams.topMargin = margin
        layoutParams.bottomMargin = margin
        imageViewItem.layoutParams = layoutParams

        // Set-up tag and on-click listener to be triggered when the key
        // object of image should be selected
        imageViewItem.tag = index
        imageViewItem.setOnClickListener(this)

        return imageViewItem
    }

    /**
     * Load image to given view asynchronously
     */
    private fun loadBitmap(imageView: ImageView, imageName: String) {
        val imageInfo = ImageInfo()
        imageInfo.imagePath = imageName
        // The main image is also requested at thumbnail size.
        imageInfo.imageWidth = imageSize
        imageInfo.imageHeight = imageSize
        imageInfo.itemImage = true

        val color = context.getAttrColor(R.attr.colorPrimaryLight)
        val bitmapWorkerTask = BitmapWorkerTask(imageView, null, color)
        // Loading runs asynchronously, so the image may appear after this method returns.
        bitmapWorkerTask.execute(imageInfo)
    }

    /**
     * Select image and show to main image view
     */
    private fun selectImage(imageIndex: Int) {

        // Set current image
        currentImageIndex = imageIndex
        val image = mImagesProvider.getImage(imageIndex)

        // Load image
        mMainImage.resetZoom()
        loadBitmap(mMainImage, image.imageName)

        // Show border for the current image
        showImageBorder(imageIndex)
    }

    /**
     * On item click listener.
     */
    override fun onClick(view: View?) {
        // Call selectImage
        selectImage(view?.tag as Int)
    }

    /**
     * Show previous image
     */
    private fun showPreviousImage() {
        // Check that image index to be displayed
        // still in valid range
        if (currentImageIndex > 0) {
            // If in valid  range, then show image
            selectImage(currentImageIndex - 1)
        }
    }

    /**
     * Show next image
     */
    private fun showNextImage() {
        // Check that image index to be displayed
        // still in valid range
        if (currentImageIndex < mImagesProvider.count - 1) {
            // If in valid  range, then show image
            selectImage(currentImageIndex + 1)
        }
    }

    /**
     * Call this object's dismissible parent.
     */
    private fun dismiss() {
        // Call dismissibleParent
        dismissibleParent?.dismiss()
    }

    /**
     * Show border around given image
     */
    private fun showImageBorder(imageIndex: Int) {
        // Loop through each image and either add a border or clear one,
        // depending on whether it is the selected image
        for (i in 0 until mThumbsLayout.childCount) {
            val view = mThumbsLayout.getChildAt(i)

            // Tags hold the Int index set in createNewThumbnailImage, so boxed equality with
            // imageIndex matches only the selected thumbnail.
            if (view.tag == imageIndex) {
                // If the current view is the target image,
                // then set background to drawable
                view.background = ContextCompat.getDrawable(context, R.drawable.selected_image_border)
            } else if (view is ImageView) {
                // Otherwise, if it is an image view,
                // then clear the background
                view.setBackground(null)
            }
        }
    }
}
