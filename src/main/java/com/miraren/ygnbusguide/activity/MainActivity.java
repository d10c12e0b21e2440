/*
 * Lists bus lines read through DatabaseAdapter in a vertical RecyclerView and lets the user narrow
 * the list to one colour group through a reusable filter dialog. A filter choice replaces the
 * busLines field, and the adapter reads that field on every bind and count, so a notify call
 * redraws the list. A navigation drawer opens the other screens, the store page or a share dialog.
 * A three-item speed-dial button opens directions, the bus-stop chooser or a call dialog, and asks
 * for call permission when it is missing. Back presses close the open speed-dial menu first, then
 * the drawer, and only then leave the screen.
 */
package com.miraren.ygnbusguide.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.util.ColorUtil;
import com.miraren.ygnbusguide.util.FontUtil;

import java.util.List;

import uk.co.markormesher.android_fab.FloatingActionButton;
import uk.co.markormesher.android_fab.SpeedDialMenuAdapter;

/**
 * Serves as the listener for the drawer menu and for every filter view, so onClick tells them
 * apart by view id.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Created once in onCreate and kept for the filter queries made in onClick.
     */
    DatabaseAdapter dbAdapter;

    TextView filterTextView;

    /**
     * The adapter holds no list of its own and reads busLines directly, so reassigning busLines
     * must be followed by notifyDataSetChanged.
     */
    BusLineRVAdapter busLineRVAdapter;
    List<BusLine> busLines;

    /**
     * Filter dialog built once in onCreate; the filter label shows it, and each option in it
     * dismisses it.
     */
    AlertDialog dialog;

    FloatingActionButton fabMenu;

    /**
     * Kept up to date by the speed-dial open and close listeners, because onBackPressed needs to
     * know whether the menu is open.
     */
    boolean isOpenFab;

    /**
     * Tags the CALL_PHONE request so onRequestPermissionsResult can tell its result apart from
     * other requests.
     */
    private static final int CALL_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The speed-dial button takes its items, colours and click handling from SpeedDialAdapter.
        fabMenu = (FloatingActionButton) findViewById(R.id.fab_search);
        fabMenu.setIcon(R.drawable.ic_fab_search);
        fabMenu.setMenuAdapter(new SpeedDialAdapter());
        fabMenu.setOnSpeedDialOpenListener(new FloatingActionButton.OnSpeedDialOpenListener() {
            @Override
            public void onOpen(FloatingActionButton v) {
                isOpenFab = true;
            }
        });
        fabMenu.setOnSpeedDialCloseListener(new FloatingActionButton.OnSpeedDialCloseListener() {
            @Override
            public void onClose(FloatingActionButton v) {
                isOpenFab = false;
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Initialize RecyclerView
        RecyclerView rvBusLine = (RecyclerView) findViewById(R.id.rv_bus_line);
        // Initialize DAO
        dbAdapter = new DatabaseAdapter(getApplicationContext());
        // Get all bus lines
        busLines = dbAdapter.getAllBusLines();
        // busLines is already filled with every line at this point, so the first layout shows the
        // unfiltered list.
        busLineRVAdapter = new BusLineRVAdapter();
        rvBusLine.setAdapter(busLineRVAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvBusLine.setLayoutManager(layoutManager);

        filterTextView = (TextView) findViewById(R.id.tv_line_filter);
        filterTextView.setOnClickListener(this);

        // The dialog view is inflated with no parent because AlertDialog attaches it. Each option
        // is wired to this activity's onClick.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_line_filter, null);
        dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        dialogView.findViewById(R.id.tv_all_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_eastern_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_western_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_local_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_main_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_southern_line).setOnClickListener(this);
        dialogView.findViewById(R.id.tv_northern_line).setOnClickListener(this);

        AdView mAdView = (AdView) findViewById(R.id.av_main);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("A506BD0F6C74628B465AC733121F6364")
                .build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onClick(View view) {

        // Each colour option loads only the lines of one LineColor. For example, the eastern
        // option queries RED and sets the label to the eastern text.
        switch (view.getId()) {
            case R.id.tv_all_line:
                busLines = dbAdapter.getAllBusLines();
                filterTextView.setText(R.string.ft_all_line);
                break;
            case R.id.tv_local_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.BROWN);
                filterTextView.setText(R.string.ft_local_line);
                break;
            case R.id.tv_eastern_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.RED);
                filterTextView.setText(R.string.ft_eastern_line);
                break;
            case R.id.tv_western_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.ORANGE);
                filterTextView.setText(R.string.ft_western_line);
                break;
            case R.id.tv_southern_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.VIOLET);
                filterTextView.setText(R.string.ft_southern_line);
                break;
            case R.id.tv_northern_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.BLUE);
                filterTextView.setText(R.string.ft_northern_line);
                break;
            case R.id.tv_main_line:
                busLines = dbAdapter.getBusLinesByColor(BusLine.LineColor.GREEN);
                filterTextView.setText(R.string.ft_main_line);
                break;
            // Tapping the label only opens the dialog. The early return skips the dismiss and
            // refresh below, which would otherwise close the dialog as soon as it opened.
            case R.id.tv_line_filter:
                dialog.show();
                return;
        }
        // Reached after any option in the dialog. It closes the dialog and redraws the list from
        // the newly assigned busLines.
        dialog.dismiss();
        busLineRVAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back closes the speed-dial menu first, then the drawer. The activity itself is left only
        // when neither is open.
        if (isOpenFab) {
            fabMenu.closeSpeedDialMenu();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Main", "Configuration changed.");
        // Copies the new configuration into the base context's resources so later resource lookups
        // use it.
        getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull android.view.MenuItem item) {

        switch (item.getItemId()) {
            case R.id.nav_manage:
                startActivity(new Intent(this, UpdateActivity.class));
                break;
            case R.id.nav_rate:
                // Tries the store app's URI first. If no app can handle it, startActivity throws
                // ActivityNotFoundException and the web page is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.miraren.ygnbusguide")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.miraren.ygnbusguide")));
                }
                break;
            case R.id.nav_share:
                // Builds link content for the Facebook share dialog, with a fixed title and a
                // localized description from share_message.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.miraren.ygnbusguide"))
                        .setImageUrl(Uri.parse("https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcRWJTy3PULHDiP5oLeB_UUUNhcg4JHPfihzB3V54BCwfn1CEHP51g"))
                        .setContentTitle("YGN Bus Guide")
                        .setContentDescription(getString(R.string.share_message))
                        .build();

                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                break;
            case R.id.nav_credit:
                startActivity(new Intent(this, CreditActivity.class));
                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
        }

        // The drawer is closed for every item, including ids not handled above. Returning true
        // marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result of the call-permission request is consumed here without further action, so
        // the ACTION_CALL in the call dialog either succeeds or hits its SecurityException
        // handler. Other request codes go to the superclass.
        switch (requestCode) {
            case CALL_PERMISSION_REQUEST_CODE: {

            }
            return;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * True only when CALL_PHONE is currently granted to this app.
     */
    private boolean checkPermissionForCall() {
        int resultCall = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE);

        return (resultCall == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermissionForCall() {
        // When the system says a rationale should be shown, only a toast appears and no new
        // request is made in this branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CALL_PHONE)) {
            Toast.makeText(MainActivity.this, "Phone call permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

        } else {
            // The result comes back to onRequestPermissionsResult under
            // CALL_PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Binds rows from the outer busLines field, so position and count always refer to whatever
     * list the last filter stored there.
     */
    private class BusLineRVAdapter extends RecyclerView.Adapter<BusLineRVAdapter.ViewHolder> {

        @Override
        public BusLineRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_bus_line, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BusLineRVAdapter.ViewHolder holder, int position) {
            // The busLine is final so the click listener below opens the line this row was bound
            // for, even after the row is reused.
            final BusLine busLine = busLines.get(position);
            holder.tvLineNumber.setText(FontUtil.forDisplay(busLine.getTitle()));
            holder.tvLineDescription.setText(FontUtil.forDisplay(busLine.getSubTitle()));
            // Each row's background is the line's colour, converted to an Android colour value by
            // ColorUtil.
            holder.itemView.setBackgroundColor(ColorUtil.convertToAndroidColorCode(busLine.getLineColor()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent busLineIntent = new Intent(MainActivity.this, BusLineActivity.class);
                    // BusLineActivity receives only the line id and looks the line up itself.
                    busLineIntent.putExtra(BusLineActivity.EXTRA_BUS_LINE_ID, busLine.getBusLineId());
                    startActivity(busLineIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return busLines.size();
        }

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

    /**
     * Provides the three speed-dial items. Positions 0, 1 and 2 mean the same action in getViews,
     * getBackgroundColour and onMenuItemClick.
     */
    private class SpeedDialAdapter extends SpeedDialMenuAdapter {

        @Override
        protected int getCount() {
            // The library asks for positions 0 to 2 only, which keeps the switches below and the
            // colour array in range.
            return 3;
        }

        @Override
        protected MenuItem getViews(Context context, int position) {

            MenuItem mi = new MenuItem();
            switch (position) {
                case 0:
                    mi.iconDrawableId = R.drawable.ic_fab_guide;
                    mi.labelStringId = R.string.guide;
                    break;
                case 1:
                    mi.iconDrawableId = R.drawable.ic_fab_bus_stop;
                    mi.labelStringId = R.string.bus_stop;
                    break;
                case 2:
                    mi.iconDrawableId = R.drawable.ic_fab_call;
                    mi.labelStringId = R.string.call_now;
                    break;
            }
            return mi;
        }

        @Override
        protected int getBackgroundColour(int position) {
            // Picks the colour by position. For example, position 1 gets 0xFF0099FF. The fourth
            // entry is never reached while getCount returns 3.
            int[] backgroundColors = {0xFFFF9900, 0xFF0099FF, 0xFFFF0099, 0xFF9900FF};
            return backgroundColors[position];
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }

        @Override
        protected boolean onMenuItemClick(int position) {

            switch (position) {
                case 0:
                    startActivity(new Intent(MainActivity.this, GetDirectionActivity.class));
                    break;
                case 1:
                    startActivity(new Intent(MainActivity.this, ChooseBusStopActivity.class));
                    break;
                case 2:
                    // The call dialog has two call buttons plus a cancel button that just closes
                    // it.
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_call, null);
                    AlertDialog callDialog = new AlertDialog.Builder(MainActivity.this)
                            .setView(dialogView)
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    dialogView.findViewById(R.id.btn_call1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // ACTION_CALL dials straight away and needs CALL_PHONE. Without it
                                // startActivity throws SecurityException, which is caught here and
                                // reported with a toast.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:1881"));
                                startActivity(callIntent);
                            } catch (SecurityException se) {
                                se.printStackTrace();
                                Toast.makeText(MainActivity.this, "Phone call permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    dialogView.findViewById(R.id.btn_call2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:2399881"));
                                startActivity(callIntent);
                            } catch (SecurityException se) {
                                Toast.makeText(MainActivity.this, "Phone call permission needed. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
                                se.printStackTrace();
                            }
                        }
                    });
                    // The dialog is shown before the permission check, so a permission prompt, if
                    // one is requested, appears on top of it.
                    callDialog.show();

                    //Start Permission for calling
                    if (!checkPermissionForCall()) {
                        requestPermissionForCall();
                    }
                    break;
            }

            // The menu is closed by hand after every item, whichever action ran.
            fabMenu.closeSpeedDialMenu();
            return false;
        }

        @Override
        protected boolean rotateFab() {
            return false;
        }
    }
}
