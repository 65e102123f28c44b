/*
 * Loads one image on a background thread and shows it in an ImageView, falling back to a tinted
 * placeholder when the file is missing or decoding fails. Item images are decoded at full size
 * from the app's files/images directory. Other images come from assets and are downsampled by a
 * power of two toward the requested width and height. A decoded bitmap is put in the shared LRU
 * cache under the ImageInfo key unless that key already holds one.
 */
package gr.dorbeno.sfa.utils.caching.images;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.core.widget.ImageViewCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.utils.ContextExtKt;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<ImageInfo, Void, Bitmap> {

    /**
     * Held weakly so that a pending task does not keep a discarded view alive; onPostExecute does
     * nothing once the view is gone.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Context mContext;
    /**
     * May be null, in which case nothing is cached.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private final int mNoImageColor;

    private ImageInfo currentImageInfo;

    public BitmapWorkerTask(ImageView pImageView, LruCache<String, Bitmap> pMemoryCache, int pNoImageColor) {
        imageViewReference = new WeakReference<>(pImageView);
        mMemoryCache = pMemoryCache;
        mNoImageColor = pNoImageColor;
        mContext = pImageView.getContext();
    }

    @Override
    protected Bitmap doInBackground(ImageInfo... pParams) {

        // Only the first ImageInfo is used, and any further arguments are ignored.
        currentImageInfo = pParams[0];
        String key = currentImageInfo.getKey();
        // The existence check passes the item flag for item images; returning null here makes
        // onPostExecute show the placeholder.
        if (currentImageInfo.itemImage) {
            if (!ContextExtKt.imageExists(mContext, currentImageInfo.imagePath, currentImageInfo.itemImage)) {
                return null;
            }
        } else {
            if (!ContextExtKt.imageExists(mContext, currentImageInfo.imagePath)) {
                return null;
            }
        }

        Bitmap bitmap = null;
        try {
            if (currentImageInfo.itemImage) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(Environment.getDataDirectory().getPath() + "/data/" + mContext.getPackageName() + "/files/images/" + currentImageInfo.imagePath, options);
                // If decodeFile returned null, this call throws, and the catch below leaves bitmap
                // null, so the placeholder is shown.
                bitmap = Bitmap.createBitmap(bitmap);
            } else {
                bitmap = decodeSampledBitmap(currentImageInfo.imagePath, currentImageInfo.imageWidth, currentImageInfo.imageHeight);
            }

            if (bitmap != null) {
                addBitmapToMemoryCache(key, bitmap);
            }

        } catch (Exception e) {
            // Failures are only logged, and the task returns whatever bitmap was assigned before
            // the exception.
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap pBitmap) {
        if (imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                // A null result from any path shows the placeholder tinted with mNoImageColor,
                // while a real bitmap clears the tint so its own colours show.
                if (pBitmap == null) {
                    imageView.setImageResource(R.drawable.ic_no_image);
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(mNoImageColor));
                } else {
                    imageView.setImageBitmap(pBitmap);
                    ImageViewCompat.setImageTintList(imageView, null);
                }
            }
        }
    }

    private void addBitmapToMemoryCache(String pKey, Bitmap pBitmap) {
        // The first bitmap stored for a key is kept; a later decode for the same key is not cached
        // but still reaches the view.
        if (mMemoryCache != null && getBitmapFromMemCache(pKey) == null) {
            mMemoryCache.put(pKey, pBitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String pKey) {
        if (mMemoryCache != null) {
            return mMemoryCache.get(pKey);
        }

        return null;
    }

    /**
     * Decodes twice: first only the bounds, to learn the size, then the pixels using the computed
     * sample size. A failed bounds pass is only logged, and exceptions from the second decode
     * reach the catch in doInBackground.
     */
    private Bitmap decodeSampledBitmap(String pAssetsPath, float pReqW, float pReqH) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            ContextExtKt.getBitmapFromAsset(mContext, pAssetsPath, options);
        } catch (Exception pE) {
            pE.printStackTrace();
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, pReqW, pReqH);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        return ContextExtKt.getBitmapFromAsset(mContext, pAssetsPath, options);
    }

    /**
     * For a 1000x800 image and a 200x200 request, the halves are 500 and 400. 500 and 400 pass the
     * test, doubling the size to 2; 250 and 200 pass, doubling it to 4; 125 fails. So 4 is
     * returned and the image decodes at 250x200.
     */
    private int calculateInSampleSize(BitmapFactory.Options pOptions, float pReqW, float pReqH) {
        // Raw height and width of image
        final int height = pOptions.outHeight;
        final int width = pOptions.outWidth;
        int inSampleSize = 1;

        // An image already within both requested sizes keeps a sample size of 1, so it is decoded
        // at full resolution.
        if (height > pReqH || width > pReqW) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= pReqH && (halfWidth / inSampleSize) >= pReqW) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
