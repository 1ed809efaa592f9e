/*
 * Shows a sampled trace from a PointDataFile passed in the launching Intent as a zoomable line
 * chart with a movable marker, and runs the request-and-download round trip that produces a newer
 * trace. A menu action starts a worker thread that sends a framed request over a TCP socket and
 * waits for a fixed ready reply. The outcome reaches the UI thread through messageHandler, which
 * then starts DownloadTask to fetch the point file over HTTP into external storage. After a
 * successful download the user can reopen this activity on the new file, and other menu items open
 * the location and event files the same way. Static AppSettings fields carry the server address,
 * frame id, coordinates and the template countdown state shared with other screens.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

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
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.PoleLineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.PoleLine;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class DrawPointOtdrActivity extends AppCompatActivity {
    /**
     * Samples returned by pointData.readSamples in onCreate; the array index is the chart x value
     * and the sample is the y value.
     */
    float[] points;

    /**
     * Shared between DownloadTask, which opens and disconnects it, and dismissDialogs, which
     * disconnects it from the UI thread.
     */
    HttpURLConnection connection;
    /**
     * Reused by both stages: startLocating and downloadData each assign a new dialog here, and
     * dismissDialogs only closes the one currently stored.
     */
    ProgressDialog progressDialog;
    private TextView timeText;
    private TextView addressText;
    private LineChartView chartView;
    /**
     * Kept so the left and right menu items can shift the marker after buildLineStyle creates it.
     */
    private PoleLine eventMarker;

    private PointDataFile pointData;
    private String tag = "PointOTDR波形绘制页面";

    /**
     * Request body reused on every send: 4 bytes of sampleStep, then 8 bytes of latitude and 8 of
     * longitude, so 4 + 8 + 8 = 20 bytes exactly fills it.
     */
    byte[] requestBuffer = new byte[20];
    /**
     * Written by the worker thread in connectAndSend and closed from the UI thread by
     * dismissDialogs, which lets the UI side abort a blocked read.
     */
    Socket socket = null;
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and may touch views. The what codes come from
     * connectAndSend: 1 carries the raw reply bytes, while 2 to 5 carry a text that is shown as it
     * is.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://服务器状态检测成功，开始下载数据
                    dismissDialogs();
                    // The bytes are decoded with the platform default charset, and the buffer is
                    // exactly as long as the expected text, so only a byte-for-byte match leads to
                    // a download.
                    String header = new String((byte[]) msg.obj);
                    if (header.equals("[otdr]server data ready")) {
                        Snackbar.make(
                                DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                                "数据接收完成",
                                Snackbar.LENGTH_LONG)
                                .setAction("确定", null)
                                .show();
                        // Starts the HTTP stage; the socket stage has already closed its streams
                        // on this path.
                        downloadData();
                    } else {
                        Snackbar.make(
                                DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                                "返回信息有误",
                                Snackbar.LENGTH_LONG)
                                .setAction("确定", null)
                                .show();
                    }
                    break;
                case 2://未接到返回数据
                    // Cases 2 to 5 share the same handling: close the dialog and connections, then
                    // show the text carried in msg.obj.
                    dismissDialogs();
                    String errorMsg = msg.obj.toString();
                    Snackbar.make(
                            DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                            errorMsg,
                            Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 3://接到遗留数据，可能上一轮通信不完整
                    dismissDialogs();
                    errorMsg = msg.obj.toString();
                    Snackbar.make(
                            DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                            errorMsg,
                            Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 4://连接错误
                    dismissDialogs();
                    errorMsg = msg.obj.toString();
                    Snackbar.make(
                            DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                            errorMsg,
                            Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 5:
                    dismissDialogs();
                    errorMsg = msg.obj.toString();
                    Snackbar.make(
                            DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                            errorMsg,
                            Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
            }
        }
    };
    /****
     * 按键监听器
     ****/
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                dismissDialogs();
            }
            return false;
        }
    };

    /****
     * 更新模板倒计时
     ****/
    private void updateTemplateCountdown() {
        // Only rangeIndex 1 runs a countdown; a successful download sets it to 2 and the home item
        // sets it to 0, and both then show the expired text immediately.
        if (AppSettings.rangeIndex == 1) {//有效模板
            // The timer is a static shared across activity instances, so any running one is
            // cancelled first so that only one timer writes the remaining time.
            if (AppSettings.timer != null) {
                AppSettings.timer.cancel();
                AppSettings.timer = null;
            }
            // Resumes from the saved remaining time with one tick per second; for example
            // templateTimeLeft 95000 starts at about 95 seconds and counts down.
            AppSettings.timer = new CountDownTimer(AppSettings.templateTimeLeft, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    timeText.setText("模板有效期：" + millisUntilFinished / 1000 + "秒");
                    // Written back on every tick so that a new activity instance continues from
                    // where this one stopped instead of restarting the full period.
                    AppSettings.templateTimeLeft = millisUntilFinished;//保存剩余时间
                }

                @Override
                public void onFinish() {
                    timeText.setText("模板失效");
                    // Zero is later checked in the showEvent branch of onOptionsItemSelected.
                    AppSettings.templateTimeLeft = 0;
                }
            }.start();
        } else {
            timeText.setText("模板失效");
        }
    }

    /****
     * 图表初始化
     ****/
    void setupChart() {
        chartView.setInteractive(true);
        chartView.setZoomType(ZoomType.HORIZONTAL_AND_VERTICAL);
        chartView.setMaxZoom((float) 100);//最大允许缩放倍数
        // The data must be set before the viewport is read below, because the maximum viewport is
        // computed from the lines in it.
        PoleLineChartData data = buildChartData();
        chartView.setLineChartData(data);
        chartView.setContentDescription("维度：" + AppSettings.latitude + "\n经度：" + AppSettings.longitude);
        chartView.setVisibility(View.VISIBLE);
        // Keeps the data-derived top and fixes left 0, right pointCount and bottom 0; using the
        // same box as both current and maximum viewport stops panning past the trace.
        Viewport v = new Viewport(chartView.getMaximumViewport());
        v.left = 0;
        v.right = pointData.getPointCount();
        v.bottom = 0;
        chartView.setCurrentViewport(v);
        chartView.setMaximumViewport(v);
    }

    /****
     * 图表数据
     ****/
    PoleLineChartData buildChartData() {
        PoleLineChartData result = new PoleLineChartData();
        result.setLines(buildLineList());
        result.setValueLabelBackgroundEnabled(true);
        result.setPole(buildLineStyle());
        result.setAxisXBottom(buildXAxis());
        result.setAxisYLeft(buildYAxis());
        return result;
    }

    /****
     * 线条数据
     ****/
    List<lecho.lib.hellocharts.model.Line> buildLineList() {
        List<PointValue> values = new ArrayList<PointValue>();
        // Spacing is taken here as metres per sample; the same factor turns indexes into distances
        // in the axis labels.
        float spacing = pointData.getSpacing();
        for (int i = 0; i < this.points.length; i++) {
            PointValue value = new PointValue(i, this.points[i]);
            // Index 0 gets a fixed text label instead of a distance.
            if (i == 0) {
                value.setLabel(String.valueOf("未找到扰动点"));
            } else {
                // The label pairs the distance from the start with the distance left to the end,
                // both offset by pointsPerLine. For example spacing 2.5, pointsPerLine 10,
                // statusCode 1000 and i 40 give round(50 × 2.5) = 125 m and round(950 × 2.5) =
                // 2375 m.
                value.setLabel(String.valueOf(Math.round((i + AppSettings.pointsPerLine) * spacing) + "m距离末端" + Math.round((AppSettings.statusCode - i - AppSettings.pointsPerLine) * spacing)) + "m");
            }
            values.add(value);
        }
        lecho.lib.hellocharts.model.Line line = new lecho.lib.hellocharts.model.Line(values);
        line.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));//设置颜色
        line.setHasLines(true);
        line.setCubic(false);
        line.setStrokeWidth(1);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasPoints(false);
        List<lecho.lib.hellocharts.model.Line> lineList = new ArrayList<lecho.lib.hellocharts.model.Line>();
        lineList.add(line);
        return lineList;
    }

    /****
     * 标记线样式
     ****/
    PoleLine buildLineStyle() {
        // A fresh marker is created on each chart build and stored in eventMarker, so the move
        // menu items always act on the marker that is currently drawn.
        eventMarker = new PoleLine();
        eventMarker.setHasLines(true);
        eventMarker.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        eventMarker.setStrokeWidth(2);
        int end = pointData.getEndValue();
        // The marker starts at the end value read from the point file header.
        eventMarker.setPosition(end);
        // Besides building the marker, this sets the address label. It falls back from device name
        // to device address to bare coordinates while the text is longer than 56 characters, so a
        // long name and a short address shows the address.
        String showString = AppSettings.deviceName + "(" + AppSettings.longitude + "," + AppSettings.latitude + ")";
        if (showString.length() > 56) {
            showString = AppSettings.deviceAddress + "(" + AppSettings.longitude + "," + AppSettings.latitude + ")";
        }
        if (showString.length() > 56) {
            showString = "(" + AppSettings.longitude + "," + AppSettings.latitude + ")";
        }
        addressText.setText(showString);
        return eventMarker;
    }

    /****
     * X轴标记
     ****/
    Axis buildXAxis() {
        List<AxisValue> list = new ArrayList<AxisValue>();
        float spacing = pointData.getSpacing();
        for (int i = 0; i < this.points.length; i++) {
            // One label per sample, in kilometres with one decimal place: i × spacing / 100 is
            // rounded and then divided by 10. For example spacing 2.5 and i 400 give 1000 / 100 =
            // 10, so 1.0km, and i 123 gives round(3.075) = 3, so 0.3km.
            list.add(new AxisValue(i).setLabel(String.valueOf(Math.round(i * spacing / 100.0F) / 10.0F) + "km"));
        }
        Axis axis = new Axis(); //X轴
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code)); // 设置X轴文字颜色
        axis.setName(" ");//X轴标注
        axis.setTextSize(11); // 设置X轴文字大小
        axis.setHasTiltedLabels(Boolean.valueOf(false));
        // Seven characters leave room for labels such as 12.3km.
        axis.setMaxLabelChars(7);
        axis.setValues(list);
        axis.setHasLines(true);
        return axis;
    }

    /****
     * Y轴标记
     ****/
    Axis buildYAxis() {
        Axis axis = new Axis();
        axis.setName("跳变曲线"); // Y轴标注
        axis.setTextSize(11); // 设置Y轴文字大小
        axis.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code)); // 设置Y轴文字颜色
        // No explicit values are passed for the Y axis.
        axis.setValues((List<AxisValue>) null);
        return axis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_point_otdr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示返回键
        timeText = (TextView) findViewById(R.id.showTimeTV);//计时显示
        addressText = (TextView) findViewById(R.id.showAddress);//地点文字
        chartView = (LineChartView) findViewById(R.id.line_chart);
        //以Bundle形式获取数据
        pointData = (PointDataFile) getIntent().getSerializableExtra("OTDR");
        // The header is parsed before the samples are read and before setupChart asks pointData
        // for spacing, point count and end value.
        pointData.parseHeader();
        points = pointData.readSamples();
        setupChart();
        // Runs after the chart exists so the countdown text is set once everything is laid out.
        updateTemplateCountdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_point_otdr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.drawLoc2://查看位置数据
                // Both file-opening items are gated by isIntervalElapsed and stop the shared
                // countdown before leaving this screen.
                if (AppSettings.isIntervalElapsed()) {
                    if (AppSettings.timer != null) {
                        AppSettings.timer.cancel();
                        AppSettings.timer = null;
                    }
                    openLocationData();
                }
                break;
            case R.id.getMod2:
                if (AppSettings.isIntervalElapsed()) {
                    if (AppSettings.timer != null) {
                        AppSettings.timer.cancel();
                        AppSettings.timer = null;
                    }
                    openModData();
                }
                break;
            case android.R.id.home:
                // rangeIndex is reset to 0 only when a timer was running; the event is then passed
                // on to the superclass call at the end.
                if (AppSettings.timer != null) {
                    AppSettings.timer.cancel();
                    AppSettings.timer = null;
                    AppSettings.rangeIndex = 0;
                }
                break;
            case R.id.showEvent:
                // Java groups this as (more than 100000 ms since the template started and time
                // left above 0) or rangeIndex not 1. For example, with rangeIndex 1 a template
                // started 120 s ago with 5000 ms left is refused, while one started 50 s ago goes
                // on to startLocating.
                if ((System.currentTimeMillis() - AppSettings.templateStartTime) > 100000 && AppSettings.templateTimeLeft > 0
                        || AppSettings.rangeIndex != 1)
                {
                    Snackbar.make(
                            DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                            "模板过期，请重新获取模板",
                            Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                } else {
                    startLocating();
                }
                break;
            case R.id.pole_left2:
                // The marker moves by one sample index; invalidate redraws the chart so the new
                // position shows.
                eventMarker.move(-1);
                chartView.invalidate();
                break;
            case R.id.pole_right2:
                eventMarker.move(1);
                chartView.invalidate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /****
     * 开始进行位置测试
     ****/
    void startLocating() {
        //定义进度提示对话框
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在定位");
        progressDialog.setMessage("故障定位需要较长时间，请耐心等待...");
        // The dialog stays up until messageHandler or the back key calls dismissDialogs, because
        // the socket exchange gives no progress figures.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();
        // Returns at once; the network work runs on its own thread and reports back only through
        // messageHandler.
        connectAndSend();
    }

    /****
     * 连接服务器并发送测试命令
     ****/
    void connectAndSend() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream bis = null;
                // A single Message is filled and sent once on whichever path the thread ends, so
                // the UI receives exactly one outcome per call.
                Message msg = new Message();
                BufferedOutputStream bos = null;
                try {
                    String serverIP = AppSettings.serverAddress;
                    // The port depends on the last decimal digit of frameId: 62031 + (frameId %
                    // 10) × 2, so frame 1234 uses 62031 + 8 = 62039.
                    socket = new Socket(serverIP, 62031 + AppSettings.frameId % 10 * 2);
                    // Any read that blocks longer than 90 s throws, and the catch below reports it
                    // as a wait timeout.
                    socket.setSoTimeout(90000);
                    bos = new BufferedOutputStream(socket.getOutputStream());
                    bis = new BufferedInputStream(socket.getInputStream());

                    // The frame id header is written and flushed on its own before the request
                    // body.
                    byte[] headBuffer = AppSettings.intToBigEndianBytes(AppSettings.frameId);
                    bos.write(headBuffer);//发送命令头
                    bos.flush();
                    //制作发送数据体
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.sampleStep), 0, requestBuffer, 0, 4);
                    System.arraycopy(AppSettings.doubleToBytes(AppSettings.latitude), 0, requestBuffer, 4, 8);
                    System.arraycopy(AppSettings.doubleToBytes(AppSettings.longitude), 0, requestBuffer, 12, 8);
                    // The 20-byte body is wrapped by buildFrame with type byte 6 before it is
                    // sent.
                    headBuffer = AppSettings.buildFrame((byte) 6, requestBuffer);
                    bos.write(headBuffer);
                    bos.flush();
                    Log.d(tag, "发送完成，等待接收返回消息");

                    // Sized to the expected ready text so a reply of that length fills it
                    // completely.
                    byte[] responseBuffer = new byte["[otdr]server data ready".length()];
                    // The fixed wait gives the device time to answer before available() is
                    // checked; with nothing pending the loop goes straight to readReply.
                    Thread.sleep(3000);//接收前等3秒
                    //检异常数据
                    Log.d(tag, "未读字节：" + bis.available());
                    // Bytes already waiting are read and discarded one at a time until none are
                    // pending, then the reply is read. The loop breaks only if the stream ends
                    // while discarding, which leads to the leftover-data message.
                    do {
                        if (bis.available() != 0) {
                            int errByte = bis.read();
                            if (errByte == -1)
                                break;
                        } else {
                            // A -1 result is treated as no reply and reported with what 2.
                            int readSize = AppSettings.readReply(bis, responseBuffer);
                            if (readSize == -1) {
                                msg.what = 2;//未接收到返回数据
                                msg.obj = "未检测到设备，请检查设备网络";
                                messageHandler.sendMessage(msg);
                            } else {
                                Log.d(tag, "收到返回消息：" + new String(responseBuffer));
                                msg.obj = responseBuffer;
                                msg.what = 1;//接收数据
                                messageHandler.sendMessage(msg);
                                //结束与服务器交流
                                bis.close();
                                bos.close();
                                socket.close();
                            }
                            return;
                        }
                    } while (true);
                    msg.what = 3;//有遗留数据
                    msg.obj = "上次通讯有遗留数据，请重新测试";
                    messageHandler.sendMessage(msg);
                } catch (IOException e) {
                    msg.what = 4;
                    // A refused or unreachable connection gives a ConnectException; other IO
                    // errors, including the 90 s read timeout and a socket closed by
                    // dismissDialogs, are reported as a wait timeout.
                    if (e instanceof ConnectException) {
                        msg.obj = "连接错误，请检查手机网络";
                    } else {
                        msg.obj = "等待超时，请检查设备网络";
                    }
                    messageHandler.sendMessage(msg);
                    e.printStackTrace();
                    //结束与服务器交流
                    try {
                        // Close failures are ignored because the error has already been sent to
                        // the UI.
                        if (socket != null) {
                            socket.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e1) {
                    }
                } catch (InterruptedException e2) {
                    // No handler message is posted on an interrupt, so the progress dialog is not
                    // closed by this path.
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    /****
     * 接收数据
     ****/
    void downloadData() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        // A horizontal bar is used because DownloadTask reports percentages; the dialog is shown
        // in onPreExecute, not here.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        final DownloadTask downloadTask = new DownloadTask(DrawPointOtdrActivity.this);
        // Fetches the point file for the current frame from port 8080, for example frame 1234
        // gives /otdr/1234p.txt.
        downloadTask.execute("http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + "p.txt");//参数传递给doInBackground
        // The listener cancels the download task if this dialog is cancelled.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it closes the current progress dialog
     * and drops both network links, and closing the socket makes a read blocked on the worker
     * thread fail at once.
     */
    public void dismissDialogs() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (connection != null) {
                connection.disconnect();
            }
            //关闭网络连接
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /****
     * 读取点数据文件
     ****/
    void openPointData() {
        // Reopens this same activity on the downloaded point file, so the new trace appears in a
        // fresh screen rather than in this one.
        Intent pointIntent = null;
        pointIntent = new Intent(DrawPointOtdrActivity.this, DrawPointOtdrActivity.class);
        // Same path that DownloadTask writes, so this reads the file just downloaded for the
        // current frameId.
        String pointFileRoute = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + AppSettings.frameId + "p.txt";
        PointDataFile dataFile = new PointDataFile(pointFileRoute);
        String returnMsg = dataFile.load();
        // Only the listed result strings are handled; any other text from load shows nothing.
        switch (returnMsg) {
            case "Success":
                // A file that loads but fails isValid is not opened, and the user is asked to
                // download again.
                if (dataFile.isValid()) {//校验文件有效性
                    pointIntent.putExtra("OTDR", dataFile);//开启下一视图
                    startActivity(pointIntent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
        }
    }

    /****
     * 读取位置文件
     ****/
    void openLocationData() {
        Intent pointIntent = null;
        // Same flow as openPointData, but for the l.txt file of the current frame, opened in
        // DrawLocOtdrActivity.
        pointIntent = new Intent(DrawPointOtdrActivity.this, DrawLocOtdrActivity.class);
        String pointFileRoute = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + AppSettings.frameId + "l.txt";
        LocDataFile dataFile = new LocDataFile(pointFileRoute);
        String returnMsg = dataFile.load();
        switch (returnMsg) {
            case "Success":
                if (dataFile.isValid()) {//校验文件有效性
                    pointIntent.putExtra("OTDR", dataFile);//开启下一视图
                    startActivity(pointIntent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
        }
    }

    /**
     * Same flow as openPointData, but for the m.txt file of the current frame, loaded as an
     * EventDataFile and opened in DrawModOtdrActivity.
     */
    void openModData() {
        Intent pointIntent = null;
        pointIntent = new Intent(DrawPointOtdrActivity.this, DrawModOtdrActivity.class);
        String pointFileRoute = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + AppSettings.frameId + "m.txt";
        EventDataFile dataFile = new EventDataFile(pointFileRoute);
        String returnMsg = dataFile.load();
        switch (returnMsg) {
            case "Success":
                if (dataFile.isValid()) {//校验文件有效性
                    pointIntent.putExtra("OTDR", dataFile);//开启下一视图
                    startActivity(pointIntent);
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                break;
        }
    }

    /****
     * 数据下载任务
     ****/
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        /**
         * Held from onPreExecute to onPostExecute so the CPU keeps running while the file
         * downloads.
         */
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                // Stored in the activity field rather than a local so dismissDialogs can
                // disconnect it from the UI thread.
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and each read may block up to 10 s before an IOException ends the
                // task with its text.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(tag, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    // A non-200 status ends the task before any file is touched, and the status
                    // text becomes the error shown to the user.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                Log.d(tag, "连接成功");
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.d(tag, "文件长度：" + fileLength);
                // download the file
                input = connection.getInputStream();
                String routeOfOtdr = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "otdrDownload/" + AppSettings.frameId + "p.txt";
                File pointFile = new File(routeOfOtdr);
                // Any existing file for this frame is deleted first, so a failed download leaves a
                // partial or empty file, never the old data.
                if (pointFile.exists()) {
                    pointFile.delete();
                    Log.d(tag, "删除旧文件");
                }
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "otdrDownload" + File.separator);
                // mkdirs creates the otdrDownload folder and any missing parents before the file
                // is created.
                if (!file.exists()) {
                    file.mkdirs();//先创建文件夹
                }
                pointFile.createNewFile();
                output = new FileOutputStream(pointFile);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4 KB chunks until end of stream, checking for cancellation before each
                // chunk is written.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        // A cancelled task returns null; AsyncTask then calls onCancelled instead
                        // of onPostExecute.
                        return null;
                    }
                    total += count;
                    // publishing the progress….
                    if (fileLength > 0) { // only if total length is known
                        // Percent of the known length, for example 8192 of 20000 bytes gives 40; a
                        // server that reports no length gives -1 and no progress is published.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                    output.flush();//确保所有数据存入文件，防止文件最后部分无内容
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception text becomes the result that onPostExecute displays.
                return e.toString();
            } finally {
                // The file, stream and connection are closed on every exit path, including early
                // returns.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //构造一个PowerManager.WakeLock 并设置相应的标志位
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            // The dialog built in downloadData is shown here, on the UI thread, just before the
            // background work starts.
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            // Values from doInBackground are already percentages, so the maximum is fixed at 100.
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The lock is released before the result is checked, so it is freed on both error and
            // success.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null) {
                Snackbar.make(
                        DrawPointOtdrActivity.this.findViewById(R.id.line_chart),
                        "下载错误：" + result, Snackbar.LENGTH_LONG)
                        .setAction("确定", null)
                        .show();
            } else {// 下载完成
                // Setting rangeIndex to 2 and the remaining time to 0 marks the template as used,
                // so the countdown shows expired and the showEvent item refuses until a new
                // template is fetched.
                AppSettings.rangeIndex = 2;
                AppSettings.templateTimeLeft=0;
                new AlertDialog.Builder(DrawPointOtdrActivity.this)
                        .setMessage("文件下载完成，是否查看")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // openPointData reloads the file from disk and validates it before
                                // launching the new screen.
                                openPointData();
                            }
                        }).show();
            }
        }
    }
}
