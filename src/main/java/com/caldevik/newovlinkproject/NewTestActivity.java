/*
 * Shows the activity_newtest layout and nothing else; the usageText field is not read here.
 */
package com.caldevik.newovlinkproject;

import android.os.Bundle;

import com.caldevik.lfdproject.R;

public class NewTestActivity extends android.support.v7.app.AppCompatActivity {

    String usageText = "使用说明";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newtest);
    }
}
