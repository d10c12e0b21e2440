/*
 * Shows one direct bus line on a map. A DirectLine arrives as a serializable intent extra, and
 * onCreate loads its route points from the database and fills the header texts. onMapReady later
 * draws those points as one polyline in the line's colour and marks the start and end stops. Two
 * checkable menu items show or hide the label panel and a set of markers for every stop on the
 * line, which the markers list keeps so they can be removed again. onMapReady depends on onCreate
 * having set mDirectLine and the views first; this holds because the map is only requested in the
 * branch where the line is present.
 */
package com.miraren.ygnbusguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.DirectLine;
import com.miraren.ygnbusguide.model.RouteData;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class DirectMapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Intent extra key for the line to show; onCreate casts its value to DirectLine, so a sender
     * must put a DirectLine under this key.
     */
    public static final String EXTRA_DIRECT_LINE = "DirectMapActivity.EXTRA_DIRECT_LINE";

    private GoogleMap mMap;
    private DirectLine mDirectLine;
    DatabaseAdapter databaseAdapter;
    /**
     * Route points in drawing order; onMapReady joins them into a single polyline, so an empty
     * list gives no line and no start or end markers.
     */
    List<RouteData> mRouteData;
    Polyline mPolyLine;
    View vwLineColor;
    TextView tvLineTitle, tvTotalBusStops, tvDirectGuide;
    LinearLayout mLabelsLinearLayout;

    /**
     * Markers for all stops, added by showMarkers and kept here so they can be taken off the map
     * again.
     */
    List<Marker> markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_direct_map);

        databaseAdapter = new DatabaseAdapter(getApplicationContext());
        mRouteData = new ArrayList<>();

        markers = new ArrayList<>();

        Intent intent = getIntent();

        if (intent != null) {
            mDirectLine = (DirectLine) intent.getSerializableExtra(EXTRA_DIRECT_LINE);
        }

        // With no line there is nothing to show, so the activity backs out and neither the views
        // nor the map are set up.
        if (mDirectLine == null) {
            onBackPressed();
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mRouteData = databaseAdapter.getRouteDataByLineId(mDirectLine.getBusLine().getBusLineId());

            mLabelsLinearLayout = (LinearLayout)findViewById(R.id.ll_labels);
            vwLineColor = findViewById(R.id.vw_bus_line_color);
            tvLineTitle = (TextView)findViewById(R.id.tv_bus_line_title);
            tvDirectGuide = (TextView)findViewById(R.id.tv_direct_guide);
            tvDirectGuide.setText(getString(R.string.msg_direct_guide, FontUtil.forDisplay(mDirectLine.getFromBusStop().getTitle()), FontUtil.forDisplay(mDirectLine.getToBusStop().getTitle()), FontUtil.forDisplay(mDirectLine.getBusLine().getTitle())));
            tvTotalBusStops = (TextView)findViewById(R.id.tv_total_bus_stops);
            tvTotalBusStops.setText(getString(R.string.msg_total_bus_stop, FontUtil.convertNumberToMMCharacter(mDirectLine.getNobs())));

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives later in onMapReady, by which time mRouteData and the header views
            // above are already set.
            mapFragment.getMapAsync(this);

            // Ads
            AdView mAdView = (AdView) findViewById(R.id.av_map);

            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Fixed starting view at zoom 12, kept as is when the line has no route points; otherwise
        // the camera jumps to the start stop further down.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(16.842068, 96.157976)));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(12));
        // Clearing the listener leaves marker taps to the map's default handling.
        mMap.setOnMarkerClickListener(null);

        // Draw the route line and mark its start and end bus stops.
        if(mRouteData != null && mRouteData.size() > 0) {
            // Geodesic segments follow the earth's curvature between consecutive route points.
            PolylineOptions polylineOptions = new PolylineOptions().geodesic(true);

            for (RouteData routeData: mRouteData) {
                polylineOptions.add(new LatLng(routeData.getLatitude(), routeData.getLongitude()));
            }

            mPolyLine = mMap.addPolyline(polylineOptions);
            mPolyLine.setColor(ColorUtil.convertToAndroidColorCode(mDirectLine.getBusLine().getLineColor()));

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mDirectLine.getFromBusStop().getLatitude(), mDirectLine.getFromBusStop().getLongitude()), 12));

            // A stop with a zero latitude or longitude gets no marker.
            if (mDirectLine.getFromBusStop().getLatitude() != 0 && mDirectLine.getFromBusStop().getLongitude() != 0) {
                LatLng busStopLocation1 = new LatLng(mDirectLine.getFromBusStop().getLatitude(), mDirectLine.getFromBusStop().getLongitude());
                mMap.addMarker(new MarkerOptions().position(busStopLocation1).title(FontUtil.forDisplay(mDirectLine.getFromBusStop().getTitle()))).showInfoWindow();
            }

            if (mDirectLine.getToBusStop().getLatitude() != 0 && mDirectLine.getToBusStop().getLongitude() != 0) {
                LatLng busStopLocation2 = new LatLng(mDirectLine.getToBusStop().getLatitude(), mDirectLine.getToBusStop().getLongitude());
                mMap.addMarker(new MarkerOptions().position(busStopLocation2).title(FontUtil.forDisplay(mDirectLine.getToBusStop().getTitle()))).showInfoWindow();
            }
        }

        // Runs whether or not there was route data, so the header always shows the line's colour
        // and title.
        vwLineColor.setBackgroundColor(ColorUtil.convertToAndroidColorCode(mDirectLine.getBusLine().getLineColor()));
        tvLineTitle.setText(FontUtil.forDisplay(mDirectLine.getBusLine().getTitle()));
    }

    /**
     * Rebuilds the all-stops markers: old ones are removed and the list cleared first, so repeated
     * calls never stack duplicates. Then one marker is added per stop with non-zero coordinates;
     * if the map is not ready, it only clears.
     */
    private void showMarkers() {
        // Remove markers.
        for (Marker marker : markers) {
            marker.remove();
        }

        markers.clear();

        if (mMap != null) {
            //Get all bus stops on the line and show them on the map.
            List<BusStop> busStops = databaseAdapter.getBusStopsByLineId(mDirectLine.getBusLine().getBusLineId(), true);

            for (BusStop busStop : busStops) {
                if (busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                    markers.add(mMap.addMarker(new MarkerOptions().position(new LatLng(busStop.getLatitude(), busStop.getLongitude())).title(FontUtil.forDisplay(busStop.getTitle()))));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.opt_labels:
                // The state is read before it is flipped: a checked item means the panel is
                // visible, so this click hides it, and setChecked below turns the tick off to
                // match.
                if (item.isChecked()) {
                    mLabelsLinearLayout.setVisibility(View.GONE);
                }
                else {
                    mLabelsLinearLayout.setVisibility(View.VISIBLE);
                }

                item.setChecked(!item.isChecked());

                Log.e("Menu", "Click Labels - " + item.isChecked());
                result = true;
                break;
            case R.id.opt_markers:
                if (item.isChecked()) {
                    // Remove markers.
                    for (Marker marker : markers) {
                        marker.remove();
                    }
                }
                else {
                    showMarkers();
                }

                item.setChecked(!item.isChecked());

                Log.e("Menu", "Click Markers" + item.isChecked());
                result = true;
                break;
        }

        // Returning false for unhandled items lets the default menu handling go on.
        return result;
    }
}
