/*
 * Loads the routes of one bus line from the database when the fragment is created and lists their
 * titles in a vertical RecyclerView. The line id comes from the fragment's arguments. The inner
 * adapter reads the outer mRoutes list directly, so onCreate must fill it before onCreateView
 * attaches the adapter.
 */
package com.miraren.ygnbusguide.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.Route;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

/**
 * Lists the routes of the line whose id is passed in the EXTRA_BUS_LINE_ID argument.
 */
public class RouteListFragment extends Fragment {
    /**
     * Whoever creates the fragment must put the line id into its arguments under this key.
     */
    public static final String EXTRA_BUS_LINE_ID = "RouteListFragment.EXTRA_BUS_LINE_ID";
    /**
     * Filled once in onCreate and never reloaded, so a change in the database shows only after the
     * fragment is created again.
     */
    private List<Route> mRoutes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the key is missing, getInt returns 0 and the line has no routes.
        int busLineId = getArguments() != null ? getArguments().getInt(EXTRA_BUS_LINE_ID) : 0;
        // The query runs on the main thread while the fragment is being created.
        mRoutes = new DatabaseAdapter(getActivity()).getRoutesByLineId(busLineId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_route_list, container, false);
        RecyclerView rvRoutes = (RecyclerView) rootView.findViewById(R.id.rv_routes);
        rvRoutes.setAdapter(new RouteRVAdapter());
        rvRoutes.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        return rootView;
    }

    /**
     * The item count and each row's text both read mRoutes, which the adapter does not copy, so
     * the list must not change without notifying the adapter.
     */
    private class RouteRVAdapter extends RecyclerView.Adapter<RouteRVAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent so the row gets its layout params, but passes false because
            // the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_bus_stop, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tvName.setText(FontUtil.forDisplay(mRoutes.get(position).getTitle()));
        }

        @Override
        public int getItemCount() {
            return mRoutes.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;

            public ViewHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tv_name);
                // Route rows borrow the bus stop row and leave its description hidden.
                itemView.findViewById(R.id.tv_description).setVisibility(View.GONE);
            }
        }
    }
}
