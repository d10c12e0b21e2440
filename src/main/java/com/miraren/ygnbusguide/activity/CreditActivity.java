/*
 * Shows a screen made of one padded TextView holding the string resource that getInfoText returns,
 * so a subclass such as AboutActivity changes only the text; the action bar's up arrow, enabled in
 * onCreate, goes back.
 */
package com.miraren.ygnbusguide.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.miraren.ygnbusguide.R;

/**
 * Shows the app's credits; {@link AboutActivity} shows its about text the same way.
 */
public class CreditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(getInfoText());
        setContentView(textView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected int getInfoText() {
        return R.string.credit_info;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Items other than home return false so the menu's default handling still gets them.
        return false;
    }
}
