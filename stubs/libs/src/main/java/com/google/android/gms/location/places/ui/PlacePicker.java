// Stand-in for play-services-places' PlacePicker (com.google.android.gms.location.places.ui.PlacePicker); not the library's code.
// A picker that never picks anything: the intent it builds is a chooser over an action no app
// handles, so the system shows its "no app can do this" chooser, which ends with RESULT_CANCELED,
// and getPlace answers null whatever result comes back. Callers take their "nothing picked" path.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {

    /** Action of the inner intent; nothing handles it. */
    static final String PICK_PLACE_ACTION = "gr.dorbeno.sfa.standin.PICK_PLACE_UNAVAILABLE";

    private PlacePicker() {
    }

    /** The picked place in a picker result: always null, as nothing is ever picked. */
    public static Place getPlace(Context context, Intent data) {
        return null;
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        /**
         * The intent to start for a result. It always resolves (to the system chooser), so
         * starting it cannot fail; the exceptions are declared because callers catch them, and
         * are never thrown.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return Intent.createChooser(new Intent(PICK_PLACE_ACTION), null);
        }
    }
}
