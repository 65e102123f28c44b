/*
 * Changes an activity's status, records the change in the activity's history, and loads the
 * statuses that can be chosen for an activity. setParams must be called first to name the caller's
 * row columns that hold the activity id and the current status. setStatus then updates the
 * Activities row, inserts an ActivityHistory row and marks the row changed, all through AsyncUtils
 * and retrying while the database is locked. On success it posts
 * DataNeedsUpdateListener.onDataChanged to the main thread. getActivityStatuses is a static,
 * synchronous lookup that returns ActivityStatus items in OrderNo order.
 */
package gr.dorbeno.sfa.appspecific.appointments.handlers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.async.AsyncUtils;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.UUID;

public class AppointmentHandler {

  /**
   * Status class values compared against statusClassId; only DONE and CANCELED also stamp
   * ActualFinish and may store the location.
   */
  public static final int APP_STATUS_NORMAL = 1;
  public static final int APP_STATUS_STARTED = 2;
  public static final int APP_STATUS_DONE = 3;
  public static final int APP_STATUS_CANCELED = 5;

  private final String mTableName = "Activities";
  private final String mGIDColumn = "ActivityId";
  private final String mStatusIdColumn = "StatusId";
  private final String mStatusClassIdColumn = "StatusClassId";
  private final String mLatitudeColumn = "Latitude";
  private final String mLongitudeColumn = "Longitude";
  private final String mActualFinish = "ActualFinish";

  /**
   * Column names in the caller's CursorRow, set only by setParams, which must run before setStatus
   * or getCurrentStatus read them.
   */
  private String mGIDValueColumn;
  private String mStatusValueColumn;

  private Context mContext;
  private AppointmentHandler.DataNeedsUpdateListener mListener;

  public AppointmentHandler(Context context, AppointmentHandler.DataNeedsUpdateListener listener) {
    mContext = context;
    mListener = listener;
  }

  public void setParams(String GID, String STATUSID) {
    mGIDValueColumn = GID;
    mStatusValueColumn = STATUSID;
  }

  public void setStatus(CursorRow data, String StatusId, int statusClassId) {
    setStatus(data, StatusId, statusClassId, null);
  }

