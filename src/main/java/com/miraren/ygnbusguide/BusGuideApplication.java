/*
 * Runs once when the app process starts. It logs an "App Open" analytics event, initialises the
 * ads and Facebook SDKs, and calls the database helper's createDataBase before any screen runs. A
 * failed database setup is only logged, so startup still goes on.
 */
package com.miraren.ygnbusguide;

import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miraren.ygnbusguide.database.DatabaseHelper;

import java.io.IOException;

public class BusGuideApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Bundle params = new Bundle();
        params.putString("Myanmar Font", "Unicode");
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("App Open", params);
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
        FacebookSdk.sdkInitialize(getApplicationContext());

        //Database setup
        DatabaseHelper mDbHelper = new DatabaseHelper(getApplicationContext());
        try {

            // The helper is used only for this setup and is closed right away. Each activity later
            // makes its own DatabaseAdapter.
            mDbHelper.createDataBase();
            mDbHelper.close();

        } catch (IOException e) {
            Log.e("Application", "Database create fail.", e);
        }
    }
}
