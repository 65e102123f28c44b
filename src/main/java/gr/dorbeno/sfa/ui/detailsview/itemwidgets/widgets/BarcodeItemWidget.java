/*
 * Text item widget with a barcode icon that fills its text from a scan requested through the
 * hosting BaseActivity, but only when the item is editable. The camera permission is checked on
 * each tap. If it is missing, the request goes to the activity, and the scan starts later from
 * gotPermission. The icon stays unclickable from the scan request until barcodeResult writes the
 * text and refreshes the parent view.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.BarcodeItemDefinition;

public class BarcodeItemWidget extends TextItemWidget {
    /**
     * Request code that ties the permission answer in gotPermission to this widget's camera
     * request.
     */
    public final static int BARCODE_CAMERA_PERMISSION = 9595;

    public BarcodeItemWidget(Context context, BarcodeItemDefinition definition, CursorRow contextRow, DetailsView dataResolver) {
        super(context, definition, contextRow, dataResolver);
        mIcon.setVisibility(VISIBLE);
        mIcon.setImageResource(R.drawable.ic_barcode);
    }

    @Override
    protected void onIconViewClicked(View aView) {
        if (isReadOnly()) {
            return;
        }

        //check if we have any permissions
        Context context = getContext();
        // Without camera permission, the request is sent tagged with the definition name and this
        // tap ends; scanning waits for gotPermission.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Activity act = (Activity) context;
            if (act instanceof BaseActivity) {
                ((BaseActivity) act).requestPermission(BARCODE_CAMERA_PERMISSION, getDefinition().name, Manifest.permission.CAMERA);
            }
            return;
        }

        scanBarcode();
    }

    @Override
    public void gotPermission(int requestCode, String permission, boolean granted) {
        // Answers for other request codes or permissions are ignored, so they never start a scan
        // or show the denial toast.
        if (requestCode == BARCODE_CAMERA_PERMISSION && Manifest.permission.CAMERA.equalsIgnoreCase(permission)) {
            if (granted) {
                scanBarcode();
            } else {
                Toast.makeText(getContext(), Localization.INSTANCE.translate("Δεν έχει χορηγηθεί άδεια κάμερας"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void scanBarcode() {
        Context context = getContext();
        Activity act = (Activity) context;
        if (act instanceof BaseActivity) {
            // Blocks repeated taps until barcodeResult re-enables the icon; if the context is not
            // a BaseActivity, nothing is requested and the icon stays clickable.
            mIcon.setClickable(false);
            ((BaseActivity) act).requestBarcode(getDefinition().name);
        }
    }

    public void barcodeResult(String barcodeResult) {
        mText.getEditText().setText(barcodeResult);
        mParentView.refresh();
        mIcon.setClickable(true);
    }

    @Override
    public void fillActionExecutorValues() {
        super.fillActionExecutorValues();
    }
}
