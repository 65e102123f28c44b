package gr.dorbeno.sfa.ui.lists.noitems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.StringExtKt;

/**
 * Helper class for showing some info about "No records yet" in a list.
 */
public class NoItemsInListInfo {

    private final Context mContext;
    private final TextView mTextView;
    private final ImageView mImageView;

    /**
     * Either view may be null; every method then skips that view.
     */
    public NoItemsInListInfo(final Context context, final TextView textView, final ImageView imageView) {
        this.mContext = context;
        this.mTextView = textView;
        this.mImageView = imageView;
    }

    /**
     * Sets the text message, describing why the list is empty.
     *
     * @param message message describing the empty list
     * @return the info to be configured, or hidden/shown at will
     */
    public NoItemsInListInfo setMessage(final String message) {
        if (mTextView != null) {
            mTextView.setText(message);
        }

        return this;
    }

    /**
     * Sets the icon to be shown, which normally is a plus sign or similar, to denote an action to be taken by the
     * user.
     *
     * @param resId drawable resource of the icon
     * @param listener called when the icon is clicked
     * @return the info to be configured, or hidden/shown at will
     */
    public NoItemsInListInfo setAction(final int resId, final ClickListener listener) {
        if (mImageView != null) {
            mImageView.setImageResource(resId);
            // A null listener still sets a click handler, which then does nothing.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onClick();
                }
            });
        }
        return this;
    }

    /**
     * Shows the info configured.
     */
    public void show() {
        // Falls back to a translated default message when no text or only blank text was set.
        if (mTextView != null) {
            if (StringExtKt.isNullOrBlank(mTextView.getText().toString())) {
                mTextView.setText(Localization.INSTANCE.translate("Δεν βρέθηκαν εγγραφές"));
            }
            mTextView.setVisibility(View.VISIBLE);
        }
        // The icon is shown even when setAction was never called.
        if (mImageView != null) mImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the info from the view.
     */
    public void hide() {
        // GONE rather than INVISIBLE, so the hidden views take no space.
        if (mTextView != null) mTextView.setVisibility(View.GONE);
        if (mImageView != null) mImageView.setVisibility(View.GONE);
    }

    /**
     * Click listener, triggered from the icon.
     */
    public interface ClickListener {
        void onClick();
    }
}
