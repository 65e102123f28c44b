/*
 * Launches the Play Services place picker from an Activity context and hands the chosen place to a
 * registered listener. pickPlace starts the picker under PLACE_PICKER_REQUEST. The owning Activity
 * must forward its activity results to onResult, which passes on only results with that code and
 * RESULT_OK. A listener must be set before a place arrives.
 */
package gr.dorbeno.sfa.ui.base.functionalities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

/**
 * This class is responsible of executing the android provided actions.
 */

public class ActionHandler {
    /**
     * The context is cast to Activity in pickPlace, so it must be an Activity there.
     */
    private final Context mContext;
    private PlacePickListener mPlacePickListener;
    public static final int PLACE_PICKER_REQUEST = 0x202;

    public ActionHandler(Context context) {
        mContext = context;
    }

    public void pickPlace() {
        PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
        try {
            ((Activity) mContext).startActivityForResult(intentBuilder.build((Activity) mContext), PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Play Services errors are only logged, so no picker opens and no result follows.
            e.printStackTrace();
        }
    }

    public void gotPlaceResult(Intent data) {
        Place place = PlacePicker.getPlace(mContext, data);
        // A null place is ignored.
        if (place != null) {
            mPlacePickListener.onPlacePicked(place);
        }
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                gotPlaceResult(data);
            }
        }
    }

    public void setPlacePickListener(PlacePickListener placePickListener) {
        mPlacePickListener = placePickListener;
    }

    public interface PlacePickListener {
        void onPlacePicked(Place place);
    }
}
