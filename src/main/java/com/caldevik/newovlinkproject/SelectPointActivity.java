/*
 * Shows a menu screen with three buttons and a label. One click listener, registered on all three
 * buttons in onCreate, picks the screen by view id and starts LocParameterActivity,
 * ModParameterActivity or PointParameterActivity. The label shows the shared AppSettings.frameId.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.caldevik.lfdproject.R;

public class SelectPointActivity extends AppCompatActivity implements View.OnClickListener {

    TextView displayIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_point);
        displayIdView = (TextView) findViewById(R.id.tv_displayID);

        findViewById(R.id.btn_call_otdr).setOnClickListener(this);
        findViewById(R.id.btn_call_modotdr).setOnClickListener(this);
        findViewById(R.id.btn_call_pointotdr).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Ids not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_call_otdr:     openLocActivity(); break;
            case R.id.btn_call_modotdr:  openModActivity(); break;
            case R.id.btn_call_pointotdr:openPointActivity(); break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only at creation, so the label catches up if frameId
        // changed while another screen was in front. For example, a frameId of 3 shows as "3号".
        displayIdView.setText(AppSettings.frameId + "号");
    }

    void openLocActivity() {
        Intent intent = new Intent(this, LocParameterActivity.class);
        startActivity(intent);
    }

    void openModActivity() {
        Intent intent = new Intent(this, ModParameterActivity.class);
        startActivity(intent);
    }

    void openPointActivity() {
        Intent intent = new Intent(this, PointParameterActivity.class);
        startActivity(intent);
    }

}