  /**
   * location is used only when statusClassId is DONE or CANCELED. A failure other than a locked
   * database goes to ErrorReporter and ends the attempt without notifying the listener.
   */
  public void setStatus(final CursorRow data, final String STATUSID, final int statusClassId, final Location location) {
    try {
      AsyncUtils.run(new AsyncUtils.BackgroundListener() {

        @Override
        public void onRunInBackground() {
          // retry every 50 ms while the database is locked
          while (true) {
            MainDBHelper maindb = null;
            SQLiteDatabase db = null;
            try {
              maindb = new MainDBHelper(mContext);
              db = maindb.getReadableDatabase();
              StringBuilder sb = new StringBuilder();
              sb.append("update ").append(mTableName).append(" set ").
                      append(mStatusIdColumn).append("=?, ");
              // Example: statusClassId 3 builds "update Activities set StatusId=?,
              // StatusClassId=3, ActualFinish= datetime('now','localtime') ", while 2 builds
              // "update Activities set StatusId=?, StatusClassId=2". The where clause can follow
              // either form.
              if (statusClassId == APP_STATUS_DONE || statusClassId == APP_STATUS_CANCELED) {
                sb.append(mStatusClassIdColumn)
                  .append("=")
                  .append(statusClassId)
                  .append(", ");
                sb.append(mActualFinish)
                  .append("= datetime('now','localtime') ");
              } else {
                sb.append(mStatusClassIdColumn)
                  .append("=")
                  .append(statusClassId);
              }
              if (location != null && (statusClassId == AppointmentHandler.APP_STATUS_DONE ||
                      statusClassId == AppointmentHandler.APP_STATUS_CANCELED)) {
                // coalesce keeps coordinates already stored, so only a null Latitude or Longitude
                // is filled by a later DONE or CANCELED.
                sb.append(", ").append(mLatitudeColumn).append("= coalesce(" + mLatitudeColumn + ",")
                          .append(location.getLatitude()).append(") ")
                          .append(", ").append(mLongitudeColumn).append("= coalesce(" + mLongitudeColumn + ",")
                          .append(location.getLongitude()).append(") ");
              }
              sb.append(" where ").append(mGIDColumn).append("=?");
              // The first placeholder gets the new status id and the second the id read from the
              // caller's id column. String.valueOf turns a null into the text "null", not SQL
              // NULL.
              db.execSQL(sb.toString(), new Object[]{
                      String.valueOf(STATUSID), String.valueOf(data.get(mGIDValueColumn))});

              String activityId = data.getString("ActivityId");
              // The values are bound below in this exact order.
              String ownerId = data.getString("OwnerId");
              String companyId = data.getString("CompanyId");
              String siteId = data.getString("AccountAddressId");
              String accountId = data.getString("AccountId");
              String gpsCoordinates = null;
              // Stored as "lat, long"; when lat is null, gpsCoordinates stays null and is stored as
              // NULL.
              if (data.getString("lat") != null)
                gpsCoordinates = data.getString("lat") + ", " + data.getString("long");

              // The previous status and owner come from the latest history row for this activity,
              // or NULL on its first change. The owner id is used for both ToOwnerId and
              // ResourceId.
              db.execSQL(("INSERT INTO ActivityHistory (ActivityHistoryId, ActivityId, FromStatusId, ToStatusId, " +
                      "FromOwnerId, ToOwnerId, ChangedDate, ResourceId, CompanyId, SiteId, AccountId, GPSCoordination) " +
                      "VALUES ('" + UUID.randomUUID() + "', ?, " +
                      "(SELECT IFNULL ((SELECT ToStatusId FROM ActivityHistory WHERE ActivityId = ? ORDER BY ChangedDate DESC LIMIT 1), NULL)), " +
                      "?, " +
                      "(SELECT IFNULL ((SELECT ToOwnerId FROM ActivityHistory WHERE ActivityId = ? ORDER BY ChangedDate DESC LIMIT 1), NULL)), " +
                      "?, " +
                      "strftime('%Y-%m-%dT%H:%M:%S','now', 'localtime'), " +
                      "?, " +
                      "?, " +
                      "?, " +
                      "?, " +
                      "?)"),
                      new Object[]{
                              String.valueOf(activityId),
                              String.valueOf(activityId),
                              String.valueOf(STATUSID),
                              String.valueOf(activityId),
                              ownerId,
                              ownerId,
                              String.valueOf(companyId),
                              siteId,
                              String.valueOf(accountId),
                              gpsCoordinates});

              // Runs on the same open connection right after both writes, before the finally block
              // closes it.
              RecordStatusHandler.markAsChanged(mTableName, new RowColumnBrowser(data), db);

              // notify the listener on the main thread
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  if (mListener != null) {
                    mListener.onDataChanged();
                  }
                }
              });
              // Leaves the retry loop; the finally block still closes the database and the helper.
              return;
            } catch (Exception e) {
              // Only SQLiteDatabaseLockedException is retried; any other failure is reported once
              // and the loop ends.
              if (!(e instanceof SQLiteDatabaseLockedException)) {
                ErrorReporter.reportError(e);
                return;
              }
              try {
                Thread.sleep(50);
              } catch (InterruptedException ie) {
                // Restores the interrupt flag and gives up without notifying the listener.
                Thread.currentThread().interrupt();
                return;
              }
            } finally {
              // Each attempt opens a fresh helper and database, so both are closed after every
              // success, failure or retry.
              if (db != null) {
                db.close();
              }
              if (maindb != null) {
                maindb.close();
              }
            }
          }
        }
      });
    } catch (Exception e) {
      // Catches failures raised while handing the work to AsyncUtils.
      ErrorReporter.reportError(e);
    }
  }

  /**
   * Reads the status as an int from the column named in setParams.
   */
  public int getCurrentStatus(CursorRow data) {
    return data.getInt(mStatusValueColumn);
  }

  /**
   * Returns the statuses configured for the activity's type, sorted by OrderNo. An unknown
   * activity id gives an empty list because the Activities join matches nothing. An exception ends
   * the read and returns whatever rows were already added.
   */
  public static ArrayList<ActivityStatus> getActivityStatuses(Context context, String activityId) {
    ArrayList<ActivityStatus> result = new ArrayList<>();
    Cursor c;
    SQLiteDatabase db;
    try {
      MainDBHelper maindb = SFA.getDBHelper();
      db = maindb.getReadableDatabase();
      c = db.rawQuery("SELECT cs.Description as Description, cs.StatusId as StatusId, " +
                      "cs.StatusClassId, cas.OrderNo, at.Code\n" +
                      "FROM CrmActivityStatuses cas\n" +
                      "INNER JOIN ActivityTypes at ON at.ActivityTypeId=cas.AcTyID\n" +
                      "INNER JOIN CrmStatuses cs ON cs.StatusId=cas.StatusId\n" +
                      "INNER JOIN Activities act ON act.ActivityTypeId=at.ActivityTypeId AND act.ActivityId=?\n" +
                      "ORDER BY cas.OrderNo asc",
              new String[]{activityId});

      while (c.moveToNext()) {
        result.add(new ActivityStatus(c));
      }
      c.close();
      db.close();
      maindb.close();
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Called on the main looper after setStatus has written the status and history rows.
   */
  public interface DataNeedsUpdateListener {
    public void onDataChanged();
  }
}
