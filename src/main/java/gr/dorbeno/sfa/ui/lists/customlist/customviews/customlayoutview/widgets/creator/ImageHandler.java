/*
 * Fills an ImageView from a string value, choosing the source by the widget's definition. A known
 * icon name is tried first. Otherwise the value is loaded as a base64 image from the database on a
 * background thread, or as a drawable, a color, or an image file on disk, with a placeholder if no
 * file is found. The handler keeps at most one database load running: starting a new one cancels
 * the previous one, and onPostExecute skips cancelled tasks, so a reused view shows only the
 * latest request. Any exception while choosing the source hides the view.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bumptech.glide.Glide;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageWidget;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.io.File;

public class ImageHandler
{
	/**
	 * Most recent background database load, kept so the next base64 request through this handler
	 * can cancel it first.
	 */
	private DBImageLoader mDBImageLoader;

	public void setImageSrc(final Context pContext, final ImageView pImageView, final String pValue, final LayoutWidget pLayoutWidget)
	{
		try
		{
			// Clearing the image first stops a reused view from showing the previous item's
			// picture while the new one resolves or loads.
			pImageView.setImageBitmap(null);

			// The icon-name check runs before the definition flags are read, so a value that names
			// a known icon shows that icon even for base64 or drawable widgets.
			Integer iconIdFromName = IconUtils.getIconIdFromName(pValue);
			if (iconIdFromName != null)
			{
				pImageView.setImageResource(iconIdFromName);
				return;
			}

			if (pLayoutWidget.getDefinition().isBase64)
			{
				if (mDBImageLoader != null)
				{
					// The cancelled task's onPostExecute checks isCancelled, so a slow query for
					// an older value cannot overwrite the newer one.
					mDBImageLoader.cancel(true);
				}
				mDBImageLoader = new DBImageLoader(pContext, pImageView, pValue);
				mDBImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else if (pLayoutWidget.getDefinition().isDrawable)
			{
				Drawable drawable = IconUtils.getIconFromName(pContext, pValue);
				// If the name does not resolve, the view keeps the empty image set above but is
				// still made visible.
				if (drawable != null)
					pImageView.setImageDrawable(drawable);
				pImageView.setVisibility(View.VISIBLE);
				if (pImageView instanceof ImageWidget)
				{
					((ImageWidget) pImageView).setImageScaling();
				}
			}
			else
			{
				try
				{
					// The value is tried as a color first; a throw from resolveColor is what sends
					// every other value to the file lookup in the catch block.
					int attrColor = ContextExtKt.resolveColor(pContext, pValue);
					final ColorDrawable colorDrawable = new ColorDrawable(attrColor);
					pImageView.setImageDrawable(colorDrawable);
				}
				catch (Exception e)
				{
					final String imageName;
					// Item images sit directly in the images folder, others in an images/
					// subfolder: value A1 with extension png gives A1.png or images/A1.png.
					if (pLayoutWidget.getDefinition().itemImage)
					{
						imageName = pValue + "." + pLayoutWidget.getDefinition().imageExtension;
					}

					else
					{
						imageName = "images/" + pValue + "." + pLayoutWidget.getDefinition().imageExtension;
					}
					File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "SFA" + File.separator + "Images"
							+ File.separator + imageName);

					File imageFile2 = new File(Environment.getDataDirectory().getPath() + "/data/" + pContext.getPackageName() + "/files/" + "images" + "/" + imageName);
					// The public Downloads location is checked before the app's private files
					// directory, and the first existing file wins.
					if (imageFile.exists())
					{
						Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						// The tint is removed so a photo shows its real colors; only the
						// placeholder branch sets a tint.
						ImageViewCompat.setImageTintList(pImageView, null);

						pImageView.setImageBitmap(myBitmap);
						LogCat.log(() -> "Image loaded locally! -> " + imageName);

					}
					else if (imageFile2.exists())
					{
						Bitmap myBitmap = BitmapFactory.decodeFile(imageFile2.getAbsolutePath());
						ImageViewCompat.setImageTintList(pImageView, null);
						pImageView.setImageBitmap(myBitmap);
					}
					else
					{
						pImageView.setImageResource(R.drawable.ic_no_image);
						// The missing-file placeholder is tinted with the theme's colorOnPrimary.
						ImageViewCompat.setImageTintList(pImageView, ColorStateList.valueOf(ContextExtKt.getAttrColor(pContext, R.attr.colorOnPrimary)));

					}
					pImageView.setVisibility(View.VISIBLE);
					if (pImageView instanceof ImageWidget)
					{
						((ImageWidget) pImageView).setImageScaling();
					}

				}

			}
		}
		catch (Exception ignored)
		{
			// INVISIBLE rather than GONE keeps the view's space in the layout after a failure.
			pImageView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reads the first ItemImages row whose ItemId equals the value and decodes its Blob column
	 * from base64 into a Bitmap off the UI thread, then shows it or a placeholder.
	 */
	private class DBImageLoader extends AsyncTask<Void, Void, Bitmap>
	{

		private final ImageView mImageView;
		private final Context mContext;
		private final String mValue;

		DBImageLoader(final Context pContext, final ImageView pImageView, final String pValue)
		{
			mContext = pContext.getApplicationContext();
			mImageView = pImageView;
			mValue = pValue;
		}

		@Override
		protected Bitmap doInBackground(final Void... pVoids)
		{
			MainDBHelper mainDBHelper = new MainDBHelper(mContext);
			SQLiteDatabase db = mainDBHelper.getReadableDatabase();

			// The value is bound as a query argument rather than concatenated, and only the first
			// matching row is used.
			Cursor imagesCursor = db.rawQuery("select * from ItemImages images where images.ItemId=?", new String[]{String.valueOf(mValue)});
			Bitmap bitmap = null;
			if (imagesCursor != null && imagesCursor.getCount() > 0)
			{
				imagesCursor.moveToFirst();
				int imagesColumnIndex = imagesCursor.getColumnIndex("Blob");
				// If there is no Blob column, the empty string decodes to no bytes, so no bitmap
				// is made and the placeholder is shown.
				String value = "";
				if (imagesColumnIndex >= 0)
				{
					value = imagesCursor.getString(imagesColumnIndex);
				}
				byte[] encodeByte = Base64.decode(value, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);

			}
			if (imagesCursor != null)
			{
				imagesCursor.close();
			}
			// Each load opens and closes its own helper and database, so no connection outlives
			// the task.
			db.close();
			mainDBHelper.close();

			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap pBitmap)
		{
			try
			{
				if (mImageView != null && !isCancelled())
				{
					if (pBitmap != null)
					{
						// Glide uses the application context stored in the constructor.
						Glide.with(mContext).load(pBitmap).into(mImageView);
						ImageViewCompat.setImageTintList(mImageView, null);

					}
					else
					{
						mImageView.setImageResource(R.drawable.ic_no_image);
						// A missing database image is tinted with colorOnBackground, unlike the
						// colorOnPrimary used for a missing file.
						ImageViewCompat.setImageTintList(mImageView, ColorStateList.valueOf(ContextExtKt.getAttrColor(mImageView.getContext(), R.attr.colorOnBackground)));

					}
				}
			}
			catch (Exception ignored)
			{

			}
		}
	}

}
