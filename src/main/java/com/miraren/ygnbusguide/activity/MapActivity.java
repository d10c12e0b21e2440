/*
 * Shows bus routes on a map, either for one bus line or for every line that serves one bus stop,
 * chosen by which id the starting intent carries. onCreate loads the lines and their route points
 * up front and asks for the map asynchronously. onMapReady then draws one coloured polyline per
 * line, marks the stop and builds the colour legend. The options menu toggles the legend and
 * markers for each line's stops; both assume the map is ready.
 */
package com.miraren.ygnbusguide.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.RouteData;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {


    /**
     * An id of 0 for either extra counts as absent, because getIntExtra falls back to 0 below.
     */
    public static final String EXTRA_BUS_STOP_ID = "MapActivity.EXTRA_BUS_STOP_ID";
    public static final String EXTRA_BUS_LINE_ID = "MapActivity.EXTRA_BUS_LINE_ID";


    DatabaseAdapter databaseAdapter;
    private List<BusLine> mBusLines;
    private BusStop mBusStop;
    /**
     * Route points keyed by bus line id. Filled in onCreate and read in onMapReady.
     */
    Map<Integer, List<RouteData>> mRouteData;
    Map<Integer, Polyline> mPolyLines;
    /**
     * Markers added by showMarkers, kept so they can be removed again.
     */
    List<Marker> markers;
    /**
     * Null until onMapReady runs. showMarkers draws nothing while it is null.
     */
    private GoogleMap mMap;

    LinearLayout mLabelsLinearLayout;
    /**
     * A line's position in mBusLines picks its colour here, so polylines and labels for the same
     * line always match; past the last colour they start again from the first.
     */
    private int[] routeColors = {0xFFA03352, 0xFF656992, 0xFF242964, 0xFF5C6A17, 0xFF175C6A, 0xFF2EB8D5, 0xFF9C612C, 0xFF243283, 0xFF1F17A3, 0xFFD45C5C, 0xFFB00000};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        databaseAdapter = new DatabaseAdapter(getApplicationContext());
        mBusLines = new ArrayList<>();
        mRouteData = new HashMap<>();
        mPolyLines = new HashMap<>();
        markers = new ArrayList<>();

        Intent intent = getIntent();
        if (intent != null) {
            // A line id wins over a stop id. Only when the line id is 0 are the stop and every
            // line passing through it loaded.
            int busLineId = intent.getIntExtra(EXTRA_BUS_LINE_ID, 0);
            if (busLineId != 0) {
                mBusLines.add(databaseAdapter.getBusLineById(busLineId));
            } else {
                int busStopId = intent.getIntExtra(EXTRA_BUS_STOP_ID, 0);
                mBusStop = databaseAdapter.getBusStopById(busStopId);
                mBusLines = databaseAdapter.getBusLinesByStopId(busStopId);
            }
        }

        // With no lines there is nothing to draw, so the screen is left through onBackPressed and
        // no map or ad is set up.
        if (mBusLines.size() == 0) {
            onBackPressed();
        } else {
            // A null mBusStop means single-line mode, so the title, subtitle and toolbar colour
            // come from that one line.
            if (mBusStop == null) {
                BusLine busLine = mBusLines.get(0);
                setTitle(FontUtil.forDisplay(busLine.getTitle()));
                getSupportActionBar().setSubtitle(FontUtil.forDisplay(busLine.getSubTitle()));
                // A line colour of 0 leaves the default toolbar background.
                if (busLine.getLineColor() != 0) { //Paint ActionBar color theme
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtil.convertToAndroidColorCode(busLine.getLineColor())));
                }
            } else {
                setTitle(FontUtil.forDisplay(mBusStop.getTitle()));
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Route points for every line are loaded before the map is requested, so onMapReady
            // can draw them without further queries.
            for (BusLine busLine : mBusLines) {
                mRouteData.put(busLine.getBusLineId(), databaseAdapter.getRouteDataByLineId(busLine.getBusLineId()));
            }

            mLabelsLinearLayout = (LinearLayout) findViewById(R.id.ll_labels);

            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            AdView mAdView = (AdView) findViewById(R.id.av_map);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("A506BD0F6C74628B465AC733121F6364")
                    .build();
            mAdView.loadAd(adRequest);
        }

    }

    /**
     * Draws the route of each bus line, marks the selected bus stop if any,
     * and shows the route labels once the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Sets a fixed starting position and zoom. Any route or stop drawn below moves the camera
        // again.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(16.842068, 96.157976)));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12.0f));
        mMap.setOnMarkerClickListener(null);

        for (int i=0; i< mBusLines.size(); i++) {
            BusLine busLine = mBusLines.get(i);
            // A line with no route points gets no polyline. Its index i is still used up, so the
            // colours keep matching the legend built by showLabels.
            List<RouteData> routeData = mRouteData.get(busLine.getBusLineId());
            if (routeData != null && routeData.size() > 0) {
                PolylineOptions plo = new PolylineOptions().geodesic(true);
                for (RouteData data : routeData) {
                    plo.add(new LatLng(data.getLatitude(), data.getLongitude()));
                }
                Polyline polyline = mMap.addPolyline(plo);
                polyline.setColor(routeColors[i % routeColors.length]);
                mPolyLines.put(busLine.getBusLineId(), polyline);
                // The camera moves to each route's first point in turn, so the last line with a
                // route decides the centre unless a stop marker follows.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(routeData.get(0).getLatitude(), routeData.get(0).getLongitude()), 12.0f));
            }
        }
        if (mBusStop != null) {

            Log.e("Bus Stop Marker", mBusStop.getTitle() + " - " + mBusStop.getLatitude() + " " + mBusStop.getLongitude());

            // A coordinate of 0 is treated as missing, so the stop is not marked.
            if (mBusStop.getLatitude() != 0 && mBusStop.getLongitude() != 0) {
                LatLng latLng = new LatLng(mBusStop.getLatitude(), mBusStop.getLongitude());
                mMap.addMarker(new MarkerOptions().position(latLng).title(FontUtil.forDisplay(mBusStop.getTitle()))).showInfoWindow();
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
            }
        }
        // The legend is built here because it should appear once the routes are drawn, and it uses
        // the same index-to-colour rule.
        showLabels();
    }

    /**
     * Clears earlier markers first, so repeated calls do not stack duplicate markers.
     */
    private void showMarkers() {

        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        if (mMap != null) {

            for (BusLine busLine : mBusLines) {
                List<BusStop> busStops = databaseAdapter.getBusStopsByLineId(busLine.getBusLineId(), true);
                for (BusStop busStop : busStops) {
                    // Stops with a 0 latitude or longitude are skipped, as for the stop marker in
                    // onMapReady.
                    if (busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                        markers.add(mMap.addMarker(new MarkerOptions().position(new LatLng(busStop.getLatitude(), busStop.getLongitude())).title(FontUtil.forDisplay(busStop.getTitle()))));
                    }
                }
            }

        }
    }

    /**
     * Builds one legend row per line, a 20×20 colour swatch followed by the bold title. Clearing
     * first keeps repeated calls from duplicating rows.
     */
    private void showLabels() {

        mLabelsLinearLayout.removeAllViews();

        int index, length = mBusLines.size();

        for (index = 0; index < length; index++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);

            View view = new View(this);
            // Uses the same index-based colour as the polyline. For example, the twelfth line
            // (index 11) wraps to colour 0.
            view.setBackgroundColor(routeColors[index % routeColors.length]);
            view.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
            linearLayout.addView(view);


            TextView textView = new TextView(this);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setText(FontUtil.forDisplay(mBusLines.get(index).getTitle()));
            textView.setPadding(3, 3, 3, 3);
            textView.setTypeface(null, Typeface.BOLD);
            linearLayout.addView(textView);
            mLabelsLinearLayout.addView(linearLayout);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.opt_labels:
                // The checked state stands for "currently shown", so a checked item hides and an
                // unchecked one shows, and the state is flipped afterwards.
                if (item.isChecked()) {
                    mLabelsLinearLayout.removeAllViews();
                } else {
                    showLabels();
                }
                item.setChecked(!item.isChecked());
                Log.e("Menu", "Click Labels - " + item.isChecked());
                return true;
            case R.id.opt_markers:
                // Hiding removes the markers from the map. showMarkers clears the list before it
                // adds markers again.
                if (item.isChecked()) {
                    for (Marker marker : markers) {
                        marker.remove();
                    }
                } else {
                    showMarkers();
                }
                item.setChecked(!item.isChecked());
                Log.e("Menu", "Click Markers" + item.isChecked());
                return true;
        }
        // Returning false lets items this method does not handle go to the default handling.
        return false;
    }
}
