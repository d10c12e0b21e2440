/*
 * Shows the bus routes between two chosen stops that use either two or three bus lines, and opens
 * the detail screen for a tapped route. The two stops and the route kind come from the fragment
 * arguments. onCreate reads them and creates the database adapter, an empty list and the
 * RecyclerView adapter; onCreateView attaches that adapter to the list view; onStart runs the
 * query. Two-line routes are queried on the calling thread, while three-line routes are queried by
 * the TransitGuide task and applied in its onPostExecute. Both paths replace the shared
 * mTransitLines field, sort it and tell the adapter to redraw, so the adapter always binds from
 * whatever list that field holds.
 */
package com.miraren.ygnbusguide.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.activity.TransitLineActivity;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.ThreeTransitLine;
import com.miraren.ygnbusguide.model.TransitBusStop;
import com.miraren.ygnbusguide.model.TransitLine;
import com.miraren.ygnbusguide.model.TwoTransitLine;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransitLineFragment extends Fragment {

    /**
     * Argument keys: callers put both stops as Serializable BusStop values and the route kind as
     * an int, where 1 selects two-line routes and 2 selects three-line routes.
     */
    public final static String EXTRA_FROM_BUS_STOP = "TransitLineFragment.EXTRA_FROM_BUS_STOP";
    public final static String EXTRA_TO_BUS_STOP = "TransitLineFragment.EXTRA_TO_BUS_STOP";
    public final static String EXTRA_LINE_TYPE = "TransitLineFragment.EXTRA_LINE_TYPE";

    private BusStop mFromBusStop;
    private BusStop mToBusStop;

    /**
     * Stays 0 when arguments are absent or lack this key, and onStart then loads nothing even when
     * both stops are set.
     */
    private int mLineType;
    private TextView tvNoTransitLine;
    /**
     * Replaced by each query rather than filled in; the adapter holds no copy and reads this field
     * directly in getItemCount and onBindViewHolder.
     */
    private List<TransitLine> mTransitLines;
    private TransitLineRVAdapter mTransitLineRVAdapter;
    private DatabaseAdapter mDatabaseAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both stops stay null, and onStart shows the prompt to choose stops.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFromBusStop = (BusStop) bundle.getSerializable(EXTRA_FROM_BUS_STOP);
            mToBusStop = (BusStop) bundle.getSerializable(EXTRA_TO_BUS_STOP);
            mLineType = bundle.getInt(EXTRA_LINE_TYPE);
        }

        mDatabaseAdapter = new DatabaseAdapter(getActivity().getApplicationContext());
        // Starts empty so getItemCount returns 0 until the first query result arrives.
        mTransitLines = new ArrayList<>();
        mTransitLineRVAdapter = new TransitLineRVAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transit_line, container, false);
        tvNoTransitLine = (TextView) rootView.findViewById(R.id.tv_no_transit_line);

        RecyclerView rvTransitLine = (RecyclerView) rootView.findViewById(R.id.rv_transit_line);
        rvTransitLine.setAdapter(mTransitLineRVAdapter);

        // Vertical and not reversed, so the first sorted route is at the top.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvTransitLine.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs every time the fragment is started again, so the query is repeated each
        // time and results are not cached.
        if (mFromBusStop != null && mToBusStop != null) {
            if (mLineType == 1) {
                // Unlike the three-line case, this query runs on the main thread.
                mTransitLines = mDatabaseAdapter.getTwoTransitLinesForRoute(mFromBusStop, mToBusStop);
                // Uses TransitLine's own natural ordering.
                Collections.sort(mTransitLines);
                // Must come after the field is replaced, because the adapter reads mTransitLines
                // and not a list of its own.
                mTransitLineRVAdapter.notifyDataSetChanged();

                if (mTransitLines.size() > 0) {
                    tvNoTransitLine.setVisibility(View.GONE);
                } else {
                    tvNoTransitLine.setText(R.string.no_two_transit);
                    tvNoTransitLine.setVisibility(View.VISIBLE);
                }
            } else if (mLineType == 2) {
                // Checks the list from the previous load. On a first start the list is empty, so
                // the loading text shows; on a later start the earlier results stay visible and
                // only the hidden label gets the loading text.
                if (mTransitLines.size() > 0) {
                    tvNoTransitLine.setVisibility(View.GONE);
                } else {
                    tvNoTransitLine.setVisibility(View.VISIBLE);
                }
                tvNoTransitLine.setText(R.string.loading);
                // A new task is created on each start because an AsyncTask instance can run only
                // once; the stops arrive as busStops[0] and busStops[1].
                new TransitGuide().execute(mFromBusStop, mToBusStop);
            }
        } else {
            // Reached when either stop is missing, whatever the route kind.
            tvNoTransitLine.setText(getString(R.string.choose_bus_stops));
            tvNoTransitLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the three-line query off the main thread and reaches the database adapter, list and
     * label of the enclosing fragment.
     */
    public class TransitGuide extends AsyncTask<BusStop, Void, List<TransitLine>> {

        @Override
        protected List<TransitLine> doInBackground(BusStop... busStops) {
            return mDatabaseAdapter.getThreeTransitLinesForRoute(busStops[0], busStops[1]);
        }

        @Override
        protected void onPostExecute(List<TransitLine> transitLines) {
            // onPostExecute runs on the main thread, so the field and views can be changed here;
            // the result must be non-null for the sort and size calls.
            mTransitLines = transitLines;
            Collections.sort(mTransitLines);
            mTransitLineRVAdapter.notifyDataSetChanged();
            if (mTransitLines.size() > 0) {
                tvNoTransitLine.setVisibility(View.GONE);
            } else {
                tvNoTransitLine.setText(R.string.no_three_transit);
                tvNoTransitLine.setVisibility(View.VISIBLE);
            }
        }
    }

    private class TransitLineRVAdapter extends RecyclerView.Adapter<TransitLineRVAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_transit_line, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Final so the click listener below captures the item bound at this position.
            final TransitLine transit = mTransitLines.get(position);
            BusLine firstLine = transit.getFirstBusLine();
            // First and last lines are bound the same way for both route kinds; only the middle
            // line and the texts differ by type.
            holder.tvFirstLineNumber.setText(FontUtil.forDisplay(firstLine.getTitle()));
            holder.rlFirstLineColor.setBackgroundColor(ColorUtil.convertToAndroidColorCode(firstLine.getLineColor()));

            BusLine lastLine = transit.getLastBusLine();
            holder.tvLastLineNumber.setText(FontUtil.forDisplay(lastLine.getTitle()));
            holder.rlLastLineColor.setBackgroundColor(ColorUtil.convertToAndroidColorCode(lastLine.getLineColor()));

            // type 2: three-line transit, type 1: two-line transit
            if (transit.getType() == 2) {
                // The type code alone decides the cast, so a type 2 item must be a
                // ThreeTransitLine.
                ThreeTransitLine threeTransit = (ThreeTransitLine) transit;
                // Visibility is set in both branches because holders are recycled between two-line
                // and three-line items.
                holder.rlSecondLineColor.setVisibility(View.VISIBLE);
                BusLine secondLine = threeTransit.getSecondBusLine();
                holder.tvSecondLineNumber.setText(FontUtil.forDisplay(secondLine.getTitle()));
                holder.rlSecondLineColor.setBackgroundColor(ColorUtil.convertToAndroidColorCode(secondLine.getLineColor()));
                // Shows only the first entry of each list of change stops, so both lists must be
                // non-empty. The second list is sorted by stop count in its setter, so its first
                // entry has the fewest stops.
                holder.tvTransitBusStop.setText(getString(R.string.msg_three_transit_bus_stop, FontUtil.forDisplay(threeTransit.getFirstTransitStops().get(0).getTitle()), FontUtil.forDisplay(threeTransit.getSecondTransitStops().get(0).getTitle())));
                holder.tvTotalBusStops.setText(getString(R.string.msg_bus_stop, FontUtil.convertNumberToMMCharacter(threeTransit.getNobs())));
            } else if (transit.getType() == 1) {
                // An item of any other type keeps the second-line state and texts its recycled
                // holder last showed.
                TwoTransitLine twoTransit = (TwoTransitLine) transit;
                holder.rlSecondLineColor.setVisibility(View.GONE);
                holder.tvTransitBusStop.setText(getString(R.string.msg_two_transit_bus_stop, FontUtil.forDisplay(twoTransit.getTransitBusStops().get(0).getTitle())));
                holder.tvTotalBusStops.setText(getString(R.string.msg_bus_stop, FontUtil.convertNumberToMMCharacter(twoTransit.getNobs())));
            }

            // Each bind sets a new listener, replacing the one on the recycled view, so a tap
            // opens the item currently bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent transitLineIntent = new Intent(getActivity(), TransitLineActivity.class);
                    // Passed as a Serializable extra, which each shown TransitLine subclass
                    // supports.
                    transitLineIntent.putExtra(TransitLineActivity.EXTRA_TRANSIT_LINE, transit);
                    startActivity(transitLineIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTransitLines.size();
        }

        /**
         * Looks up the item_transit_line views once per holder so binding does not repeat
         * findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvFirstLineNumber;
            TextView tvSecondLineNumber;
            TextView tvLastLineNumber;
            TextView tvTransitBusStop;
            TextView tvTotalBusStops;
            RelativeLayout rlFirstLineColor;
            RelativeLayout rlSecondLineColor;
            RelativeLayout rlLastLineColor;

            public ViewHolder(View itemView) {
                super(itemView);

                tvFirstLineNumber = (TextView) itemView.findViewById(R.id.tv_first_line_number);
                tvSecondLineNumber = (TextView) itemView.findViewById(R.id.tv_second_line_number);
                tvLastLineNumber = (TextView) itemView.findViewById(R.id.tv_last_line_number);
                tvTransitBusStop = (TextView) itemView.findViewById(R.id.tv_transit_bus_stop);
                tvTotalBusStops = (TextView) itemView.findViewById(R.id.tv_total_bus_stops);
                rlFirstLineColor = (RelativeLayout) itemView.findViewById(R.id.rl_first_line);
                rlSecondLineColor = (RelativeLayout) itemView.findViewById(R.id.rl_second_line);
                rlLastLineColor = (RelativeLayout) itemView.findViewById(R.id.rl_last_line);
            }

        }
    }
}
