/*
 * Home screen for the current frameId. One button opens the wave screen. The other reads the last
 * known location into AppSettings and then tries to show the locally stored loc result file. If
 * that file is missing, unreadable or invalid, the screen sets AppSettings.pendingCount to 1 and
 * opens LocParameterActivity instead. Reverse geocoding runs on a background thread and writes the
 * address fields back on the main thread, so it can finish after the file check.
 */
package com.caldevik.newovlinkproject;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevik.lfdproject.R;

import java.io.IOException;
import java.util.List;

public class SelectActivity extends AppCompatActivity implements View.OnClickListener {

    TextView displayIdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        displayIdView = (TextView) findViewById(R.id.tv_displayID);
        findViewById(R.id.btn_call_wave).setOnClickListener(this);
        findViewById(R.id.btn_call_modotdr).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the id shown follows changes made in other screens.
        displayIdView.setText(AppSettings.frameId + "号");
    }

    void openWaveActivity() {
        Intent intent = new Intent(SelectActivity.this, SelectWaveActivity.class);
        startActivity(intent);
    }

    void startLocOtdrFlow() {

        openLocOtdrResult();
    }

    /**
     * The status string from LocDataFile.load picks the branch. pendingCount is set to 1 on each
     * failure and to 0 only when the result screen starts. A status that matches no case leaves
     * pendingCount as it was.
     */
    void openLocOtdrResult() {
        Intent intent = new Intent(SelectActivity.this, DrawLocOtdrActivity.class);

        String lData = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "otdrDownload"
                + "/" + AppSettings.frameId + "l.txt";
        LocDataFile locData = new LocDataFile(lData);

        switch (locData.load()) {
            case "File Not Found":
                Snackbar.make(findViewById(R.id.btn_call_modotdr), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null)
                        .show();
                AppSettings.pendingCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.btn_call_modotdr), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();

                AppSettings.pendingCount = 1;
                break;
            case "Success":
                if (locData.isValid()) {
                    intent.putExtra("OTDR", locData);
                    AppSettings.pendingCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.btn_call_modotdr), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    AppSettings.pendingCount = 1;
                }
                break;
        }
        // After any failure notice above, the parameter screen is opened.
        if (AppSettings.pendingCount == 1)
            startActivity(new Intent(SelectActivity.this, LocParameterActivity.class));

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_call_wave:
                openWaveActivity();
                break;
            case R.id.btn_call_modotdr:
                // requestLocation reads only a cached fix, so the coordinates are already in
                // AppSettings when startLocOtdrFlow runs. The address fields are filled later.
                requestLocation();
                startLocOtdrFlow();

                break;
        }

    }

    /**
     * Written by the geocoding thread and read in the Runnable it posts to the main thread.
     */
    private Address lastAddress = null;

    /**
     * Asks for the best enabled provider for fine accuracy at low power, then uses its last known
     * fix without requesting updates. Without either location permission nothing happens and no
     * toast is shown.
     */
    private void requestLocation() {
        // 获取到LocationManager对象
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 创建一个Criteria对象
        Criteria criteria = new Criteria();
        // 设置精确度
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否需要返回海拔信息
        criteria.setAltitudeRequired(false);
        // 设置是否需要返回方位信息
        criteria.setBearingRequired(false);
        // 设置是否允许付费服务
        criteria.setCostAllowed(true);
        // 设置电量消耗等级
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // 根据设置的Criteria对象，获取最符合此标准的provider对象

        String currentProvider = locationManager.getBestProvider(criteria, true);
        // 进行定位

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            // 没有可用的provider时按无位置处理
            Location currentLocation = currentProvider != null ? locationManager.getLastKnownLocation(currentProvider) : null;
            // The location is null when there is no provider or no cached fix, which leads to the
            // toast.
            handleLocation(currentLocation);

        }
    }

    /**
     * Latitude and longitude are stored into AppSettings, which the parameter
     * frame sends to the device.
     */
    private void handleLocation(Location location) {

        if (location != null) {
            // 获取纬度
            AppSettings.latitude = location.getLatitude();

            // 获取经度
            AppSettings.longitude = location.getLongitude();

            // 获取精度
            float accuracy = location.getAccuracy();
            // 获取海拔
            double altitude = location.getAltitude();
            // Geocoder lookups can block on the network, so they run off the main thread.
            new Thread(new Runnable() {
                public void run() {
                    Geocoder geoCoder = new Geocoder(SelectActivity.this);
                    List<Address> pois = null;

                    try {
                        // Asks for up to 10 addresses; only the first one is used.
                        pois = geoCoder.getFromLocation(AppSettings.latitude, AppSettings.longitude, 10);
                        Log.e("打印拿到的城市", String.valueOf(pois));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failed or empty lookup leaves deviceName and deviceAddress unchanged.
                    if (pois == null || pois.size() <= 0)
                        return;
                    else {
                        lastAddress = pois.get(0);
                        final String locn = lastAddress.getLocality();
                        // The AppSettings address fields are written on the main thread.
                        // getAddressLine returns null for an index it does not have; a missing
                        // second line is left out of deviceName.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.e("打印拿到的城市的地址", locn + lastAddress.getAddressLine(0) + lastAddress.getAddressLine(1) + lastAddress.getAddressLine(4));
                                AppSettings.deviceName = lastAddress.getAddressLine(0) + (lastAddress.getAddressLine(1) != null ? lastAddress.getAddressLine(1) : "");
                                AppSettings.deviceAddress = lastAddress.getAddressLine(0);
                            }
                        });
                    }
                }
            }).start();

        } else {
            Toast.makeText(this, "无法获取到位置信息", Toast.LENGTH_LONG).show();
        }
    }

    ;
}
