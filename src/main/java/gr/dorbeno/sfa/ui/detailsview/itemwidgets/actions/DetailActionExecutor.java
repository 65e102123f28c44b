/*
 * Launches Android dial and map intents for a detail item, using the public mainValue and location
 * fields that a caller fills before calling makeCall or navigateToPlace. Failures of the map
 * intent are reported through ErrorReporter, while dial failures only come back as a boolean from
 * callPhoneNumber.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.date.DateFormatCacher;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.Date;
import java.util.UUID;

public class DetailActionExecutor {
    public String mainValue;
    public LatLng location;
    private final Context mContext;

    public DetailActionExecutor(Context context) {
        mContext = context;
    }

    /**
     * Dials only when mainValue is non-empty, and the boolean result of callPhoneNumber is ignored
     * here.
     */
    public void makeCall() {
        String number = mainValue;
        if (!number.equals("")) {
            // Call phone:
            callPhoneNumber(number, mContext);
        }
    }

    /**
     * Does nothing without a location; otherwise builds a URI such as geo:37.9,23.7?q=Office,
     * which gives the map app both the coordinates and mainValue as the query.
     */
    public void navigateToPlace() {
        try {
            if (location == null) {
                return;
            }
            String uri = "geo:" + location.latitude + "," + location.longitude + "?q=" + mainValue;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            mContext.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            ErrorReporter.reportError(Localization.INSTANCE.translate("Δε βρέθηκε εφαρμογή πλοήγησης στη συσκευή"));
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in instead of placing the call; the
     * method returns false if starting the activity throws.
     */
    public static boolean callPhoneNumber(String aPhoneNum, Context aContext) {
        boolean call_possible = false;
        try {
            Intent phoneCallIntent = new Intent(Intent.ACTION_DIAL);

            phoneCallIntent.setData(Uri.parse("tel:" + aPhoneNum));
            aContext.startActivity(phoneCallIntent);
            call_possible = true;
        } catch (Exception e) {
            call_possible = false;
        }
        return call_possible;
    }

    private static void writeCRMCallToDB(String aPhoneNum, Date callDate, String dur) {
        MainDBHelper dba = SFA.getDBHelper();
        SQLiteDatabase db = dba.getReadableDatabase();
        String phone = aPhoneNum.replaceAll("\\s+", "");

        String callDateStr = DateFormatCacher.getFastDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(callDate);
        String callType = "002";
        try {
            db.execSQL("insert into calltasks (gid,calltype,number,description,start,duration,status) values (?,?,?,?,?,?,?)",
                    new String[]{UUID.randomUUID().toString(), callType,phone,"",callDateStr,dur,"0"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
        dba.close();
    }

}
