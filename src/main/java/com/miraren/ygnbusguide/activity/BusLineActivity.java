/*
 * Shows one bus line as two swipeable tabs, its routes and its stops, for the integer id passed in
 * EXTRA_BUS_LINE_ID. onCreate loads the BusLine through DatabaseAdapter and leaves the screen if
 * none comes back. Otherwise it fills the action bar from the line's title, subtitle and color,
 * then joins a TabLayout to a ViewPager. The pager adapter builds each tab's fragment on demand
 * and gives it the same line id. The map menu item opens MapActivity for that line.
 */
package com.miraren.ygnbusguide.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.fragment.BusStopListFragment;
import com.miraren.ygnbusguide.fragment.RouteListFragment;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;
import com.miraren.ygnbusguide.view.FragmentStatePagerAdapter;

public class BusLineActivity extends AppCompatActivity {
    public static final String EXTRA_BUS_LINE_ID = "BusLineActivity.EXTRA_BUS_LINE_ID";
    DatabaseAdapter databaseAdapter;
    private BusLine mBusLine;
    private RouteStopPagerAdapter mRouteStopPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_line);
        databaseAdapter = new DatabaseAdapter(getApplicationContext());
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0, and 0 is passed to getBusLineById like any other id.
            // Only a null result is treated as "not found", below.
            int id = intent.getIntExtra(EXTRA_BUS_LINE_ID, 0);
            mBusLine = databaseAdapter.getBusLineById(id);
        }

        if (mBusLine == null) {
            // With no line, onBackPressed closes the screen, but onCreate still returns normally.
            // So nothing else in this method may touch mBusLine on this path.
            onBackPressed();
        } else {
            setTitle(FontUtil.forDisplay(mBusLine.getTitle()));
            getSupportActionBar().setSubtitle(FontUtil.forDisplay(mBusLine.getSubTitle()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A line color of 0 is skipped, and the default action bar background stays. Any other
            // stored value goes through ColorUtil to become an Android color int before it is
            // applied.
            if(mBusLine.getLineColor() != 0) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtil.convertToAndroidColorCode(mBusLine.getLineColor())));
            }

            TabLayout mTabLayout = (TabLayout) findViewById(R.id.tl_route_stop_tabs);
            ViewPager mViewPager = (ViewPager) findViewById(R.id.vp_direct_transit);
            mRouteStopPagerAdapter = new RouteStopPagerAdapter(getFragmentManager());
            // The tab labels come from getPageTitle of the adapter set on the pager; tab 0 is
            // routes and tab 1 is bus stops.
            mTabLayout.setupWithViewPager(mViewPager);
            mViewPager.setAdapter(mRouteStopPagerAdapter);

            AdView mAdView = (AdView) findViewById(R.id.av_line);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("A506BD0F6C74628B465AC733121F6364")
                    .build();

            mAdView.loadAd(adRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_bus_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if(item.getItemId() == R.id.action_menu_map){
            Intent mapIntent = new Intent(BusLineActivity.this, MapActivity.class);

            // MapActivity reads the line id under its own EXTRA_BUS_LINE_ID key, not this
            // activity's constant.
            mapIntent.putExtra(MapActivity.EXTRA_BUS_LINE_ID, mBusLine.getBusLineId());
            startActivity(mapIntent);
        }else {
            return false;
        }
        return true;
    }

    /**
     * Supplies exactly two pages. Each fragment gets the line id through setArguments rather than
     * a constructor, and the framework keeps those arguments when it recreates a fragment.
     */
    private class RouteStopPagerAdapter extends FragmentStatePagerAdapter {

        public RouteStopPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new RouteListFragment();

                    Bundle args1 = new Bundle();
                    args1.putInt(RouteListFragment.EXTRA_BUS_LINE_ID, mBusLine.getBusLineId());

                    fragment.setArguments(args1);
                    break;

                case 1:
                    fragment = new BusStopListFragment();

                    Bundle args2 = new Bundle();
                    args2.putInt(BusStopListFragment.EXTRA_BUS_LINE_ID, mBusLine.getBusLineId());

                    fragment.setArguments(args2);
                    break;

                default:
                    // Positions past 1 give null; getCount returning 2 keeps the pager from asking
                    // for them.
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its place. So whenever the
            // adapter is notified of a change, every page is rebuilt from getItem.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.routes);
                case 1:
                    return getString(R.string.bus_stops);
                default:
                    return super.getPageTitle(position);
            }
        }

    }
}
