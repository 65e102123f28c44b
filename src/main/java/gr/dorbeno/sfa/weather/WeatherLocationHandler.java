/*
 * Fetches the device's last known location for a weather view, then asks that view to load
 * weather. initialize checks fine-location permission; without it the view shows a permission
 * message and the handler stays uninitialized. With it, the fused location client's success
 * callback passes the coordinates to the view as strings, logs them in the background and triggers
 * retrieval.
 */
package gr.dorbeno.sfa.weather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import gr.dorbeno.sfa.appspecific.appointments.viewitems.WeatherInfoView;
import gr.dorbeno.sfa.utils.log.LocationLogTask;

public class WeatherLocationHandler {

    private boolean mInitialized = false;
    /**
     * Message code passed to WeatherInfoView.displayMessage when fine-location permission is
     * missing.
     */
    public static final int REQUIRES_LOCATION_PERMISSION = 233;
    public final static int NO_LOCATION = 233123;

    private Context mContext;
    private WeatherInfoView mWeatherInfo;

    public WeatherLocationHandler(Context context, WeatherInfoView info) {
        mContext = context;
        mWeatherInfo = info;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void initialize() {
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)   != PackageManager.PERMISSION_GRANTED) {
            mWeatherInfo.displayMessage(REQUIRES_LOCATION_PERMISSION);

        } else {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

            // This callback runs asynchronously after initialize returns. A null location skips
            // the coordinates and the logging, but weather retrieval still runs, without new
            // coordinates.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    if (location != null) {
                        double lat = location.getLatitude();
                        double lng = location.getLongitude();

                        mWeatherInfo.setLat(String.valueOf(lat));
                        mWeatherInfo.setLng(String.valueOf(lng));

                        reportLocation(lat, lng);
                    }

                    mWeatherInfo.retrieveWeatherInfo();
            });

            // Set as soon as the listener is registered, before any location arrives, so
            // isInitialized does not mean coordinates are known yet.
            mInitialized = true;
        }

    }

    private void reportLocation(double latitude, double longitude) {
        try {
            // Exceptions from starting the log task are caught here, so a failure cannot stop
            // retrieveWeatherInfo from running afterwards.
            new LocationLogTask(mContext, "4.47e.003", latitude, longitude).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (Exception ex) {

        }
    }
}
