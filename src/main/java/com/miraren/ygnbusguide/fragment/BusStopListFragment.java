/*
 * Lists the bus stops of one bus line and opens BusStopActivity for a tapped stop. The line's id
 * arrives in the fragment arguments under EXTRA_BUS_LINE_ID. onCreate loads the line and its stops
 * through the database adapter and builds the list adapter. onCreateView then attaches that
 * adapter to a vertical RecyclerView.
 */
package com.miraren.ygnbusguide.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.activity.BusStopActivity;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

public class BusStopListFragment extends Fragment {
    public static final String EXTRA_BUS_LINE_ID = "BusStopListFragment.EXTRA_BUS_LINE_ID";
    private BusLine mBusLine;
    private List<BusStop> mBusStops;
    private BusStopRVAdapter mBusStopRVAdapter;
    DatabaseAdapter databaseAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseAdapter = new DatabaseAdapter(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt gives 0 when the key is missing from the bundle.
            int busLineId = bundle.getInt(EXTRA_BUS_LINE_ID);
            mBusLine = databaseAdapter.getBusLineById(busLineId);

        }
        // With no arguments or no matching line, the host activity is sent back, and mBusStops and
        // the adapter stay null.
        if (mBusLine == null) {
            getActivity().onBackPressed();
        } else {
            // Stops are read once, when the fragment is created; the list is not reloaded later.
            mBusStops = databaseAdapter.getBusStopsByLineId(mBusLine.getBusLineId(), false);
            mBusStopRVAdapter = new BusStopRVAdapter();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_route_list, container, false);
        RecyclerView rvBusStop = (RecyclerView) rootView.findViewById(R.id.rv_routes);
        rvBusStop.setAdapter(mBusStopRVAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvBusStop.setLayoutManager(layoutManager);

        return rootView;
    }

    private class BusStopRVAdapter extends RecyclerView.Adapter<BusStopRVAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_bus_stop, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Declared final so that each row's click listener opens the stop bound to that row;
            // rebinding a recycled row replaces the listener.
            final BusStop busStop = mBusStops.get(position);

            holder.tvName.setText(FontUtil.forDisplay(busStop.getTitle()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent busStopIntent = new Intent(getActivity(), BusStopActivity.class);
                    // Only the stop id is passed, and BusStopActivity reads it under its own extra
                    // key.
                    busStopIntent.putExtra(BusStopActivity.EXTRA_BUS_STOP_ID, busStop.getBusStopId());
                    startActivity(busStopIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBusStops.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvDescription;

            public ViewHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                tvDescription = (TextView) itemView.findViewById(R.id.tv_description);
                // The item layout's description line is not used for stops, so every holder hides
                // it.
                tvDescription.setVisibility(View.GONE);
            }
        }
    }
}
