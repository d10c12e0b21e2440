/*
 * Lets the user pick a bus stop from a searchable list, in a mode set by EXTRA_REQUEST_CODE. With
 * code 0, a tap opens BusStopActivity for the stop; with any other code, the stop id goes back to
 * the caller as a result. Each edit of the search box queries DatabaseAdapter again, replaces
 * mBusStopList, and notifies the list adapter, which reads that field on every bind.
 * EXTRA_EXCLUDE_ID is passed as the exclude argument of every query. In both modes, a tap finishes
 * this screen.
 */
package com.miraren.ygnbusguide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

public class ChooseBusStopActivity extends AppCompatActivity {
    public static final String EXTRA_REQUEST_CODE = "ChooseBusStopActivity.EXTRA_REQUEST_CODE";
    public static final String EXTRA_EXCLUDE_ID = "ChooseBusStopActivity.EXTRA_EXCLUDE_ID";

    private DatabaseAdapter mDbAdapter;
    private List<BusStop> mBusStopList;
    private BusStopRVAdapter mBusStopRVAdapter;

    /**
     * Both stay 0 when the intent lacks the extras, and a requestCode of 0 selects the browse
     * mode.
     */
    private int requestCode;
    private int excludeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_bus_stop);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();

        if (intent != null) {
            requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
            excludeId = intent.getIntExtra(EXTRA_EXCLUDE_ID, 0);
        }

        mDbAdapter = new DatabaseAdapter(getApplicationContext());
        // The first list comes from a fixed query string. The same string is used whenever the
        // search box is empty or cleared.
        mBusStopList = mDbAdapter.searchBusStopByName("\u1000", excludeId);

        mBusStopRVAdapter = new BusStopRVAdapter();

        RecyclerView rvBusStop = (RecyclerView) findViewById(R.id.rv_bus_stop);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvBusStop.setLayoutManager(layoutManager);
        rvBusStop.setAdapter(mBusStopRVAdapter);

        final EditText edtSearch = (EditText) findViewById(R.id.edt_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e("Text", s.length() + " - " + s.toString());
                String text = s.toString().replaceAll("\u200b", "").replaceAll(" ", "");

                if (!TextUtils.isEmpty(text)) {
                    // The typed text goes through FontUtil.fromInput before matching, the reverse of
                    // the forDisplay call used when showing titles.
                    mBusStopList = mDbAdapter.searchBusStopByName(FontUtil.fromInput(text), excludeId);
                } else {
                    mBusStopList = mDbAdapter.searchBusStopByName("\u1000", excludeId);
                }

                // The adapter keeps no copy of its own, so swapping the field and then calling
                // this notify is enough to redraw the list.
                mBusStopRVAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.imv_search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also fires onTextChanged above, which runs the same default
                // query before the two lines that follow.
                edtSearch.setText("");
                mBusStopList = mDbAdapter.searchBusStopByName("\u1000", excludeId);
                mBusStopRVAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }

        // Returns false even after handling home, so the selection is left unconsumed.
        return false;
    }

    private class BusStopRVAdapter extends RecyclerView.Adapter<BusStopRVAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ChooseBusStopActivity.this).inflate(R.layout.item_bus_stop, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final BusStop busStop = mBusStopList.get(position);
            holder.tvName.setText(FontUtil.forDisplay(busStop.getTitle()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode 0 is also the default when the extra is missing, so a plain launch
                    // browses stops rather than returning one.
                    if(requestCode == 0) {
                        Intent busStopIntent = new Intent(ChooseBusStopActivity.this, BusStopActivity.class);
                        busStopIntent.putExtra(BusStopActivity.EXTRA_BUS_STOP_ID, busStop.getBusStopId());

                        startActivity(busStopIntent);
                    } else {
                        Intent data = new Intent();
                        data.putExtra(GetDirectionActivity.EXTRA_BUS_STOP_ID, busStop.getBusStopId());

                        // The caller reads the chosen id under
                        // GetDirectionActivity.EXTRA_BUS_STOP_ID. Only RESULT_OK is ever set here,
                        // so backing out leaves the default canceled result.
                        setResult(Activity.RESULT_OK, data);
                    }
                    // Because both branches finish, the picker does not stay on the back stack
                    // beneath BusStopActivity.
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBusStopList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvDescription;

            public ViewHolder(View itemView) {
                super(itemView);

                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
                // The item layout has a description view, but this list shows names only.
                tvDescription.setVisibility(View.GONE);
            }
        }
    }
}
