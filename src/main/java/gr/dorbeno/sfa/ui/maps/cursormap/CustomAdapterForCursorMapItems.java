/*
 * Supplies Google Maps info windows for cursor map markers. Returning null from getInfoWindow
 * keeps the default frame, and getInfoContents fills it with a new CursorInfoWindowView that shows
 * the marker's title and snippet.
 */
package gr.dorbeno.sfa.ui.maps.cursormap;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Window Info handler. Handles markers infos
 */

/**
 * package private
 */
class CustomAdapterForCursorMapItems implements GoogleMap.InfoWindowAdapter {

    private final Context mContext;

    CustomAdapterForCursorMapItems(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is built on every call, so nothing carries over from one marker to the next.
        CursorInfoWindowView cursorInfoWindowLayer = new CursorInfoWindowView(mContext);
        cursorInfoWindowLayer.updateInfoWindowUI(marker.getTitle(), marker.getSnippet());
        return cursorInfoWindowLayer;

    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
