/*
 * Turns a latitude/longitude pair into at most one Address through the platform Geocoder. It
 * returns null when no geocoder backend is present, when the lookup throws IOException, or when
 * nothing matches.
 */
package gr.dorbeno.sfa.utils.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoUtils {
    public static Address reverseGeocodeLocation(Context context, double lat, double lng) {
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> results = null;
            try {
                // A maximum of 1 asks for the single best match only.
                results = geocoder.getFromLocation(lat, lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (results == null || results.isEmpty())
                return null;
            return results.get(0);
        }
        return null;
    }

}
