/*
 * Turns a text item into a place picker. Its location icon requests fine-location permission if
 * needed, fetches the current position, and reverse-geocodes it into a street name shown in the
 * field. Latitude, longitude, postal code and street number are pushed to each value-changed
 * listener under the columns named in the place definition. Permission requests go through
 * BaseActivity and come back through gotPermission tagged with PLACE_LOCATION_PERMISSION.
 * Separately, the row's stored coordinates are handed to the action executor.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.app.SFAApplication;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.base.BaseActivity;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.PlaceItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.geo.GeoUtils;

import kotlin.Unit;

public class PlaceItemWidget extends TextItemWidget {

    /**
     * Request code that gotPermission matches to know an answer belongs to this widget's location
     * request.
     */
    public final static int PLACE_LOCATION_PERMISSION = 9283;

    public PlaceItemWidget(Context context, PlaceItemDefinition definition, CursorRow contextRow, DetailsView parentView) {
        super(context, definition, contextRow, parentView);
        // This icon is the tap target handled by onIconViewClicked.
        mIcon.setVisibility(View.VISIBLE);
        mIcon.setImageResource(R.drawable.ic_location_on);
    }

    private PlaceItemDefinition getPlaceDefinition() {
        return (PlaceItemDefinition) getDefinition();
    }

    @Override
    protected void onIconViewClicked(View view) {
        if (isReadOnly()) {
            return;
        }
        // Read-only fields ignore the tap. Without the permission, a BaseActivity host is asked to
        // request it, tagged with the definition name; any other host only shows a toast, and
        // nothing is picked until a later tap.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = (Activity) this.getContext();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).requestPermission(PLACE_LOCATION_PERMISSION, getPlaceDefinition().name, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                Toast.makeText(getContext(), Localization.INSTANCE.translate("Παρακαλώ ενεργοποιήστε την τοποθεσία σας"), Toast.LENGTH_LONG).show();
            }
        } else {
            pickPlace();
        }
    }

    @Override
    public void gotPermission(int requestCode, String permission, boolean isGranted) {
        // Answers for other request codes or permissions are ignored; a denial shows a toast and
        // picks nothing.
        if (requestCode == PLACE_LOCATION_PERMISSION && Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)) {
            if (isGranted) {
                pickPlace();
            } else {
                Toast.makeText(getContext(), Localization.INSTANCE.translate("Απαραίτητη χρήση τοποθεσίας. Πατήστε για να δώσετε δικαιώματα χρήσης τοποθεσίας"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void pickPlace() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider stops here with a toast, before the icon is disabled.
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            Toast.makeText(getContext(), Localization.INSTANCE.translate("Παρακαλώ ενεργοποιήστε την τοποθεσία σας"), Toast.LENGTH_LONG).show();
            return;
        }
        // The icon stays unclickable until the finally block in locationResult, so another tap
        // cannot start a second request meanwhile.
        mIcon.setClickable(false);
        SFAApplication.getLocation(this::locationResult);
    }

    /**
     * Callback for SFAApplication.getLocation; it returns Unit to satisfy the Kotlin function
     * type. It handles three cases separately: no location and no exception, an exception, and a
     * location. Each case shows a toast, except a location that cannot be reverse-geocoded.
     */
    private Unit locationResult(Location location, Exception exception) {
        try {
            if (location == null && exception == null) {
                Toast.makeText(getContext(), Localization.INSTANCE.translate("Δεν υπάρχει διαθέσιμη γεωγραφική τοποθεσία"), Toast.LENGTH_LONG).show();
            } else if (exception != null) {
                // Falls back to a fixed text when the exception carries no message.
                String message = exception.getMessage() == null ? "Error loading current location" : exception.getMessage();
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            } else {
                Address address = GeoUtils.reverseGeocodeLocation(getContext(), location.getLatitude(), location.getLongitude());
                if (address != null) {
                    // Each step runs once per listener, including setting the street text and
                    // refreshing the parent view. With no listeners nothing is updated, but the
                    // success toast is still shown.
                    for (DetailItemWidget.ValueChangedListener listener : mListenerList) {
                        listener.onValueChanged(this, getPlaceDefinition().latColumn, String.valueOf(location.getLatitude()));
                        listener.onValueChanged(this, getPlaceDefinition().lngColumn, String.valueOf(location.getLongitude()));
                        mText.getEditText().setText(address.getThoroughfare());
                        String postalCode = address.getPostalCode();
                        // Spaces are stripped, so "123 45" becomes "12345"; a missing postal code
                        // is passed as null.
                        listener.onValueChanged(this, getPlaceDefinition().postalCode, postalCode == null ? null : postalCode.replace(" ",""));
                        listener.onValueChanged(this, getPlaceDefinition().number, address.getSubThoroughfare());
                        mParentView.refresh();
                    }

                    Toast.makeText(getContext(), Localization.INSTANCE.translate("Η θέση ενημερώθηκε"), Toast.LENGTH_LONG).show();
                }
            }
        } finally {
            // Re-enables the icon on every outcome, including exceptions.
            mIcon.setClickable(true);
        }
        return Unit.INSTANCE;
    }


    @Override
    public void fillActionExecutorValues() {
        super.fillActionExecutorValues();
        LatLng coord = null;
        // Coordinates come from the context row, not from a freshly picked place. If either column
        // name is blank, the executor's location is set to null.
        if (!StringExtKt.isNullOrBlank(getPlaceDefinition().latColumn) && !StringExtKt.isNullOrBlank(getPlaceDefinition().lngColumn)) {
            double latitude = mContextRow.getDouble(getPlaceDefinition().latColumn);
            double longitude = mContextRow.getDouble(getPlaceDefinition().lngColumn);
            coord = new LatLng(latitude, longitude);
        }
        mActionExecutor.location = coord;
    }
}
