/*
 * Runs a staged download of bus data from the API client into the local store, one request at a
 * time, and shows its progress. A button click starts or resumes the chain: bus lines first, then
 * routes, bus stops and route data. Each of the last three is fetched per bus line by a success
 * callback that bumps index and calls its own method again until the last line is done. The fields
 * completed and index record where the chain stopped, so after a failure the same click resumes at
 * that stage and line. Back navigation is blocked while isUpdating is true, and a finished run
 * stores its time for the next launch.
 */
package com.miraren.ygnbusguide.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;
import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.util.BusGuideAPIClient;
import com.miraren.ygnbusguide.util.FontUtil;
import com.pitt.library.fresh.FreshDownloadView;

import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends AppCompatActivity {

    private BusGuideAPIClient apiClient;
    private DatabaseAdapter dbAdapter;
    private SharedPreferences preferences;
    /**
     * Filled from the database once the bus-line request succeeds; each later stage reads line ids
     * from it by index.
     */
    List<BusLine> busLineList = new ArrayList<>();
    /**
     * Position in busLineList of the next per-line request. It is reset to 0 between stages but
     * left as it is on failure, so a retry re-requests the line that failed.
     */
    int index = 0;
    boolean isUpdating = false;
    /**
     * Stage marker: 0 means nothing or everything is done, 1 bus lines saved, 2 routes saved, 3
     * bus stops saved. The click handler resumes from the stage it names.
     */
    int completed=0;
    /**
     * Percent shown in the progress view. It is set to 100 only on success, and that value makes
     * the next click close the screen.
     */
    int mProgress;

    // View
    private TextView tvLastUpdate;
    private Button btnUpdateNow;
    private FreshDownloadView fdvUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        apiClient = BusGuideAPIClient.getInstance(getApplicationContext());
        dbAdapter = new DatabaseAdapter(getApplicationContext());
        tvLastUpdate = (TextView) findViewById(R.id.tv_last_full_update);
        btnUpdateNow = (Button) findViewById(R.id.btn_update_now);
        fdvUpdate = (FreshDownloadView) findViewById(R.id.fdv_progress);
        // A built-in default text is shown until an update has stored a last_update value.
        String lastUpdated = preferences.getString("last_update", "\u1042\u1040\u1041\u1047 \u1001\u102f\u1014\u103e\u1005\u103a\u104a \u1007\u1014\u103a\u1014\u101d\u102b\u101b\u102e\u101c \u1042\u1040 \u101b\u1000\u103a\u104a \u100a\u1014\u1031 \u1049 \u1014\u102c\u101b\u102e \u1044\u1040 \u1019\u102d\u1014\u1005\u103a");
        tvLastUpdate.setText(getString(R.string.last_full_update, FontUtil.forDisplay(lastUpdated)));
        btnUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After success the button reads finish, so the click only closes the activity.
                if (mProgress == 100) {
                    finish();
                } else {
                    isUpdating = true;
                    fdvUpdate.reset();
                    btnUpdateNow.setEnabled(false);
                    tvLastUpdate.setText(getString(R.string.updating));
                    // On a retry mProgress restarts at the base value of the failed stage rather
                    // than where it had climbed to; for example, it restarts at 30 when bus stops
                    // failed.
                    if(completed==0){
                        mProgress=0;
                        downloadAllBusLine();
                    }else if(completed==1){
                        mProgress=1;
                        downloadAllRoutes();
                    }else if(completed==2){
                        mProgress=30;
                        downloadAllBusStops();
                    }else if(completed==3){
                        mProgress=60;
                        downloadAllRouteData();
                    }
                    fdvUpdate.upDateProgress(mProgress);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a download runs, and the toolbar up arrow routes here too, so it
        // is blocked as well.
        if (!isUpdating) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Clears isUpdating so back works again, and turns the button into a retry. completed and
     * index are kept, so that retry resumes at the failed request.
     */
    private void showDownloadFail() {
        isUpdating = false;
        fdvUpdate.showDownloadError();
        btnUpdateNow.setText(R.string.try_again);
        btnUpdateNow.setEnabled(true);
    }

    private void showDownloadSuccess() {
        isUpdating = false;
        mProgress = 100;
        tvLastUpdate.setText(R.string.update_finish);
        fdvUpdate.showDownloadOk();
        btnUpdateNow.setText(R.string.finish);
        btnUpdateNow.setEnabled(true);
        // Stored so that onCreate can show it as the last full update time on the next launch.
        preferences.edit().putString("last_update", FontUtil.getMMDateString()).apply();
    }

    private void downloadAllBusLine() {
        apiClient.getAllBusLine(new BusGuideAPIClient.OnRequestFinishedListener() {
            @Override
            public void onSuccess() {
                completed=1;
                mProgress++;
                fdvUpdate.upDateProgress(mProgress);
                // The line list is read from the local store right after the bus-line request, so
                // the following stages iterate over what was just saved.
                busLineList = dbAdapter.getAllBusLines();
                downloadAllRoutes();
            }

            @Override
            public void onError(int errorCode) {
                showDownloadFail();
            }
        });
    }

    private void downloadAllRoutes() {
        BusGuideAPIClient.OnRequestFinishedListener listener = new BusGuideAPIClient.OnRequestFinishedListener() {
            @Override
            public void onSuccess() {
                // Progress rises by one on every even index; with 10 lines, indexes 0, 2, 4, 6 and
                // 8 add 5 points.
                if(index%2 == 0) {
                    mProgress++;
                    fdvUpdate.upDateProgress(mProgress);
                }
                // Recursing from the success callback keeps requests strictly sequential. After
                // the last index, the chain moves to the bus-stop stage with index reset to 0.
                if (index < busLineList.size()-1) {
                    index++;
                    downloadAllRoutes();
                } else {
                    completed=2;
                    index=0;
                    downloadAllBusStops();
                }
            }

            @Override
            public void onError(int errorCode) {
                showDownloadFail();
            }
        };
        apiClient.getRoutesByBusLine(busLineList.get(index).getBusLineId(), listener);
    }

    private void downloadAllBusStops() {
        BusGuideAPIClient.OnRequestFinishedListener listener = new BusGuideAPIClient.OnRequestFinishedListener() {
            @Override
            public void onSuccess() {
                // Same pacing and chaining as the route stage; after the last line the chain moves
                // on to route data.
                if(index%2 == 0) {
                    mProgress++;
                    fdvUpdate.upDateProgress(mProgress);
                }
                if (index < busLineList.size()-1) {
                    index++;
                    downloadAllBusStops();
                } else {
                    completed=3;
                    index=0;
                    downloadAllRouteData();
                }
            }

            @Override
            public void onError(int errorCode) {
                showDownloadFail();
            }
        };
        apiClient.getBusStopsByBusLine(busLineList.get(index).getBusLineId(), listener);
    }

    private void downloadAllRouteData() {
        BusGuideAPIClient.OnRequestFinishedListener listener = new BusGuideAPIClient.OnRequestFinishedListener() {
            @Override
            public void onSuccess() {
                // Capped at 99 so that only showDownloadSuccess brings the view to 100.
                if(index%2 == 0 && mProgress<99) {
                    mProgress++;
                    fdvUpdate.upDateProgress(mProgress);
                }
                if (index < busLineList.size()-1) {
                    index++;
                    downloadAllRouteData();
                } else {
                    // Resetting to 0 makes a later update start again from the bus lines.
                    completed=0;
                    showDownloadSuccess();
                }
            }

            @Override
            public void onError(int errorCode) {
                showDownloadFail();
            }
        };
        apiClient.getRouteDataByBusLine(busLineList.get(index).getBusLineId(), listener);
    }
}
