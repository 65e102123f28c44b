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
     * Returns null if the key is absent or the row is null.
     */
    public Object getData(String pos) {
        if (mData != null) {
            return mData.get(pos);
        } else {
            return null;
        }
    }

    public CursorRow getData() {
        return mData;
    }
}
