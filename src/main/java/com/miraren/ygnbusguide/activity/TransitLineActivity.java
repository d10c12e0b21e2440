/*
 * Reads a TransitLine from the launching intent and adds it row by row into one container: the
 * first bus line, then the change stops, then the second line on three-line trips, then the last
 * line. The end stops and the trip's total go into fixed views of the layout. The trip's type
 * decides whether the object is cast to ThreeTransitLine or TwoTransitLine. On three-line trips,
 * the count for each pair of change stops comes from a database query, run on the main thread
 * while the screen is built.
 */
package com.miraren.ygnbusguide.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.ThreeTransitLine;
import com.miraren.ygnbusguide.model.TransitBusStop;
import com.miraren.ygnbusguide.model.TransitLine;
import com.miraren.ygnbusguide.model.TwoTransitLine;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

/**
 * Shows one transit trip, passed in as a TransitLine extra: its end stops, each bus line in order
 * with the stops to change at (for three lines, each pair of change stops) and their stop counts,
 * and the trip's stop count.
 */
public class TransitLineActivity extends AppCompatActivity {

    /**
     * Senders must put the trip under this exact key; any other key leaves mTransitLine null and
     * the screen closes at once.
     */
    public static final String EXTRA_TRANSIT_LINE = "BusLineActivity.EXTRA_TRANSIT_LINE";

    private TransitLine mTransitLine;
    private LinearLayout mLinesLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_line);

        Intent intent = getIntent();
        if (intent != null) {
            mTransitLine = (TransitLine) intent.getSerializableExtra(EXTRA_TRANSIT_LINE);
        }

        // With no intent or no extra there is no trip to show, so the activity goes back instead
        // of building views that would dereference null.
        if (mTransitLine == null) {
            onBackPressed();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ((TextView) findViewById(R.id.tv_from_bus_stop)).setText(FontUtil.forDisplay(mTransitLine.getFromBusStop().getTitle()));
            ((TextView) findViewById(R.id.tv_to_bus_stop)).setText(FontUtil.forDisplay(mTransitLine.getToBusStop().getTitle()));
            ((TextView) findViewById(R.id.tv_total_bus_stops)).setText(getString(R.string.msg_total_bus_stop, FontUtil.convertNumberToMMCharacter(mTransitLine.getNobs())));

            // Each add call appends to this container, so the order of the calls below is the
            // order on screen.
            mLinesLinearLayout = (LinearLayout) findViewById(R.id.ll_lines);
            addBusLine(mTransitLine.getFirstBusLine());
            // type 2: three-line transit, type 1: two-line transit
            if (mTransitLine.getType() == 2) {
                // The cast relies on type 2 being set only on ThreeTransitLine objects; any other
                // object with type 2 throws ClassCastException here.
                ThreeTransitLine threeTransit = (ThreeTransitLine) mTransitLine;
                // The pair rows come before the second line because the changes from the first
                // line to the second happen first.
                addTransitBusStopPairs(threeTransit);
                addBusLine(threeTransit.getSecondBusLine());
            } else {
                // Every type other than 2, including an unset 0, takes this branch and must hold a
                // TwoTransitLine.
                addTransitBusStops(((TwoTransitLine) mTransitLine).getTransitBusStops());
            }
            addBusLine(mTransitLine.getLastBusLine());
        }
    }

    /**
     * One colored row per bus line: white text on the line's own color, which ColorUtil converts
     * from its stored value.
     */
    private void addBusLine(BusLine busLine) {
        TextView textView = new TextView(this);
        textView.setText(FontUtil.forDisplay(busLine.getTitle()));
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(ColorUtil.convertToAndroidColorCode(busLine.getLineColor()));
        textView.setPadding(16, 16, 16, 16);
        mLinesLinearLayout.addView(textView);
    }

    private void addTransitBusStops(List<TransitBusStop> transitBusStops) {
        for (TransitBusStop transitBusStop : transitBusStops) {
            addTransitText(getString(R.string.msg_two_transit_bus_stop, FontUtil.forDisplay(transitBusStop.getTitle())),
                    transitBusStop.getNobs());
        }
    }

    /**
     * Adds one row for every pairing of a first and a second change stop, so 2 first stops and 3
     * second stops give 6 rows. Each count comes from its own query over the three lines, both end
     * stops and that pair; the trip object does not store it.
     */
    private void addTransitBusStopPairs(ThreeTransitLine threeTransit) {
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(getApplicationContext());
        for (TransitBusStop firstTransit : threeTransit.getFirstTransitStops()) {
            for (TransitBusStop secondTransit : threeTransit.getSecondTransitStops()) {
                int nobs = databaseAdapter.getThreeTransitTotalBusStops(threeTransit.getFirstBusLine(),
                        threeTransit.getSecondBusLine(), threeTransit.getLastBusLine(),
                        threeTransit.getFromBusStop(), threeTransit.getToBusStop(), firstTransit, secondTransit);
                addTransitText(getString(R.string.msg_three_transit_bus_stop, FontUtil.forDisplay(firstTransit.getTitle()),
                        FontUtil.forDisplay(secondTransit.getTitle())), nobs);
            }
        }
    }

    /**
     * Adds the stop count after the text in parentheses, written through
     * FontUtil.convertNumberToMMCharacter, in the form the tests expect: "Change at X (၄ bus
     * stops)".
     */
    private void addTransitText(String text, int nobs) {
        TextView textView = new TextView(this);
        textView.setText(text + " (" + getString(R.string.msg_bus_stop, FontUtil.convertNumberToMMCharacter(nobs)) + ")");
        textView.setPadding(16, 8, 16, 8);
        mLinesLinearLayout.addView(textView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home return false so the menu's default handling still gets them.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
