package gr.dorbeno.sfa.ui.maps.cursormap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import gr.dorbeno.sfa.db.cursor.CursorRow;

public class CursorMapItem implements ClusterItem {

    private final CursorRow mData;
    private LatLng mPosition;


    /**
     * Position is set only if both columns exist; otherwise getPosition returns null.
     */
    public CursorMapItem(CursorRow data, String accessLat, String accessLng) {
        mData = data;

        if (mData.contains(accessLat) && mData.contains(accessLng)) {
            mPosition = new LatLng(mData.getDouble(accessLat), mData.getDouble(accessLng));
        }

    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * The row's Name, as the renderer titles the marker; null when the row has none.
     */
    @Override
    public String getTitle() {
        Object name = getData("Name");
        return name != null ? name.toString() : null;
    }

    /**
     * The row's Description, as the renderer sets the marker's snippet; null when the row has none.
     */
    @Override
    public String getSnippet() {
        Object description = getData("Description");
        return description != null ? description.toString() : null;
    }

    /**
     * Returns null if the key is absent or the row is null.
     */
    public Object getData(String key) {
        if (mData != null) {
            return mData.get(key);
        } else {
            return null;
        }
    }

    public CursorRow getData() {
        return mData;
    }
}
