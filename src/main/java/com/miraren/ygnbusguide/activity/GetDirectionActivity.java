/*
 * Lets the user pick a start and a destination bus stop and shows routes between them in three
 * tabs: direct lines, plus two TransitLineFragment tabs told apart by a line-type argument.
 * Tapping either stop field opens ChooseBusStopActivity for a result, passing the other chosen
 * stop's id to exclude. onActivityResult loads the returned stop from the database, refreshes both
 * fields and tells the pager adapter its data changed. Because the adapter reports every page as
 * changed, the pager rebuilds all three fragments, and getItem gives each one the current pair of
 * stops once both are chosen.
 */
package com.miraren.ygnbusguide.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.fragment.DirectLineFragment;
import com.miraren.ygnbusguide.fragment.TransitLineFragment;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.util.FontUtil;
import com.miraren.ygnbusguide.view.FragmentStatePagerAdapter;

public class GetDirectionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Result extra the chooser is expected to fill with the picked stop's int id; onActivityResult
     * reads it with 0 as the fallback.
     */
    public static final String EXTRA_BUS_STOP_ID = "GetDirectionActivity.EXTRA_BUS_STOP_ID";
    /**
     * Each code is sent both as the request code and as an extra, so the chooser can tell which
     * field it is filling.
     */
    private static final int FROM_BUS_STOP_REQUEST_CODE = 1;
    private static final int TO_BUS_STOP_REQUEST_CODE = 2;

    private DatabaseAdapter mDatabaseAdapter;
    private TextView mFromBusStopTextView;
    private TextView mToBusStopTextView;
    private BusStop mFromBusStop;
    private BusStop mToBusStop;
    private DirectTransitPagerAdapter mDirectTransitPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_direction);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabaseAdapter = new DatabaseAdapter(getApplicationContext());

        mFromBusStopTextView = (TextView)findViewById(R.id.tv_from_bus_stop);
        mFromBusStopTextView.setOnClickListener(this);

        mToBusStopTextView = (TextView)findViewById(R.id.tv_to_bus_stop);
        mToBusStopTextView.setOnClickListener(this);

        TabLayout mTabLayout = (TabLayout)findViewById(R.id.tl_direct_transit);
        ViewPager mViewPager = (ViewPager)findViewById(R.id.vp_direct_transit);
        // With three pages, a limit of 3 keeps every tab's page alive whichever tab is current.
        mViewPager.setOffscreenPageLimit(3);

        // Uses the platform FragmentManager because getItem returns android.app.Fragment pages.
        mDirectTransitPagerAdapter = new DirectTransitPagerAdapter(getFragmentManager());
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setAdapter(mDirectTransitPagerAdapter);

        // Ads
        AdView mAdView = (AdView) findViewById(R.id.av_guide);

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_from_bus_stop:
                Intent fromChooseIntent = new Intent(this, ChooseBusStopActivity.class);
                fromChooseIntent.putExtra(ChooseBusStopActivity.EXTRA_REQUEST_CODE, FROM_BUS_STOP_REQUEST_CODE);

                // The stop already chosen for the other field is passed for exclusion, so the two
                // picks can differ.
                if (mToBusStop != null) {
                    fromChooseIntent.putExtra(ChooseBusStopActivity.EXTRA_EXCLUDE_ID, mToBusStop.getBusStopId());
                }

                startActivityForResult(fromChooseIntent, FROM_BUS_STOP_REQUEST_CODE);
                break;
            case R.id.tv_to_bus_stop:
                Intent toChooseIntent = new Intent(this, ChooseBusStopActivity.class);
                toChooseIntent.putExtra(ChooseBusStopActivity.EXTRA_REQUEST_CODE, TO_BUS_STOP_REQUEST_CODE);

                if (mFromBusStop != null) {
                    toChooseIntent.putExtra(ChooseBusStopActivity.EXTRA_EXCLUDE_ID, mFromBusStop.getBusStopId());
                }

                startActivityForResult(toChooseIntent, TO_BUS_STOP_REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result keeps the earlier choices; for example, backing out of the
        // chooser leaves mFromBusStop as it was.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == FROM_BUS_STOP_REQUEST_CODE) {
                // A missing extra yields id 0, which is still passed to the lookup.
                int busStopId = data.getIntExtra(EXTRA_BUS_STOP_ID, 0);
                mFromBusStop = mDatabaseAdapter.getBusStopById(busStopId);
            }
            else if (requestCode == TO_BUS_STOP_REQUEST_CODE) {
                int busStopId = data.getIntExtra(EXTRA_BUS_STOP_ID, 0);
                mToBusStop = mDatabaseAdapter.getBusStopById(busStopId);
            }
        }

        // Both fields are redrawn from the stored stops after any result; a field with no chosen
        // stop keeps its current text.
        if (mFromBusStop != null) {
            mFromBusStopTextView.setText(FontUtil.forDisplay(mFromBusStop.getTitle()));
        }

        if (mToBusStop != null) {
            mToBusStopTextView.setText(FontUtil.forDisplay(mToBusStop.getTitle()));
        }

        // Together with POSITION_NONE in getItemPosition, this makes the pager drop every page and
        // ask getItem again, so the tabs pick up the new stop pair.
        mDirectTransitPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Pager adapter whose pages are built from the activity's current mFromBusStop and mToBusStop
     * each time getItem runs.
     */
    private class DirectTransitPagerAdapter extends FragmentStatePagerAdapter {

        public DirectTransitPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three tabs, matching the cases in getItem and getPageTitle.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position outside 0 to 2.
            Fragment fragment = null;

            switch(position) {
                case 0:
                    DirectLineFragment directLineFragment = new DirectLineFragment();
                    // Until both stops are chosen, the fragment is created with no arguments at
                    // all.
                    if (mFromBusStop != null && mToBusStop != null) {
                        Bundle directLineArgs = new Bundle();
                        directLineArgs.putSerializable(DirectLineFragment.EXTRA_FROM_BUS_STOP, mFromBusStop);
                        directLineArgs.putSerializable(DirectLineFragment.EXTRA_TO_BUS_STOP, mToBusStop);
                        directLineFragment.setArguments(directLineArgs);
                    }
                    fragment = directLineFragment;
                    break;
                case 1:
                    TransitLineFragment twoTransitFragment = new TransitLineFragment();
                    if (mFromBusStop != null && mToBusStop != null) {
                        Bundle twoTransitArgs = new Bundle();
                        twoTransitArgs.putSerializable(TransitLineFragment.EXTRA_FROM_BUS_STOP, mFromBusStop);
                        twoTransitArgs.putSerializable(TransitLineFragment.EXTRA_TO_BUS_STOP, mToBusStop);
                        // The two transit tabs share one fragment class; this tab passes line type
                        // 1 and the next passes 2.
                        twoTransitArgs.putInt(TransitLineFragment.EXTRA_LINE_TYPE, 1);
                        twoTransitFragment.setArguments(twoTransitArgs);
                    }
                    fragment = twoTransitFragment;
                    break;
                case 2:
                    TransitLineFragment threeTransitFragment = new TransitLineFragment();
                    if (mFromBusStop != null && mToBusStop != null) {
                        Bundle threeTransitArgs = new Bundle();
                        threeTransitArgs.putSerializable(TransitLineFragment.EXTRA_FROM_BUS_STOP, mFromBusStop);
                        threeTransitArgs.putSerializable(TransitLineFragment.EXTRA_TO_BUS_STOP, mToBusStop);
                        threeTransitArgs.putInt(TransitLineFragment.EXTRA_LINE_TYPE, 2);
                        threeTransitFragment.setArguments(threeTransitArgs);
                    }
                    fragment = threeTransitFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the ViewPager destroy and recreate each page on
            // notifyDataSetChanged instead of keeping the old fragments.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence pageTitle;
            switch(position) {
                case 0:
                    pageTitle = getString(R.string.direct_line);
                    break;
                case 1:
                    pageTitle = getString(R.string.two_transit);
                    break;
                case 2:
                    pageTitle = getString(R.string.three_transit);
                    break;
                default:
                    // Positions outside the three tabs fall back to the base adapter's title.
                    pageTitle = super.getPageTitle(position);
                    break;
            }
            return pageTitle;
        }
    }
}
