/*
 * Draws each cursor map item as a coloured default pin and labels it. Before the marker exists,
 * onBeforeClusterItemRendered picks a hue from the item's ActivityCode data, or from its pinColor
 * string when there is no code. After the marker is created, onClusterItemRendered copies Name and
 * Description into the marker's title and snippet, which CustomAdapterForCursorMapItems reads when
 * it builds the info window. getMarkerIcon turns a colour string into a pin hue.
 */
package gr.dorbeno.sfa.ui.maps.cursormap;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import gr.dorbeno.sfa.utils.ContextExtKt;

/**
 * Marker custom ui handler.
 */

/**
 * package private
 */
class CustomClusterRenderer extends DefaultClusterRenderer<CursorMapItem> {

    /**
     * Kept for getMarkerIcon, which resolves colour strings against the application context.
     */
    private final Context mContext;

    CustomClusterRenderer(Context context,
                          GoogleMap map,
                          ClusterManager<CursorMapItem> clusterManager) {
        super(context, map, clusterManager);
        mContext = context;
    }

    /**
     * Colours the marker by the item's activity code, or by its pin colour when it has none.
     */
    @Override
    protected void onBeforeClusterItemRendered(CursorMapItem item, MarkerOptions markerOptions) {

        // The superclass fills the default options first, so the icon chosen below replaces its
        // icon.
        super.onBeforeClusterItemRendered(item, markerOptions);

        // Any exception in this block is printed and swallowed, for example one thrown by toString
        // on a null pinColor. The marker then keeps the options the superclass set.
        try {
            Object activityCode = item.getData("ActivityCode");

            if (activityCode != null) {
                // Codes are compared as exact strings, so "004" matches and "4" does not. Some
                // codes share a colour: "004" and "005" both give pink, and "012" and "014" both
                // give purple.
                switch (activityCode.toString()) {
                    case "004":
                    case "005": {
                        markerOptions.icon(getMarkerIcon("#F437A1"));
                        break;
                    }
                    case "001": {
                        markerOptions.icon(getMarkerIcon("#2196F3"));
                        break;
                    }
                    case "006": {
                        markerOptions.icon(getMarkerIcon("#57aa44"));
                        break;
                    }
                    case "011": {
                        markerOptions.icon(getMarkerIcon("#F14478"));
                        break;
                    }
                    case "012":
                    case "014": {
                        markerOptions.icon(getMarkerIcon("#9C27B0"));
                        break;
                    }
                    case "016": {
                        markerOptions.icon(getMarkerIcon("#F9A825"));
                        break;
                    }
                    default: {
                        // Any code not listed gets the standard red pin, not a pin derived from
                        // pinColor.
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    }
                }
            } else {
                // pinColor is used only when the item has no ActivityCode at all.
                markerOptions.icon(getMarkerIcon(item.getData("pinColor").toString()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClusterItemRendered(CursorMapItem clusterItem, Marker marker) {
        super.onClusterItemRendered(clusterItem, marker);
        // Each value is set only when present, so an item without a Name leaves the marker's title
        // as it was.
        if (clusterItem.getData("Name") != null) {
            marker.setTitle(clusterItem.getData("Name").toString());
        }
        if (clusterItem.getData("Description") != null) {
            marker.setSnippet(clusterItem.getData("Description").toString());
        }

    }

    /**
     * Keeps only the hue of the resolved colour, so saturation and brightness are lost. For
     * example, if "#2196F3" resolves to R=33, G=150, B=243, the hue is 240 + 60*(33-150)/(243-33),
     * which is about 207 degrees.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(ContextExtKt.resolveColor(mContext.getApplicationContext(), color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }
}
