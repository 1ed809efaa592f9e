/*
 * Shows a downloaded OTDR trace as a line chart that zooms only horizontally, and runs the device
 * workflow around it. onCreate takes a LocDataFile from the launching Intent, reads its samples
 * and builds the chart. Menu items step the object in cursor, open event or point views from files
 * in otdrDownload, or start a new test. A test has three stages: a worker thread sends parameters
 * over a TCP socket and waits for a ready reply, messageHandler reacts on the main thread, and
 * DownloadTask fetches the new trace over HTTP before openLineData shows it. State such as
 * statusCode, rangeIndex and the countdown timer lives in static AppSettings fields, so it
 * outlives each activity instance.
 */
package com.caldevik.newovlinkproject;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.caldevik.lfdproject.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.PoleLineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.PoleLine;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class DrawLocOtdrActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Tag for every Log call here, including the calls made from the worker thread and from
     * DownloadTask.
     */
    private String logTag = "OTDR波形绘制页面";
    private LineChartView chartView;
    /**
     * Created in buildLineStyle and read through cursor.position by onBackPressed and by the getMod and
     * drawPoint items. It must exist before any of these run, which onCreate ensures by calling
     * initChart.
     */
    private PoleLine cursor;
    ProgressDialog progressDialog;
    /**
     * Filled once in onCreate by readSamples after parseHeader. buildLines and buildXAxis both
     * walk its full length, so chart points and axis labels match index for index.
     */
    float[] samples;
    /**
     * Comes from the launching Intent's "OTDR" extra. getSpacing, getPointCount and getEndValue
     * are read from it while the chart is built.
     */
    private LocDataFile otdrData;

    /**
     * Restarts the shared countdown only while rangeIndex is 1. Any running timer is cancelled
     * first, so two timers never write templateTimeLeft at once. The new timer starts from the remaining
     * templateTimeLeft and writes the time left back every second, so a later instance resumes where this
     * one stopped. For example, with 45000 ms left it stores about 44000, then 43000, and finally
     * 0 in onFinish.
     */
    private void startTimer() {
        if (AppSettings.rangeIndex == 1) {
            if (AppSettings.timer != null) {
                AppSettings.timer.cancel();
                AppSettings.timer = null;
            }
            AppSettings.timer = new CountDownTimer(AppSettings.templateTimeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    AppSettings.templateTimeLeft = millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    AppSettings.templateTimeLeft = 0;
                }
            }.start();
        }
    }

    /**
     * Must run after samples and otdrData are set, because buildChartData reads both.
     */
    void initChart() {
        chartView.setInteractive(true);
        // Zoom is limited to the HORIZONTAL type with a maximum factor of 100, so only the
        // distance axis is stretched.
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setMaxZoom(100f);
        PoleLineChartData data = buildChartData();
        chartView.setLineChartData(data);
        chartView.setVisibility(View.VISIBLE);
        // Reset the viewport and use it as the maximum viewport too
        Viewport v = new Viewport(chartView.getMaximumViewport());
        v.left = 0;
        v.right = otdrData.getPointCount();
        v.bottom = 0;
        // The same object is used for both the current and the maximum viewport, so the starting
        // view is also the outer limit for panning and zooming out.
        chartView.setCurrentViewport(v);
        chartView.setMaximumViewport(v);
    }

    /**
     * Puts the series, the object from buildLineStyle and both axes into one PoleLineChartData. buildLineStyle
     * also sets cursor as a side effect, so this must run before any menu item reads cursor.
     */
    PoleLineChartData buildChartData() {
        PoleLineChartData data = new PoleLineChartData();
        data.setLines(buildLines());
        data.setValueLabelBackgroundEnabled(true);
        data.setPole(buildLineStyle());
        data.setAxisXBottom(buildXAxis());
        data.setAxisYLeft(buildYAxis());
        return data;
    }

    /**
     * Builds a single series with one point per sample, at x = index and y = sample value. Each
     * point is labelled with its distance in whole metres: with spacing 2.5, index 4 gives
     * round(10.0), so the label is "10m".
     */
    List<lecho.lib.hellocharts.model.Line> buildLines() {
        List<PointValue> values = new ArrayList<>();
        PointValue value;
        float spacing = otdrData.getSpacing();
        for (int index = 0; index < samples.length; index++) {
            value = new PointValue(index, samples[index]);
            value.setLabel(String.valueOf(Math.round(index * spacing) + "m"));
            values.add(value);
        }
        lecho.lib.hellocharts.model.Line line = new lecho.lib.hellocharts.model.Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        line.setHasLines(true);
        line.setCubic(false);
        line.setStrokeWidth(1);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasPoints(false);
        List<lecho.lib.hellocharts.model.Line> lines = new ArrayList<>();
        lines.add(line);
        return lines;
    }

    /**
     * Creates the object kept in cursor and chooses the value passed to cursor.setPosition. The file's
     * getEndValue is used when AppSettings.statusCode is still 0 or already equals it, and is then
     * saved as statusCode. Otherwise the saved value is reused, so it survives reopening a trace.
     * Example: saved 0 and file 350 uses and saves 350; saved 420 and file 350 uses 420.
     */
    PoleLine buildLineStyle() {
        cursor = new PoleLine();
        cursor.setHasLines(true);
        cursor.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        cursor.setStrokeWidth(2);
        int statusCode = otdrData.getEndValue();
        if (AppSettings.statusCode == 0 || AppSettings.statusCode == statusCode) {
            cursor.setPosition(statusCode);
            AppSettings.statusCode = statusCode;
        } else {
            cursor.setPosition(AppSettings.statusCode);
        }
        return cursor;
    }

    /**
     * One axis value per sample index, labelled in kilometres to one decimal. The metre distance
     * is index times spacing, divided by 100, rounded, then divided by 10. With spacing 2.5, index
     * 1000 gives 25 and the label 2.5. Index 333 gives 8.325, which rounds to 8, so the label is
     * 0.8.
     */
    lecho.lib.hellocharts.model.Axis buildXAxis() {
        List<lecho.lib.hellocharts.model.AxisValue> axisValues = new ArrayList<>();
        lecho.lib.hellocharts.model.AxisValue value;
        float spacing = otdrData.getSpacing();
        for (int index = 0; index < samples.length; index++) {
            value = new lecho.lib.hellocharts.model.AxisValue(index);
            value.setLabel(String.valueOf(Math.round(index * spacing / 100) / 10f));
            axisValues.add(value);
        }
        lecho.lib.hellocharts.model.Axis axis = new lecho.lib.hellocharts.model.Axis();
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        axis.setName("距离（km）");
        axis.setTextSize(11);
        axis.setHasTiltedLabels(false);
        axis.setMaxLabelChars(7);
        axis.setValues(axisValues);
        axis.setHasLines(true);
        return axis;
    }

    lecho.lib.hellocharts.model.Axis buildYAxis() {
        lecho.lib.hellocharts.model.Axis axis = new lecho.lib.hellocharts.model.Axis();
        axis.setName("损耗（dB）");
        axis.setTextSize(11);
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        return axis;
    }

    /**
     * Saves the value read from cursor.position into AppSettings.statusCode before leaving, capped at
     * windowStart. Above windowStart, windowStart is stored instead; a value that differs from the
     * saved one is stored as is. In both cases rangeIndex drops to 0. Example: windowStart 500 and
     * cursor.position 620 stores 500. An unchanged value leaves rangeIndex as it was.
     */
    @Override
    public void onBackPressed() {
        int i = cursor.position;
        if (i > AppSettings.windowStart) {
            AppSettings.rangeIndex = 0;
            AppSettings.statusCode = AppSettings.windowStart;
        } else if (i != AppSettings.statusCode) {
            AppSettings.rangeIndex = 0;
            AppSettings.statusCode = i;
        } else {
            AppSettings.statusCode = cursor.position;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_loc_otdr);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        chartView = (LineChartView) findViewById(R.id.line_chart);
        // The extra must be a LocDataFile. parseHeader runs before readSamples, and both must
        // finish before initChart, because the chart is built from samples and from the file's
        // spacing and end value.
        otdrData = (LocDataFile) getIntent().getSerializableExtra("OTDR");
        otdrData.parseHeader();
        samples = otdrData.readSamples();
        initChart();
        startTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loc_otdr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home stops the shared countdown. rangeIndex is cleared only when a timer existed;
            // the super call after the switch does the rest.
            case android.R.id.home:
                if (AppSettings.timer != null) {
                    AppSettings.timer.cancel();
                    AppSettings.timer = null;
                    AppSettings.rangeIndex = 0;
                }
                break;
            case R.id.start:
                // Clearing statusCode makes the next buildLineStyle take the end value from the
                // new file instead of the saved one.
                AppSettings.statusCode = 0;
                startTest();
                break;
            // Acts only when AppSettings.isIntervalElapsed() returns true. It stores the value
            // from cursor.position under the same windowStart rule as onBackPressed, and also passes
            // windowStart back to cursor.setPosition when the value was above it. It then stops the
            // countdown and opens the event data.
            case R.id.getMod:
                if (AppSettings.isIntervalElapsed()) {
                    int i = cursor.position;
                    if (i > AppSettings.windowStart) {
                        AppSettings.rangeIndex = 0;
                        AppSettings.statusCode = AppSettings.windowStart;
                        cursor.setPosition(AppSettings.windowStart);
                    } else if (i != AppSettings.statusCode) {
                        AppSettings.rangeIndex = 0;
                        AppSettings.statusCode = i;
                    } else {
                        AppSettings.statusCode = cursor.position;
                    }
                    if (AppSettings.timer != null) {
                        AppSettings.timer.cancel();
                        AppSettings.timer = null;
                    }
                    showModResult();
                }
                break;
            // Applies the same rule as getMod but leaves cursor unchanged, then opens the point
            // data.
            case R.id.drawPoint:
                if (AppSettings.isIntervalElapsed()) {
                    int i = cursor.position;
                    if (i > AppSettings.windowStart) {
                        AppSettings.rangeIndex = 0;
                        AppSettings.statusCode = AppSettings.windowStart;
                    } else if (i != AppSettings.statusCode) {
                        AppSettings.rangeIndex = 0;
                        AppSettings.statusCode = i;
                    } else {
                        AppSettings.statusCode = cursor.position;
                    }
                    if (AppSettings.timer != null) {
                        AppSettings.timer.cancel();
                        AppSettings.timer = null;
                    }
                    showPointResult();
                }
                break;
            case R.id.pole_left:
                // Steps cursor by -1 or +1 through cursor.move; invalidate makes the chart redraw
                // with the new value.
                cursor.move(-1);
                chartView.invalidate();
                break;
            case R.id.pole_right:
                cursor.move(1);
                chartView.invalidate();
                break;
            case R.id.set:
                startActivity(new Intent(this, LocParameterActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads "<frameId>m.txt" from otdrDownload on external storage as an EventDataFile.
     * DrawModOtdrActivity opens only on "Success" with valid content, which also resets retryCount
     * to 0. Every listed failure shows a message and sets retryCount to 1, which opens
     * ModParameterActivity instead. An error string that is not listed shows nothing and leaves
     * retryCount as the last call left it, so the redirect repeats if that attempt failed.
     */
    void showModResult() {
        Intent intent = new Intent(this, DrawModOtdrActivity.class);
        String modFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/"
                + AppSettings.frameId + "m.txt";
        EventDataFile mod = new EventDataFile(modFile);
        String errorCode = mod.load();
        switch (errorCode) {
            case "Success":
                if (mod.isValid()) {
                    intent.putExtra("OTDR", mod);
                    AppSettings.retryCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", 0)
                            .setAction("确定", null).show();
                    AppSettings.retryCount = 1;
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为"
                        + AppSettings.frameId + "的数据", 0).setAction("确定", null).show();
                AppSettings.retryCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", 0)
                        .setAction("确定", null).show();
                AppSettings.retryCount = 1;
                break;
        }
        if (AppSettings.retryCount == 1) {
            intent = new Intent(this, ModParameterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Mirrors showModResult for "<frameId>p.txt", using PointDataFile, errorCount,
     * DrawPointOtdrActivity and PointParameterActivity. For example, a missing file shows the ID
     * in the message and then opens PointParameterActivity.
     */
    void showPointResult() {
        Intent intent = new Intent(this, DrawPointOtdrActivity.class);
        String pointFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/"
                + AppSettings.frameId + "p.txt";
        PointDataFile mod = new PointDataFile(pointFile);
        String errorCode = mod.load();
        switch (errorCode) {
            case "Success":
                if (mod.isValid()) {
                    intent.putExtra("OTDR", mod);
                    AppSettings.errorCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", 0)
                            .setAction("确定", null).show();
                    AppSettings.errorCount = 1;
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为"
                        + AppSettings.frameId + "的数据", 0).setAction("确定", null).show();
                AppSettings.errorCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", 0)
                        .setAction("确定", null).show();
                AppSettings.errorCount = 1;
                break;
        }
        if (AppSettings.errorCount == 1) {
            intent = new Intent(this, PointParameterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The dialog cannot be dismissed by touch or Back; keyListener turns Back into cancelTest
     * instead. It stays up until messageHandler calls cancelTest, which every handled result code
     * does.
     */
    void startTest() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在测试");
        progressDialog.setMessage("链路测试需要较长时间，请耐心等待...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();
        connectAndTest();
    }

    /**
     * Reused by every test. It holds four little-endian ints at offsets 0, 4, 8 and 12, filling
     * all 16 bytes.
     */
    byte[] commandBuffer = new byte[16];
    /**
     * Set by the worker thread in connectAndTest and closed from the main thread by cancelTest.
     * Closing it while the worker is blocked in a read makes that read throw, which the worker
     * reports as code 4.
     */
    Socket socket = null;

    /**
     * Runs the device exchange off the main thread and reports back only through messageHandler,
     * using one Message. Code 1 carries the raw reply bytes; 2 means the stream ended before any
     * reply; 3 means it ended while leftover bytes were being skipped; 4 means an I/O failure.
     */
    void connectAndTest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedOutputStream dos = null;
                BufferedInputStream dis = null;
                Message message = new Message();
                try {
                    // The port offset is twice the last decimal digit of frameId: frameId 23 gives
                    // 23 % 10 * 2 = 6, added to 62031.
                    socket = new Socket(AppSettings.serverAddress, 62031 + AppSettings.frameId % 10 * 2);
                    // The read timeout grows with locTestTime, for example 20000 + 10000 = 30000
                    // ms. A blocking read that exceeds it throws and is reported with the timeout
                    // text.
                    int timeout = 20000 + AppSettings.locTestTime;
                    socket.setSoTimeout(timeout);
                    dos = new BufferedOutputStream(socket.getOutputStream());
                    dis = new BufferedInputStream(socket.getInputStream());
                    // The frame ID is sent first in big-endian order and flushed before the
                    // parameter frame is written.
                    dos.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
                    dos.flush();
                    // Pack the four test parameters into the command payload
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locWaveLength), 0, commandBuffer, 0, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locRange), 0, commandBuffer, 4, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locPulseWidth), 0, commandBuffer, 8, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locTestTime), 0, commandBuffer, 12, 4);
                    // buildFrame wraps command byte 0x07 together with the 16-byte payload.
                    dos.write(AppSettings.buildFrame((byte) 0x07, commandBuffer));
                    dos.flush();
                    Log.d(logTag, "发送完成，等待接收返回消息");
                    String finishMessage = "[otdr]server data ready";
                    // The reply buffer is exactly as long as the expected ready text, which
                    // messageHandler compares it against.
                    byte[] retData = new byte[finishMessage.length()];
                    // Fixed three-second wait before checking what has arrived. An interruption
                    // goes to the InterruptedException catch, which sends no message.
                    Thread.sleep(3000);
                    Log.d(logTag, "未读字节：" + dis.available());
                    // Skip bytes already waiting before the reply is read
                    while (dis.available() != 0) {
                        if (dis.read() == -1) {
                            message.what = 3;
                            message.obj = "上次通讯有遗留数据，请重新测试";
                            messageHandler.sendMessage(message);
                            return;
                        }
                    }
                    // Any read result other than -1 is passed on as code 1 with the whole retData
                    // array, after which the streams and socket are closed.
                    if (AppSettings.readReply(dis, retData) != -1) {
                        Log.d(logTag, "收到返回消息：" + new String(retData));
                        message.obj = retData;
                        message.what = 1;
                        messageHandler.sendMessage(message);
                        dis.close();
                        dos.close();
                        socket.close();
                    } else {
                        message.what = 2;
                        message.obj = "未检测到设备，请检查设备网络";
                        messageHandler.sendMessage(message);
                    }
                } catch (IOException e) {
                    message.what = 4;
                    // Only ConnectException gets the phone-network text. Every other IOException,
                    // including a read timeout or a socket closed by cancelTest, gets the
                    // device-network timeout text.
                    if (e instanceof ConnectException) {
                        message.obj = "连接错误，请检查手机网络";
                    } else {
                        message.obj = "等待超时，请检查设备网络";
                    }
                    messageHandler.sendMessage(message);
                    e.printStackTrace();
                    // Errors during cleanup are ignored because the failure has already been
                    // reported as code 4.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                        if (dis != null) {
                            dis.close();
                        }
                        if (dos != null) {
                            dos.close();
                        }
                    } catch (IOException ioException) {
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Set by DownloadTask and disconnected by cancelTest; it stays null until the first download
     * starts.
     */
    HttpURLConnection connection;

    /**
     * Prepares a percentage dialog but does not show it; DownloadTask.onPreExecute shows it on the
     * main thread once execute is called. The file requested is "<frameId>l.txt", the same name
     * the download is saved under.
     */
    void downloadData() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        final DownloadTask downloadTask = new DownloadTask(this);
        downloadTask.execute("http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + "l.txt");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Shared teardown for both stages: it dismisses the current progressDialog, disconnects any
     * HTTP connection and closes the socket. Nothing happens once the activity is finishing. Each
     * step checks for null first, so it can be called before any test has started.
     */
    public void cancelTest() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (connection != null)
                connection.disconnect();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it handles messages
     * on the main thread, where dialogs and Snackbars may be used. Every code first calls
     * cancelTest to end the spinner and release the socket. For code 1, only bytes equal to the
     * ready text start downloadData; any other reply shows an error. The other codes show the text
     * carried in msg.obj.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errorMessage;
            switch (msg.what) {
                case 1:
                    cancelTest();
                    if (new String((byte[]) msg.obj).equals("[otdr]server data ready")) {
                        Snackbar.make(findViewById(R.id.line_chart), "数据接收完成", 0)
                                .setAction("确定", null).show();
                        downloadData();
                    } else {
                        Snackbar.make(findViewById(R.id.line_chart), "返回信息有误", 0)
                                .setAction("确定", null).show();
                    }
                    break;
                case 2:
                    cancelTest();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), errorMessage, 0)
                            .setAction("确定", null).show();
                    break;
                case 3:
                    cancelTest();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), errorMessage, 0)
                            .setAction("确定", null).show();
                    break;
                case 4:
                    cancelTest();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), errorMessage, 0)
                            .setAction("确定", null).show();
                    break;
                case 5:
                    cancelTest();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), errorMessage, 0)
                            .setAction("确定", null).show();
                    break;
            }
        }
    };
    /**
     * Pressing Back on either progress dialog cancels the test. Returning false leaves the key
     * event unconsumed.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent
                event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                cancelTest();
            }
            return false;
        }
    };

    /**
     * Downloads the trace over HTTP on a background thread while a partial wake lock keeps the CPU
     * running. A null result means success; any other string is error text shown to the user.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            String path;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Ten-second connect and read timeouts. A timeout surfaces as an IOException whose
                // toString becomes the result.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // Any status other than 200 is returned as error text before the file is touched,
                // so an earlier download survives a failed request.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(logTag, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                Log.d(logTag, "连接成功");
                int fileLength = connection.getContentLength();
                Log.d(logTag, "文件长度：" + fileLength);
                input = connection.getInputStream();
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload/"
                        + AppSettings.frameId + "l.txt";
                // Any earlier file for this frame is deleted and otdrDownload is created if
                // needed, so the new file starts empty.
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    Log.d(logTag, "删除旧文件");
                }
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "otdrDownload" + File.separator);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file.createNewFile();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks and flushes each one. getContentLength returns -1
                // when the server sends no length, and then no progress is published. Example:
                // length 20000 with 5000 bytes read gives 5000 * 100 / 20000 = 25 percent.
                while ((count = input.read(data)) != -1) {
                    // After cancel(true), the loop stops at the next chunk and returns null;
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                    output.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Closes the file, the stream and the HTTP connection on every path, including the
                // early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock is tagged with the task's class name and is released in onPostExecute.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Sets the dialog to a 0–100 scale on each update, so values from doInBackground show
            // as percentages.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Releases the wake lock and closes the dialog first. A non-null result is shown as a
            // download error. On success, gainLevel becomes 1 and rangeIndex 0, and the confirm
            // choice of the follow-up prompt calls openLineData.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null) {
                Snackbar.make(findViewById(R.id.line_chart), "下载错误：" + result, 0)
                        .setAction("确定", null).show();
            } else {
                AppSettings.gainLevel = 1;
                AppSettings.rangeIndex = 0;
                new android.support.v7.app.AlertDialog.Builder(DrawLocOtdrActivity.this).setMessage("文件下载完成，是否查看")
                        .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLineData();
                    }
                }).show();
            }
        }
    }

    /**
     * Loads "<frameId>l.txt" as a LocDataFile. If it loads and is valid, it opens in a new
     * DrawLocOtdrActivity on top of this one. Failures only show a message. pendingCount is set to
     * 1 and then straight back to 0, so it ends at 0 for every listed outcome.
     */
    void openLineData() {
        Intent intent = new Intent(this, DrawLocOtdrActivity.class);
        String lineFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/"
                + AppSettings.frameId + "l.txt";
        LocDataFile line = new LocDataFile(lineFile);
        String errorCode = line.load();
        switch (errorCode) {
            case "Success":
                if (line.isValid()) {
                    intent.putExtra("OTDR", line);
                    AppSettings.pendingCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", 0)
                            .setAction("确定", null).show();
                    AppSettings.pendingCount = 1;
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为"
                        + AppSettings.frameId + "的数据", 0).setAction("确定", null).show();
                AppSettings.pendingCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", 0)
                        .setAction("确定", null).show();
                AppSettings.pendingCount = 1;
                break;
        }
        if (AppSettings.pendingCount == 1) {
            AppSettings.pendingCount = 0;
        }
    }
}
