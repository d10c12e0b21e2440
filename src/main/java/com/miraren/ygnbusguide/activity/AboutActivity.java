package com.miraren.ygnbusguide.activity;

import com.miraren.ygnbusguide.R;

/**
 * Shows what the app is.
 */
public class AboutActivity extends CreditActivity {

    /**
     * Only the text differs; layout and up navigation come from CreditActivity.
     */
    @Override
    protected int getInfoText() {
        return R.string.about_info;
    }
}
