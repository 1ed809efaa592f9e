/*
 * Shows a menu screen with two buttons and a label. The activity is the listener for both buttons.
 * One button opens DrawWaveActivity and the other opens ParameterActivity.
 */
package com.caldevik.newovlinkproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.caldevik.lfdproject.R;

public class SelectWaveActivity extends AppCompatActivity implements View.OnClickListener {

    TextView displayIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wave);
        displayIdView = (TextView) findViewById(R.id.tv_displayID);

        findViewById(R.id.btn_call_wave).setOnClickListener(this);
        findViewById(R.id.btn_call_otdr).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // A click from any other view id matches no case and is ignored.
        switch (v.getId()) {
            case R.id.btn_call_wave:  openDrawWave();  break;
            case R.id.btn_call_otdr:  openParameter(); break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is refreshed on each resume, so a frameId changed while another screen was
        // open shows on return.
        displayIdView.setText(AppSettings.frameId + "号");
    }

    void openDrawWave() {
        Intent intent = new Intent(this, DrawWaveActivity.class);
        startActivity(intent);
    }

    void openParameter() {
        Intent intent = new Intent(this, ParameterActivity.class);
        startActivity(intent);
    }
}
