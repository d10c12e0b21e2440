/*
 * Shows the direct bus lines that the database returns for a route between two chosen bus stops.
 * Each row is tinted with its line color and opens DirectMapActivity on tap. The stops arrive as
 * serialized BusStop objects in the arguments, and onCreate sets up an empty list and its adapter.
 * onStart runs after onCreateView has found the views; it queries the database, sorts the result
 * and refreshes the list. A message view is shown when either stop is missing or no line matches.
 */
package com.miraren.ygnbusguide.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.activity.DirectMapActivity;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.DirectLine;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectLineFragment extends Fragment {

    public static final String EXTRA_FROM_BUS_STOP = "DirectLineFragment.EXTRA_FROM_BUS_STOP";
    public static final String EXTRA_TO_BUS_STOP = "DirectLineFragment.EXTRA_TO_BUS_STOP";
    BusStop fromBusStop;
    BusStop toBusStop;
    private DatabaseAdapter mDatabaseAdapter;
    private DirectLineRVAdapter mDirectLineRVAdapter;
    private List<DirectLine> mDirectLines;
    private TextView tvNoDirectLine;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            fromBusStop = (BusStop) bundle.getSerializable(EXTRA_FROM_BUS_STOP);
           toBusStop = (BusStop) bundle.getSerializable(EXTRA_TO_BUS_STOP);
        }
        mDatabaseAdapter = new DatabaseAdapter(getActivity().getApplicationContext());
        // Starts empty so that getItemCount works before onStart fills the list.
        mDirectLines = new ArrayList<>();
        mDirectLineRVAdapter = new DirectLineRVAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_direct_line, container, false);
        tvNoDirectLine = (TextView) rootView.findViewById(R.id.tv_no_direct_line);

        RecyclerView rvDirectBusLine = (RecyclerView) rootView.findViewById(R.id.rv_direct_line);
        rvDirectBusLine.setAdapter(mDirectLineRVAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvDirectBusLine.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fromBusStop != null && toBusStop != null) {
            // The query runs on every onStart, so returning to the fragment reloads the results.
            // The adapter reads the mDirectLines field, so notifyDataSetChanged picks up the
            // replaced list.
            mDirectLines = mDatabaseAdapter.getDirectBusLineForRoute(fromBusStop, toBusStop);
            // The order comes from DirectLine's own compareTo.
            Collections.sort(mDirectLines);
            mDirectLineRVAdapter.notifyDataSetChanged();

            // The message view is shown only when the query found nothing.
            if (mDirectLines.size() > 0) {
                tvNoDirectLine.setVisibility(View.GONE);
            } else {
                tvNoDirectLine.setVisibility(View.VISIBLE);
            }
        }else {
            // Without both stops, the message view is reused as a prompt to choose them.
            tvNoDirectLine.setText(getString(R.string.choose_bus_stops));
            tvNoDirectLine.setVisibility(View.VISIBLE);
        }
    }

    private class DirectLineRVAdapter extends RecyclerView.Adapter<DirectLineRVAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_direct_line, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DirectLine directLine = mDirectLines.get(position);
            BusLine busLine = directLine.getBusLine();

            holder.tvLineNumber.setText(FontUtil.forDisplay(busLine.getTitle()));
            // Both branches set visibility because recycled holders keep the state of their
            // previous row. A count of 0 hides the line, while a count of 3, for example, shows
            // the stop message with the number converted by FontUtil.
            if (directLine.getNobs() > 0) {
                holder.tvLineDescription.setVisibility(View.VISIBLE);
                holder.tvLineDescription.setText(getString(R.string.msg_bus_stop, FontUtil.convertNumberToMMCharacter(directLine.getNobs())));
            } else {
                holder.tvLineDescription.setVisibility(View.GONE);
            }

            // The line's stored color is converted to an Android color value for the row
            // background.
            holder.itemView.setBackgroundColor(ColorUtil.convertToAndroidColorCode(busLine.getLineColor()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent directMapIntent = new Intent(getActivity(), DirectMapActivity.class);
                    // The whole DirectLine object is passed as the extra, not an id.
                    directMapIntent.putExtra(DirectMapActivity.EXTRA_DIRECT_LINE, directLine);
                    startActivity(directMapIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDirectLines.size();
        }

        /**
         * Holds the row's two text views, looked up once per inflated item and reused on every
         * bind.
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
