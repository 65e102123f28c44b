/*
 * Shows the rows of an SQL query as clustered Google Map markers inside an inflated
 * CoordinatorLayout, then fits the camera to the bounds of those markers. The host calls createMap
 * and forwards the lifecycle calls; once the map is ready, setupClustering builds the
 * ClusterManager and runs the first addItems, which reads the query from MapParams and skips rows
 * without usable coordinates. setCursor is a second way in, taking a cursor the caller supplies.
 * When the disabler overlay is visible, touches trace a red path, and lifting the finger reports
 * the markers inside that path to the MarkerListener. On the appointments screen, a snackbar
 * reports rows with no location or an empty result.
 */
package gr.dorbeno.sfa.ui.maps.cursormap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.clustering.ClusterManager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.query.QueryParts;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * A map view that shows the rows of a query as clustered markers.
 */
public class CursorMap extends CoordinatorLayout
        implements ClusterManager.OnClusterItemClickListener<CursorMapItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<CursorMapItem> {

    private MapView mMapView;
    /**
     * Stays null until onMapReady fires, so each method that uses the map either checks it first
     * or runs only after clustering has been set up.
     */
    private GoogleMap mGoogleMap;

    private View mDrawButton;
    /**
     * Its touch listener returns true for every event, so while it is visible each touch it
     * receives becomes part of the drawn path.
     */
    private View mDisablerView;

    /**
     * May be null; each call site checks it before notifying.
     */
    private MarkerListener mListener;
    /**
     * Holds the query, the latitude and longitude column names and dataKey. setData must run
     * before setCursor gets a non-null cursor or before a marker is clicked, because those read
     * its fields directly; addItems alone tolerates a null value.
     */
    private MapParams mParams;

    // The ClusterManager contains a collection of CursorMapItems
    private ClusterManager<CursorMapItem> mClusterManager;

    // The markers currently shown on the map.
    ArrayList<CursorMapItem> mMarkers;

    /**
     * Replaced by setMapSnackBar on each message; checkShowNoItems dismisses the previous one when
     * markers exist.
     */
    private Snackbar mSnackbar;

    // The tuple of points that defines a latitude-longitude rectangle.
    LatLngBounds mLatLngBounds;

    /**
     * Counts rows that addItems skipped for lacking coordinates, and is reset at the start of each
     * addItems; setCursor neither resets nor increments it.
     */
    private int appointsWithoutMarkers = 0;

    // The snackbar duration.
    private int snackBarDuration = 1000;

    // True when the map's built-in zoom controls are used instead of the custom buttons.
    private boolean builtInZoom = true;

    /**
     * The boolean that indicates if the view is a part of the application showing appointments' scheduler.
     */
    boolean isAppointmentsMapScreen;


    /**
     * initialize(null) makes obtainStyledAttributes return only the styleable defaults: no draw
     * button and built-in zoom.
     */
    public CursorMap(Context context) {
        super(context);
        initialize(null);
    }

    public CursorMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public CursorMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    /**
     * Only affects checkShowNoItems, which does nothing unless this is true.
     */
    public void setIsAppointmentMapScreen(boolean isUsedInAppointmentsMapScreen) {
        isAppointmentsMapScreen = isUsedInAppointmentsMapScreen;
    }


    private void initialize(AttributeSet attrs) {
        // Must run before the findViewById calls, which look inside the inflated layout.
        inflate(getContext(), R.layout.view_cursormap, this);
        mMarkers = new ArrayList<>();
        mMapView = findViewById(R.id.cursormap_map);


        mDrawButton = findViewById(R.id.cursormap_drawbutton);
        // Toggles the overlay, which switches drawing mode on and off.
        mDrawButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDisablerView.getVisibility() == View.VISIBLE) {
                    mDisablerView.setVisibility(View.GONE);
                } else {
                    mDisablerView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Assigned after the draw button's listener is created; that listener reads the field only
        // when clicked, and by then it is set.
        mDisablerView = findViewById(R.id.cursormap_disabler);
        mDisablerView.setOnTouchListener(new OnTouchListener() {

            // Points of the current stroke in map coordinates; it is replaced by a new list on
            // each ACTION_UP. Only the last drawn polyline is kept, so it can be removed on the
            // next redraw.
            ArrayList<LatLng> path = new ArrayList<>();
            private Polyline lastPolyline;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift, a non-empty stroke gets its final polyline, and the markers
                // inside it are reported. The polyline stays on the map until the next redraw.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!path.isEmpty()) {
                        drawPolyline();
                        countMarkers();
                    }
                    path = new ArrayList<>();
                } else if (mGoogleMap != null) {

                    // Down and move events are turned from screen pixels into LatLng through the
                    // map projection; while the map is null, touches add nothing.
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    LatLng clickMapPoint = mGoogleMap.getProjection().fromScreenLocation(point);

                    // Redraws only when the path holds 3, 6, 9, … points, before the next point is
                    // added, so the preview can trail the finger by up to two points.
                    if (!path.isEmpty() && path.size() % 3 == 0) {
                        drawPolyline();
                    }
                    path.add(clickMapPoint);
                }
                // consume all events
                return true;
            }

            // mGoogleMap is non-null here because points are added only while it is set.
            private void drawPolyline() {
                if (lastPolyline != null)
                    lastPolyline.remove();
                PolylineOptions polyOptions = new PolylineOptions();
                polyOptions.addAll(path).width(2).color(Color.RED).geodesic(true);
                lastPolyline = mGoogleMap.addPolyline(polyOptions);
            }

            // PolyUtil.containsLocation treats the path as a closed polygon, joining the last
            // point back to the first, with geodesic edges; the listener may get an empty list.
            private void countMarkers() {

                ArrayList<CursorMapItem> selectedMarkers = new ArrayList<>();
                for (CursorMapItem marker : mMarkers) {
                    if (PolyUtil.containsLocation(marker.getPosition(), path, true)) {
                        selectedMarkers.add(marker);
                    }
                }

                if (mListener != null) {
                    mListener.onMarkersSelected(selectedMarkers);
                }
            }
        });

        // The custom zoom-in and zoom-out buttons.
        final View zoomInButton = findViewById(R.id.cursormap_zoom_in);
        final View zoomOutButton = findViewById(R.id.cursormap_zoom_out);

        zoomInButton.setOnClickListener(v -> doZoom(true));
        zoomOutButton.setOnClickListener(v -> doZoom(false));

        // With null attrs this yields the defaults; the TypedArray must be recycled, hence the
        // finally.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CursorMap,
                0, 0);

        try {
            // Index 1: show draw button, index 0: built-in zoom.
            boolean showDrawButton = a.getBoolean(R.styleable.CursorMap_showDrawButton, false);
            UIUtils.setVisibility(mDrawButton, showDrawButton);
            // Read here so that onMapReady can apply it later to the built-in zoom controls.
            builtInZoom = a.getBoolean(R.styleable.CursorMap_builtInZoom, true);

            //Show the zoom in / zoom out buttons only if the built in zoom is explicitly disabled.
            zoomInButton.setVisibility(builtInZoom ? GONE : VISIBLE);
            zoomOutButton.setVisibility(builtInZoom ? GONE : VISIBLE);
        } finally {
            a.recycle();
        }
    }


    public void createMap() {
        createMap(null);
    }

    /**
     * Must be called for the map to appear, with the bundle from onSaveInstanceState when
     * recreating. If MapView.onCreate throws, it returns quietly and the map is never requested,
     * so every later map call stays a no-op.
     */
    public void createMap(Bundle savedInstanceState) {

        if (mMapView == null) {
            return;
        }

        try {
            mMapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            return;
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                // Creating the cluster manager also triggers the first data load, through refresh.
                setupClustering();

                // The camera move in addItems can fail before the map has been laid out, and
                // zoomBack only prints that error; this reapplies the same bounds, with 64 px
                // padding, once the map has loaded.
                mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (mLatLngBounds != null) {
                            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, 64));
                        }
                    }
                });

                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(builtInZoom);

                // Without fine location permission it returns before enabling the my-location
                // layer and the compass; the zoom settings above are already applied.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setCompassEnabled(true);
            }
        });

        mMapView.setEnabled(false);

    }

    /**
     * Zooms-in or zooms-out the map.
     */
    private void doZoom(boolean in) {
        // Before the map is ready, the zoom buttons do nothing.
        if (mGoogleMap != null) {
            if (in)
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn());
            else
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * The {@link MapParams} object that holds data concerning the map.
     *
     * @param parameters map params
     */
    public void setData(MapParams parameters) {
        // Does not reload anything; call refresh afterwards to query with the new parameters.
        mParams = parameters;
    }

    /**
     * Sets the snackbar duration.
     *
     * @param duration the snackbar duration
     */
    public void setDuration(int duration) {
        snackBarDuration = duration;
    }

    /**
     * Use it to change the cursor of map by changing the query.
     *
     * @param queryParts query
     */
    public void updateQuery(QueryParts queryParts) {
        // Requires setData first, because it writes into mParams; the new query takes effect on
        // the next refresh.
        mParams.query = queryParts;
    }


    /**
     * Hands the map's camera-idle, marker-click and info-window listeners to the ClusterManager,
     * so clusters are recomputed when the camera stops and clicks reach this class as item
     * callbacks. The custom renderer and info window adapter shape how markers are drawn.
     */
    private void setupClustering() {
        if (mGoogleMap == null) {
            return;
        }
        mClusterManager = new ClusterManager<>(getContext(), mGoogleMap);

        // Point the map's listeners at the listeners implemented by the cluster manager.
        mGoogleMap.setOnCameraIdleListener(mClusterManager);
        mGoogleMap.setOnMarkerClickListener(mClusterManager);
        mClusterManager.setOnClusterItemClickListener(this);
        mGoogleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mGoogleMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.getMarkerCollection().setInfoWindowAdapter(new CustomAdapterForCursorMapItems(getContext()));

        mClusterManager.setRenderer(new CustomClusterRenderer(getContext(), mGoogleMap, mClusterManager));

        refresh();
    }


    /**
     * Does nothing until setupClustering has created the cluster manager.
     */
    public void refresh() {
        addItems();
    }

    /**
     * Adds the items in cursormap.
     */
    public void addItems() {
        appointsWithoutMarkers = 0;
        int markerCount = 0;

        if (mClusterManager != null) {
            // Clearing and re-clustering first removes the old markers from the map even if the
            // new query fails or returns nothing.
            mClusterManager.clearItems();
            mClusterManager.cluster();
            if (mMarkers != null) {
                mMarkers.clear();
            }
            Cursor cursor = null;

            // A new helper is opened on every call; the finally closes the cursor, the database
            // and the helper on every exit, including the early return.
            final MainDBHelper helper = new MainDBHelper(getContext());
            final SQLiteDatabase database = helper.getReadableDatabase();

            try {
                try {
                    if (mParams != null && mParams.query != null) {
                        // A query error is only printed and leaves the cursor null, which clears
                        // the markers and returns without showing any snackbar.
                        cursor = database.rawQuery(mParams.query.toString(), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (cursor == null) {
                    mMarkers.clear();
                    return;
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (cursor.moveToFirst()) {
                    do {
                        CursorMapItem m = new CursorMapItem(CursorUtils.getRow(cursor), mParams.latitudeColumn, mParams.longitudeColumn);

                        if (m.getData(mParams.latitudeColumn) != null && m.getData(mParams.longitudeColumn) != null) {
                            // A row counts as missing a location when either value is null or
                            // compares equal to the Float 0.0; such rows add to
                            // appointsWithoutMarkers instead of becoming markers.
                            if (!m.getData(mParams.latitudeColumn).equals(0.0f) && !m.getData(mParams.longitudeColumn).equals(0.0f)) {
                                mClusterManager.addItem(m);
                                mMarkers.add(m);

                                builder.include(m.getPosition());
                                markerCount++;
                                //limit displayed items
                                if (markerCount > 2001) {
                                    break;
                                }
                            } else {
                                appointsWithoutMarkers++;
                            }
                        } else {
                            appointsWithoutMarkers++;

                        }

                    } while (cursor.moveToNext());
                }
                try {
                    // LatLngBounds.Builder.build throws when nothing was included, hence the size
                    // check; with no markers the previous mLatLngBounds is kept.
                    if (mMarkers.size() > 0) {
                        mClusterManager.cluster();
                        mLatLngBounds = builder.build();
                        zoomBack();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                checkShowNoItems();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                database.close();
                helper.close();
            }
        }


    }

    /**
     * Checks the non existing items on the map.
     */
    private void checkShowNoItems() {
        // Only runs on the appointments screen. With markers, an open snackbar is dismissed and a
        // count message is shown only if some rows lacked coordinates. Without markers, it shows
        // either the count message or the empty-schedule message, which also moves the camera to
        // the user's location. For example, 3 rows with one missing location give 2 markers and
        // the message for exactly one. Any exception is passed to ErrorReporter.
        try {

            if (!isAppointmentsMapScreen) {
                return;
            }

            if (mMarkers.size() > 0) {
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }

                if (appointsWithoutMarkers > 0) {
                    if (appointsWithoutMarkers == 1) {
                        // Only the text after the number is translated; the count is put in front,
                        // so 1 gives "1" followed by the translated phrase.
                        setMapSnackBar(appointsWithoutMarkers + Localization.INSTANCE.translate(" συνάντηση χωρίς διαθέσιμη γεωγραφική τοποθεσία"));
                    } else {
                        setMapSnackBar(appointsWithoutMarkers + Localization.INSTANCE.translate(" συναντήσεις χωρίς διαθέσιμη γεωγραφική τοποθεσία"));

                    }
                    mSnackbar.show();
                }
            } else {
                if (appointsWithoutMarkers > 0) {
                    if (appointsWithoutMarkers == 1) {
                        setMapSnackBar(appointsWithoutMarkers + Localization.INSTANCE.translate(" συνάντηση χωρίς διαθέσιμη γεωγραφική τοποθεσία"));
                    } else {
                        setMapSnackBar(appointsWithoutMarkers + Localization.INSTANCE.translate(" συναντήσεις χωρίς διαθέσιμη γεωγραφική τοποθεσία"));
                    }

                    mSnackbar.show();
                } else {

                    setMapSnackBar(Localization.INSTANCE.translate("Καμία προγραμματισμένη συνάντηση"));
                    // Runs before the snackbar is shown; the camera moves now or, when a location
                    // is available, once it arrives asynchronously.
                    tryZoomInCurrentLocation();
                    mSnackbar.show();
                }
            }

        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }
    }

    /**
     * Focuses the selected marker on the map.
     *
     * @param markerId
     */
    public void focusMarker(String markerId) {
        if (mGoogleMap == null) {
            return;
        }
        CursorMapItem m = getMarker(markerId);
        if (m != null) {
            // Centres the marker at street-level zoom 16; an unknown id leaves the camera
            // unchanged.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 16));
        }
    }

    /**
     * Fetches marker specified by its id.
     *
     * @param markerId
     * @return The marker specified by its id.
     */
    private CursorMapItem getMarker(String markerId) {
        // A linear search that returns the first marker whose dataKey value matches.
        for (CursorMapItem m : mMarkers) {
            Object id = m.getData(mParams.dataKey);
            // String.valueOf lets non-string ids match, so an Integer 42 equals the markerId "42".
            if (id != null && String.valueOf(id).equals(markerId)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public boolean onClusterItemClick(CursorMapItem cursorClusterItem) {
        // Items with no dataKey value are not reported to the listener.
        if (cursorClusterItem.getData(mParams.dataKey) != null) {
            if (mListener != null) {
                mListener.onMarkerClicked(cursorClusterItem);
            }
        }

        // keep the default behaviour (info window is shown)
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(CursorMapItem cursorClusterItem) {
        // Forwarded for every item, whether or not it has a dataKey value.
        if (mListener != null) {
            mListener.onInfoWindowClicked(cursorClusterItem);
        }
    }

    /**
     * Public so that callers can refit the camera to the last computed bounds with 64 px padding;
     * a null map or a map not yet laid out raises an exception, which is only printed.
     */
    public void zoomBack() {
        try {
            if (mLatLngBounds != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, 64));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Indicates that the fragment is resumed.
     */
    public void onResume() {
        // The host must forward its lifecycle events here for the MapView to work; exceptions from
        // the MapView are swallowed.
        try {
            if (mMapView != null) {
                mMapView.onResume();
            }
        } catch (Exception ignore) {
            // Ignore this crash
        }
    }

    /**
     * Indicates that the fragment is paused.
     */
    public void onPause() {
        try {
            if (mMapView != null) {
                mMapView.onPause();
            }
        } catch (Exception e) {
            // Ignore this crash
        }
    }

    /**
     * Indicates that the fragment is destroyed.
     */
    public void onDestroy() {
        try {
            if (mMapView != null) {
                mMapView.onDestroy();
            }
        } catch (Exception ignore) {
            // Ignore this crash
        }
    }

    /**
     * Indicates that the fragment's low memory.
     */
    public void onLowMemory() {
        try {
            if (mMapView != null) {
                mMapView.onLowMemory();
            }
        } catch (Exception ignore) {
            // Ignore this crash
        }
    }

    /**
     * Indicates that the fragment saves it's last state.
     *
     * @param outState The out state object.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState();
        try {
            if (mMapView != null) {
                // The MapView writes its state into the host's bundle; passing that bundle to
                // createMap(Bundle) after recreation restores it.
                mMapView.onSaveInstanceState(outState);
            }
        } catch (Exception ignore) {
            // Ignore this crash
        }
    }

    /**
     * Overrides the visibility set by the XML attribute at runtime.
     */
    public void setShowDrawIcon(boolean show) {
        if (mDrawButton != null) {
            UIUtils.setVisibility(mDrawButton, show);
        }

    }

    /**
     * Sets the cursor of the map.
     *
     * @param cr
     */
    public void setCursor(Cursor cr) {

        // Does nothing before the map is ready. The cursor belongs to the caller and is not closed
        // here. Unlike addItems, this skips only null coordinates, so rows at zero are mapped, and
        // it stops after 17 markers.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager.cluster();
            if (mMarkers != null) {
                mMarkers.clear();
            }

            if (cr == null) {
                mMarkers.clear();
                return;
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int markerCount = 0;
            if (cr.moveToFirst()) {
                do {
                    CursorMapItem m = new CursorMapItem(CursorUtils.getRow(cr), mParams.latitudeColumn, mParams.longitudeColumn);
                    if (m.getData(mParams.latitudeColumn) != null && m.getData(mParams.longitudeColumn) != null) {
                        mClusterManager.addItem(m);
                        mMarkers.add(m);

                        builder.include(m.getPosition());
                        markerCount++;
                        //limit displayed items
                        if (markerCount > 16) {
                            break;
                        }
                    }

                } while (cr.moveToNext());
            }
            try {
                if (mMarkers.size() > 0) {
                    mClusterManager.cluster();
                    mLatLngBounds = builder.build();
                    zoomBack();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reads the appointsWithoutMarkers value left by the last addItems, since this method
            // does not count skipped rows.
            checkShowNoItems();

        }


    }

    /**
     * Creates the snackbar with the given message.
     *
     * @param message The message to be shown.
     */
    public void setMapSnackBar(String message) {

        // Only builds the snackbar; callers show it. setDuration replaces LENGTH_LONG with
        // snackBarDuration in milliseconds, 1000 by default.
        mSnackbar = Snackbar.make(this, message, Snackbar.LENGTH_LONG);
        mSnackbar.setDuration(snackBarDuration);

    }

    /**
     * Tries to zoom in on the current location of the user. Without location permission,
     * the map is zoomed in at a default position, in Greece.
     */
    private void tryZoomInCurrentLocation() {
        if (mGoogleMap == null) {

            return;
        }

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Falls back to the fixed default position only when neither fine nor coarse location
        // permission is granted.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            zoomInGreece();
            return;
        }
        // The callback runs asynchronously; a null location leaves the camera where it is. It
        // returns Unit.INSTANCE because the callback is a Kotlin function type.
        SFA.getLocation((location, exception) -> {
            if (location != null) {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        location.getLatitude(), location.getLongitude()), 13));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude()))
                        .zoom(13)
                        .build();
                // The second move keeps the same target and zoom 13, and resets bearing and tilt
                // to the builder defaults of 0.
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Zooms in Greece.
     */
    private void zoomInGreece() {
        if (mGoogleMap == null) {
            return;
        }
        LatLng defaultLocation = new LatLng(37.990832, 23.703320);
        // Zoom 9 shows a regional view; the later newCameraPosition move again resets bearing and
        // tilt to 0.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 9));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(defaultLocation)
                .zoom(9)
                .build();
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Sets the listener notified of marker clicks, info window clicks
     * and markers selected by drawing.
     *
     * @param listener
     */
    public void setOnMarkerListener(MarkerListener listener) {
        mListener = listener;
    }


    /**
     * Listener for marker events.
     */
    public interface MarkerListener {

        void onMarkerClicked(CursorMapItem mapItem);

        /**
         * May receive an empty list when the drawn shape encloses no markers.
         */
        void onMarkersSelected(ArrayList<CursorMapItem> markers);

        /**
         * Info window's clicked
         *
         * @param mapItem
         */
        void onInfoWindowClicked(CursorMapItem mapItem);
    }

}
