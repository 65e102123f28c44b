/*
 * Pushes one location entry under log/locations in the Firebase Realtime Database each time the
 * task runs. The coordinates come from the constructor, the timestamp from the clock at run time,
 * and the version from FBLogTask.
 */
package gr.dorbeno.sfa.utils.log;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class LocationLogTask extends FBLogTask {

    private final double mLat;
    private final double mLng;

    public LocationLogTask(Context context, String version, double lat, double lng) {
        super(context, version);

        mLat = lat;
        mLng = lng;
    }

    @Override
    protected void logInFirebase() {
        DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference().child("log").child("locations");

        LocationLog locationLog = new LocationLog();
        locationLog.latitude = mLat;
        locationLog.longitude = mLng;
        locationLog.ts = System.currentTimeMillis();
        locationLog.version = mAppVersion;

        // If the Wi-Fi lookup fails in any way, ip falls back to "-" so the entry is still
        // written. formatIpAddress turns the int address into dotted form.
        try {
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            locationLog.ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            locationLog.ip = "-";
        }

        // push() generates a new unique key, so each run adds a child instead of overwriting an
        // earlier one.
        String key = firebaseRef.push().getKey();
        firebaseRef.child(key).setValue(locationLog);
    }

}
