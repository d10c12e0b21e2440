/*
 * Shows one bus stop, found by the id in EXTRA_BUS_STOP_ID, with a vertical list of the bus lines
 * DatabaseAdapter returns for it. onCreate loads the stop, and it closes the screen if none comes
 * back. Otherwise it fills busLines from the stop's id and then attaches the list adapter, which
 * reads that field for its count and for each row. The map menu item opens MapActivity with this
 * stop's id.
 */
package com.miraren.ygnbusguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

public class BusStopActivity extends AppCompatActivity {
    public static final String EXTRA_BUS_STOP_ID = "BusStopActivity.EXTRA_BUS_STOP_ID";
    /**
     * Set once in onCreate, before the adapter is attached, and never replaced. The adapter reads
     * it directly and keeps no copy.
     */
    List<BusLine> busLines;
    BusStop mBusStop;
    DatabaseAdapter databaseAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_stop);

        databaseAdapter = new DatabaseAdapter(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra reads as 0 and is looked up like any id. Only a null stop sends the
            // user back.
            int id = intent.getIntExtra(EXTRA_BUS_STOP_ID, 0);
            mBusStop = databaseAdapter.getBusStopById(id);
        }
        if (mBusStop == null) {
            onBackPressed();
        } else {
            setTitle(FontUtil.forDisplay(mBusStop.getTitle()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            RecyclerView rvBusLine = (RecyclerView) findViewById(R.id.rv_bus_line);
            // The query uses the id stored on the loaded stop, not the raw extra. When the lookup
            // succeeded, the two normally match.
            busLines = databaseAdapter.getBusLinesByStopId(mBusStop.getBusStopId());
            rvBusLine.setAdapter(new BusLineRVAdapter());
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rvBusLine.setLayoutManager(layoutManager);

            AdView mAdView = (AdView) findViewById(R.id.av_bus_stop);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("A506BD0F6C74628B465AC733121F6364")
                    .build();

            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the bus line screen's menu resource; onOptionsItemSelected below handles its map
        // item and the home button.
        getMenuInflater().inflate(R.menu.activity_bus_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_menu_map) {
            Intent mapIntent = new Intent(this, MapActivity.class);

            // The id goes under MapActivity.EXTRA_BUS_STOP_ID, so MapActivity receives a stop, not
            // a line.
            mapIntent.putExtra(MapActivity.EXTRA_BUS_STOP_ID, mBusStop.getBusStopId());
            startActivity(mapIntent);
        } else {
            return false;
        }
        return true;
    }

    private class BusLineRVAdapter extends RecyclerView.Adapter<BusLineRVAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(BusStopActivity.this).inflate(R.layout.item_bus_line, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            BusLine busLine = busLines.get(position);
            holder.tvLineNumber.setText(FontUtil.forDisplay(busLine.getTitle()));
            holder.tvLineDescription.setText(FontUtil.forDisplay(busLine.getSubTitle()));
            // The whole row background takes the line's color through ColorUtil. Here, unlike the
            // action bar in BusLineActivity, a color of 0 is not skipped and is still converted
            // and applied.
            holder.itemView.setBackgroundColor(ColorUtil.convertToAndroidColorCode(busLine.getLineColor()));
        }

        @Override
        public int getItemCount() {
            return busLines.size();
        }

        /**
         * Looks up the two text views once per inflated row, so rebinding a recycled row does not
         * search the layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvLineNumber;
            TextView tvLineDescription;

            public ViewHolder(View itemView) {
                super(itemView);

                tvLineNumber = (TextView) itemView.findViewById(R.id.tv_line_number);
                tvLineDescription = (TextView) itemView.findViewById(R.id.tv_line_description);
            }
        }
    }
}
