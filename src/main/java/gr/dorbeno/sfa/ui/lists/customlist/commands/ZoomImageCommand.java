/*
 * Shows the images referenced by a row column in a gallery inside a dialog. The column value feeds
 * an SFAItemImagesProvider, and the gallery is placed in an AlertDialog. The gallery gets this
 * command as its dismissible parent, so closing from the gallery goes through dismiss. The command
 * never calls triggerOnFinished.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.image_gallery.Dismissible;
import gr.dorbeno.sfa.ui.views.image_gallery.ImageGallery;
import gr.dorbeno.sfa.ui.views.image_gallery.SFAItemImagesProvider;
import gr.dorbeno.sfa.utils.store.Store;

class ZoomImageCommand extends ListItemCommand implements Dismissible {
    public static final String TAG = "zoom";

    /**
     * Set each time the gallery is shown and null until then.
     */
    private AlertDialog mDialog;

    ZoomImageCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);
        showZoomUI();
    }

    private void showZoomUI() {
        String columnValue = mData.getString(mCommand.column);

        // An empty or missing column value returns silently, with no message.
        if (TextUtils.isEmpty(columnValue)) {
            return;
        }

        SFAItemImagesProvider provider = new SFAItemImagesProvider(columnValue);
        // A value with no images shows a translated message instead of an empty gallery.
        if (provider.getCount() == 0) {
            BaseActivity.ShowMessage(Localization.INSTANCE.translate("Δε βρέθηκαν φωτογραφίες"));
            return;
        }

        AppCompatActivity activity = SFA.getActivity();

        if (activity == null) {
            return;
        }

        ImageGallery gallery = new ImageGallery(activity);
        gallery.setImagesProvider(provider);
        gallery.loadImages();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.WideDialog);
        builder.setView(gallery);
        this.mDialog = builder.create();
        mDialog.show();

        gallery.setDismissibleParent(this);
    }

    @Override
    public void dismiss() {
        // The null check makes dismiss harmless when no dialog was ever created.
        if (mDialog != null)
            mDialog.dismiss();
    }
}
