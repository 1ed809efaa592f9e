/*
 * Shows a downloaded template trace as a zoomable line chart, runs a new template test, and opens
 * the related event and fault list screens. The test is a raw socket exchange on a worker thread.
 * Its outcome goes through the Handler back to the UI thread, and only the exact ready reply
 * starts an HTTP download of the template file. A successful download starts a shared 100-second
 * validity timer in GlobalData, which later instances of this screen resume through
 * startCountdown. GlobalData also carries sampleStep, rangeIndex and the timer between screens, so
 * the order in which they are saved and reset matters.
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
import lecho.lib.hellocharts.model.PoleLineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.PoleLine;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class DrawModOtdrActivity extends android.support.v7.app.AppCompatActivity {
    private LineChartView chartView;
    private TextView timeTextView;
    private String logTag = "ModOTDR波形绘制页面";
    /**
     * Built by buildLine. Its position is copied into AppSettings.sampleStep before leaving the
     * screen so that the next buildLine can reuse it.
     */
    private PoleLine line;
    private EventDataFile otdrData;
    /**
     * Samples read in onCreate. Each element becomes one chart point whose x value is its index.
     */
    float[] otdrValues;
    /**
     * Holds five 4-byte integers at offsets 0, 4, 8, 12 and 16, which is why it is 20 bytes. Every
     * test overwrites all of it.
     */
    byte[] commandBuffer = new byte[20];
    ProgressDialog progressDialog;
    /**
     * Kept as a field so cleanupConnections on the UI thread can disconnect a download running in
     * the background task.
     */
    HttpURLConnection connection;
    /**
     * Shared with the worker thread so cleanupConnections can close it. Closing it makes a blocked
     * read on the worker throw an IOException.
     */
    Socket socket = null;
    /**
     * Created during activity construction on the main thread, so messages from the test thread
     * are handled on the UI thread. Code 1 carries the reply bytes, 2 means the peer closed before
     * replying, 3 means leftover data ended the stream, and 4 means an I/O error or timeout.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each case first dismisses the dialog and closes the socket or connection
                    // before reporting.
                    cleanupConnections();
                    String rtnStr = new String((byte[]) msg.obj);
                    String exptStr = "[otdr]server data ready";
                    // The reply buffer is sized to the expected text length, and the whole buffer
                    // is compared. A reply shorter or different from that text takes the error
                    // branch.
                    if (rtnStr.equals(exptStr)) {
                        Snackbar.make(findViewById(R.id.line_chart), "数据接收完成", Snackbar.LENGTH_LONG)
                                .setAction("确定", null).show();
                        startDownload();
                    } else {
                        Snackbar.make(findViewById(R.id.line_chart), "返回信息有误", Snackbar.LENGTH_LONG)
                                .setAction("确定", null).show();
                    }
                    break;
                case 2:
                    cleanupConnections();
                    String unknownReason = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), unknownReason, Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                    break;
                case 3:
                    cleanupConnections();
                    String toastText3 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), toastText3, Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                    break;
                case 4:
                    cleanupConnections();
                    String toastText4 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), toastText4, Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                    break;
                case 5:
                    cleanupConnections();
                    String toastText5 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.line_chart), toastText5, Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
            }
        }
    };
    /**
     * The test dialog is not cancelable, so pressing back is the only way the user can abort. Key
     * code 4 with action 0 is a back key press going down. Returning false leaves the event
     * unconsumed.
     */
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                cleanupConnections();
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_mod_otdr);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        timeTextView = (TextView) findViewById(R.id.showTimeTV);
        chartView = (LineChartView) findViewById(R.id.line_chart);
        // The screen needs an EventDataFile under the "OTDR" extra. If the extra is missing,
        // otdrData is null and the next call throws.
        otdrData = (EventDataFile) getIntent().getSerializableExtra("OTDR");
        otdrData.parseHeader();
        otdrValues = otdrData.readSamples();
        setupChart();
        // This call writes to timeTextView, so it must come after the views are looked up.
        startCountdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mod_otdr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The timer is cancelled and rangeIndex reset only when a timer exists. Otherwise
                // the shared state is left as it is.
                if(AppSettings.timer!=null) {
                    AppSettings.timer.cancel();
                    AppSettings.timer = null;
                    AppSettings.rangeIndex = 0;
                }
                break;
            case R.id.pole_left1:
                line.move(-1);
                // The chart is invalidated after the line object changes so that it redraws.
                chartView.invalidate();
                break;
            case R.id.pole_right1:
                line.move(1);
                chartView.invalidate();
                break;
            case R.id.drawLoc1:
                // If isIntervalElapsed returns false, the press does nothing and no message is
                // shown. The same gate applies to the fault list item below.
                if (AppSettings.isIntervalElapsed()) {
                    AppSettings.sampleStep = line.position; //记录下上次noResampledPoints值
                    if (AppSettings.timer != null) {  //如果定时器未扫尾，就先进行扫尾工作
                        AppSettings.timer.cancel();    //结束定时器
                        AppSettings.timer = null;
                    }
                    openLocChart();  //打开事件波形绘制页面
                }
                break;
            case R.id.drawPoint1:
                if (AppSettings.isIntervalElapsed()) {
                    AppSettings.sampleStep = line.position; //记录下上次noResampledPoints值
                    if (AppSettings.timer != null) {  //如果定时器未扫尾，就先进行扫尾工作
                        AppSettings.timer.cancel();    //结束定时器
                        AppSettings.timer = null;
                    }
                    openPointChart();   //打开故障列表绘制页面
                }
                break;
            case R.id.setMod:
                Intent intentMod = new Intent(this, ModParameterActivity.class);  //开启参数设置页面
                startActivity(intentMod);
                break;
            case R.id.startMod:
                if (AppSettings.gainLevel == 1) {    //如果当前增益状态为1
                    // Resetting sampleStep to 0 makes the next buildLine take the new file's end
                    // value instead of the old step.
                    AppSettings.rangeIndex = 0;
                    AppSettings.sampleStep = 0;
                    if (AppSettings.timer != null) {  //如果定时器未扫尾，就先进行扫尾工作
                        AppSettings.timer.cancel();    //结束定时器
                        AppSettings.timer = null;
                    }
                    timeTextView.setText(" ");  //重置模板状态文本
                    startTest(); //开始模板测试
                } else {
                    Snackbar.make(findViewById(R.id.line_chart), "请先进行链路测试", Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns on horizontal zoom, up to 100 times, and attaches the chart data. It then sets one
     * adjusted viewport as both the current and the maximum viewport, so the screen opens showing
     * the whole allowed range.
     */
    void setupChart(){
        chartView.setInteractive(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setMaxZoom(100f);//最大放大比例
        PoleLineChartData chartData = buildChartData();
        chartView.setLineChartData(chartData);
        chartView.setVisibility(View.VISIBLE);
        Viewport viewport = new Viewport(chartView.getMaximumViewport()); //此参数决定初始图线位置
        viewport.left = 0;
        viewport.right = otdrData.getPointCount();
        viewport.bottom = 0;
        chartView.setCurrentViewport(viewport);
        chartView.setMaximumViewport(viewport);       //此参数决定初始缩放比例
    }

    /**
     * Combines the sample line, the line from buildLine and both axes into one chart data object.
     * buildLine also stores into the line field, so this must run before any menu action uses
     * line.
     */
    PoleLineChartData buildChartData() {
        PoleLineChartData chartData = new PoleLineChartData();
        chartData.setLines(buildLineList());
        chartData.setValueLabelBackgroundEnabled(true);
        //设置底部线条
        chartData.setPole(buildLine());
        //底部坐标
        chartData.setAxisXBottom(buildXAxis());
        //左侧坐标
        chartData.setAxisYLeft(buildYAxis());
        return chartData;
    }

    /**
     * 设置绘制点 和 折线
     */
    List<lecho.lib.hellocharts.model.Line> buildLineList() {
        // Each point is labelled with its distance in whole metres, which is the index times the
        // file spacing. For example, with a spacing of 2.5, index 7 gives 17.5, which rounds to
        // "18m".
        List<PointValue> points = new ArrayList<>();
        float spacing=otdrData.getSpacing();
        for (int i = 0; i < otdrValues.length; i++) {
            PointValue point = new PointValue(i,otdrValues[i]);
            float xCaption=i*spacing;
            String caption = String.valueOf(Math.round(xCaption) + "m");
            point.setLabel(caption);
            points.add(point);
        }
        lecho.lib.hellocharts.model.Line line = new lecho.lib.hellocharts.model.Line(points); //折线的所有属性在line中修改
        line.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));   //设置折线颜色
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
     * 底部线条（含绘制点）
     */
    PoleLine buildLine() {
        // Picks the value passed to line.setPosition. A stored nonzero sampleStep that differs from the
        // file's end value is reused. Otherwise the end value is used and saved. For example, with
        // an end value of 500, a sampleStep of 0 or 500 uses 500, and a sampleStep of 320 keeps
        // 320.
        line = new PoleLine();
        line.setHasLines(true);
        line.setColor(ContextCompat.getColor(this, R.color.colorAccent)); //设置底部线条颜色
        line.setStrokeWidth(2);

        int noResampledPoints=otdrData.getEndValue(); //获取真实数组长度
        if(AppSettings.sampleStep!=0&&AppSettings.sampleStep!=noResampledPoints){ //如果不是空模板，且模板长度与上次绘制不一样
            line.setPosition(AppSettings.sampleStep);       //设置下采样点为上次的点位
        }else{    //如果是空模板，或模板长度一样
            line.setPosition(noResampledPoints);   //设置下采样点为原始，并写入新值
            AppSettings.sampleStep=noResampledPoints;
        }
        return line;
    }

    /**
     * 设置x轴
     */
    lecho.lib.hellocharts.model.Axis buildXAxis() {
        List<lecho.lib.hellocharts.model.AxisValue> values = new ArrayList<>();
        float spacing=otdrData.getSpacing();
        for (int i = 0; i < otdrValues.length; i++) {
            float xCaption=i*spacing;
            // Converts metres to km with one decimal. For example, with index 1000 and spacing
            // 2.5, the distance is 2500 m; 2500 divided by 100 rounds to 25, and dividing by 10
            // gives "2.5". Anything under 50 m shows "0.0".
            float xCaptionInKm=Math.round(xCaption/100)/10f;
            values.add(new lecho.lib.hellocharts.model.AxisValue(i).setLabel(String.valueOf(xCaptionInKm)));
        }

        lecho.lib.hellocharts.model.Axis axisX = new lecho.lib.hellocharts.model.Axis();
        //X轴的颜色
        axisX.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        axisX.setName("距离（km）");      // X轴文字描述
        axisX.setTextSize(11);
        axisX.setHasTiltedLabels(false);
        axisX.setMaxLabelChars(7);
        //填写不同位置的刻度值
        axisX.setValues(values);
        axisX.setHasLines(true);
        return axisX;
    }

    /**
     * 设置Y轴
     */
    lecho.lib.hellocharts.model.Axis buildYAxis() {
        // Only the name, text size and colour are set. No explicit tick values are given, unlike
        // the X axis.
        lecho.lib.hellocharts.model.Axis axisY = new lecho.lib.hellocharts.model.Axis();
        axisY.setName("损耗（dB）");
        axisY.setTextSize(11);
        axisY.setTextColor(ContextCompat.getColor(this, R.color.md_grey_700_color_code));
        return axisY;
    }

    @Override
    public void onBackPressed() {      //避免用户按返回键时，sampleStep数据未保存
        AppSettings.sampleStep=line.position;
        super.onBackPressed();
    }

    /**
     * When rangeIndex is 1, a fresh one-second timer starts from the remaining time in templateTimeLeft.
     * Each tick writes the remaining time back, so the next screen resumes from there. For
     * example, a templateTimeLeft of 65000 shows about 65 seconds and counts down.
     */
    private void startCountdown(){
        if(AppSettings.rangeIndex==1){
            if(AppSettings.timer!=null){    //先结束上一个定时器，再开启一个新的定时器
                AppSettings.timer.cancel();
                AppSettings.timer=null;
            }
            AppSettings.timer=new CountDownTimer(AppSettings.templateTimeLeft,1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    timeTextView.setText("模板有效期："+millisUntilFinished/1000+"秒");
                    AppSettings.templateTimeLeft=millisUntilFinished;
                }
                @Override
                public void onFinish() {
                    timeTextView.setText("模板失效");
                    AppSettings.templateTimeLeft=0;
                }
            }.start();
        }else {
            // When no template is active, templateTimeLeft is zeroed so later screens also treat it as
            // expired.
            timeTextView.setText("模板失效");
            AppSettings.templateTimeLeft=0;
        }
    }

    /**
     * Loads "<frameId>l.txt" from the otdrDownload folder on external storage and opens the event
     * screen only if the data is valid. A load result not listed in the switch shows nothing.
     */
    void openLocChart(){     //打开事件波形绘制页面
        Intent intentLoc=new Intent(this,DrawLocOtdrActivity.class);
        String url=Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/otdrDownload/"+AppSettings.frameId+"l.txt";
        LocDataFile otdrData;
        otdrData=new LocDataFile(url);
        String loadResult= otdrData.load();  //读入数据
        switch (loadResult){
            case "Success":
                if(otdrData.isValid()){
                    intentLoc.putExtra("OTDR",otdrData);
                    startActivity(intentLoc);  //开启作图页面
                }else{
                    Snackbar.make(findViewById(R.id.line_chart),"数据有误，请重新下载",Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart),"未找到ID号为"+AppSettings.frameId+"的数据",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart),"读取数据出错",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                break;
        }
    }

    /**
     * Works like openLocChart but uses "<frameId>p.txt". Every failure sets errorCount to 1, and
     * success sets it to 0. A result not listed keeps the previous errorCount, and that value
     * alone decides whether the parameter page opens below.
     */
    void openPointChart(){   //打开故障列表绘制页面
        Intent intentPoint=new Intent(this,DrawPointOtdrActivity.class);
        String url=Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/otdrDownload/"+AppSettings.frameId+"p.txt";
        PointDataFile otdrData;
        otdrData=new PointDataFile(url);
        String loadResult= otdrData.load();  //读入数据
        switch (loadResult){
            case "Success":
                if(otdrData.isValid()){
                    intentPoint.putExtra("OTDR",otdrData);
                    AppSettings.errorCount=0;
                    startActivity(intentPoint);  //开启作图页面
                }else{
                    Snackbar.make(findViewById(R.id.line_chart),"数据有误，请重新下载",Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                    AppSettings.errorCount=1;
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart),"未找到ID号为"+AppSettings.frameId+"的数据",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                AppSettings.errorCount=1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart),"读取数据出错",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                AppSettings.errorCount=1;
                break;
        }
        if (AppSettings.errorCount == 1) {  //如果触发了读入错误，打开参数设置页面告诉用户修改故障列表参数
            Intent intent = new Intent(this, PointParameterActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The spinner dialog is shown before the worker starts and stays until a handler message
     * dismisses it, or until the back key is pressed.
     */
    void startTest(){   //开始模板测试
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在测试");
        progressDialog.setMessage("模板获取需要较长时间，请耐心等待...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();
        runTestSocket();
    }

    /**
     * Sends the ID, then the command frame, and waits for a fixed ready text. Exactly one handler
     * message reports the outcome on each path, except when the thread is interrupted.
     */
    void runTestSocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedOutputStream  output=null;
                BufferedInputStream  input=null;
                Message msg=new Message();
                try{
                    // The port depends on the last digit of frameId. For example, frameId 23 gives
                    // 3 times 2 added to 62031, which is port 62037.
                    socket=new Socket(AppSettings.serverAddress, 62031+AppSettings.frameId%10*2);
                    // The read timeout grows with modTestTime. For example, a modTestTime of
                    // 30000 gives 50000 ms before a read fails with a timeout.
                    socket.setSoTimeout(AppSettings.modTestTime+20000);
                    output=new BufferedOutputStream(socket.getOutputStream()); //获取字节输出流
                    input=new BufferedInputStream(socket.getInputStream());
                    // The ID goes out big-endian in its own write before the frame, and it is
                    // flushed first.
                    output.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));  //先传ID
                    output.flush();
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modWaveLength),0,commandBuffer,0,4);  //逆序拷贝
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modRange),0,commandBuffer,4,4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.pulseWidth),0,commandBuffer,8,4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modTestTime),0,commandBuffer,12,4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.statusCode),0,commandBuffer,16,4);
                    // The 20-byte buffer of little-endian parameters is wrapped by
                    // AppSettings.buildFrame with the value 0x05 before sending.
                    output.write(AppSettings.buildFrame((byte)0x05,commandBuffer));
                    output.flush();
                    Log.d(logTag,"发送完成，等待接收返回消息");
                    String exptStr="[otdr]server data ready";
                    int exptLen=exptStr.length();
                    byte[] readBuffer=new byte[exptLen];
                    // After the pause, any bytes already buffered are read and dropped one at a
                    // time. The blocking read for the reply starts only once none remain.
                    Thread.sleep(3000);
                    int availableBytes = input.available();
                    Log.d(logTag,"未读字节："+availableBytes);
                    while (true) {
                        if (input.available() == 0) {        //直到读完，如果readtimeout超时会自动退出执行catch
                            // Reads until the buffer holds the length of the expected text. The read
                            // timeout ends a silent wait through the IOException branch.
                            int bytesRead = AppSettings.readReply(input,readBuffer); //将读到的字节存入缓存区，返回读入字节的长度
                            // A return of -1 means the peer closed the stream without sending
                            // anything.
                            if (bytesRead == -1) {
                                msg.what=2;
                                msg.obj="未检测到设备，请检查设备网络";
                                handler.sendMessage(msg);
                            } else {
                                Log.d(logTag,"收到返回消息："+new String(readBuffer));
                                msg.obj=readBuffer;
                                msg.what=1;
                                handler.sendMessage(msg);
                                // On success this thread closes its own streams. On the other
                                // paths, the handler's cleanupConnections closes the socket.
                                input.close();
                                output.close();
                                socket.close();
                            }
                            break;
                        }
                        int isNull = input.read();
                        // The stream ended while leftover bytes were still being drained.
                        if (isNull == -1) {
                            msg.what=3;
                            msg.obj="上次通讯有遗留数据，请重新测试";
                            handler.sendMessage(msg);
                            break;
                       }
                    }
                }catch (IOException e){
                    // This also covers a read that is interrupted when cleanupConnections closes
                    // the socket, which reports the timeout text.
                    msg.what=4;
                    if(e instanceof ConnectException) {
                        msg.obj = "连接错误，请检查手机网络";
                    }else {
                        msg.obj = "等待超时，请检查设备网络";
                    }
                    handler.sendMessage(msg);
                    e.printStackTrace();
                    try {
                        if(socket!=null){socket.close();}
                        if(input!=null){input.close();}
                        if(output!=null){output.close();}
                    } catch (IOException e1) {}
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads the template over HTTP into external storage while holding a partial wake lock.
     * The result is null on success or an error text otherwise.
     */
    private class OtdrDownloadTask extends AsyncTask {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public OtdrDownloadTask(Context context) {
            this.context = context;
        }


        protected String downloadFile(String... args) {
            InputStream input = null;
            OutputStream output = null;
            String url=args[0];
            try {
                URL url1 = new URL(url);
                connection = (HttpURLConnection) url1.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                // Any status other than 200 returns a text describing it, and nothing is written
                // to disk.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {    //http请求返回码不是200，返回出错信息
                    Log.d(logTag,"Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                Log.d(logTag,"连接成功");
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.d(logTag,"文件长度："+fileLength);
                input = connection.getInputStream();   //拿到连接流
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "otdrDownload/" + AppSettings.frameId + "m.txt";
                File file=new File(path);
                // The old file for this frameId is removed first, so a failed download leaves no
                // stale copy. The directory is created if needed.
                if (file.exists()) {    //先删除前次此频率测试数据（如果有）
                    file.delete();
                    Log.d(logTag,"删除旧文件");
                }
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "otdrDownload" + File.separator);
                if (!dir.exists()) {
                    dir.mkdirs();    // 创建文件所在的目录
                }
                file.createNewFile();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancelled task stops mid-file and returns null. The partly written file
                    // stays on disk.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0){ // only if total length is known
                        // The percentage is the bytes so far times 100 divided by the full length.
                        // For example, 2048 of 8192 bytes gives 25.
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    }
                    output.write(data, 0, count);
                    output.flush();    // 把缓存的数据保存到目的地
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
            // Null tells onDownloadFinished that the download succeeded.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadFile((String[]) objects);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            showProgress((Integer[]) values);
        }

        protected void showProgress(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog switches from indeterminate to a 0 to 100 bar on the first progress
            // update.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Object o) {
            onDownloadFinished((String) o);
        }

        protected void onDownloadFinished(String result) {
            super.onPostExecute(result);
            // The wake lock taken in onPreExecute is released here on both success and error.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null) {
                Snackbar.make(findViewById(R.id.line_chart), "下载错误：" + result, Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
            } else {
                if(AppSettings.timer!=null){    //先结束上一个定时器，再开启一个新的定时器
                    AppSettings.timer.cancel();
                    AppSettings.timer=null;
                }
                // Marks the template as active and starts a 100-second timer. The timer only
                // records the remaining time, which startCountdown later resumes from.
                AppSettings.rangeIndex = 1;
                AppSettings.templateStartTime=System.currentTimeMillis();
                AppSettings.templateTimeLeft=100000;
                AppSettings.timer=new CountDownTimer(100000,1000){
                    @Override
                    public void onTick(long millisUntilFinished) {
                        AppSettings.templateTimeLeft=millisUntilFinished;
                    }
                    @Override
                    public void onFinish() {
                        AppSettings.templateTimeLeft=0;
                    }
                }.start();
                new android.support.v7.app.AlertDialog.Builder(DrawModOtdrActivity.this)
                        .setMessage("请在100秒时间内使用本模板，否则模板过期\n模板文件下载完成，是否查看")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining expires the template at once: the timer stops,
                                // rangeIndex goes to 0, and the label shows it has expired.
                                if(AppSettings.timer!=null){
                                    AppSettings.timer.cancel();
                                    AppSettings.timer=null;
                                    AppSettings.rangeIndex=0;
                                    timeTextView.setText("模板失效");
                                }
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // rangeIndex stays 1 and templateTimeLeft keeps the remaining time, so
                                // the new screen continues the countdown.
                                if(AppSettings.timer!=null){
                                    AppSettings.timer.cancel();
                                    AppSettings.timer=null;
                                }
                                openDownloadedChart();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Called from every handler case and from the back key. When the activity is already
     * finishing, it does nothing.
     */
    public void cleanupConnections() {
        if (!this.isFinishing()) {
            if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            if (this.connection != null) {
                this.connection.disconnect();
            }
            if(socket!=null) {
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    void startDownload() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        // The dialog is created before execute because onPreExecute shows it synchronously.
        OtdrDownloadTask task=new OtdrDownloadTask(this);
        // The file name "<frameId>m.txt" matches the local name that downloadFile writes and that
        // openDownloadedChart reads.
        String url="http://" + AppSettings.serverAddress + ":8080/otdr/"+ AppSettings.frameId+"m.txt";
        task.execute(new String[]{url});
        // Cancel the download if user press in the progress dialog
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel(true);
            }
        });
    }

    /**
     * Starts a new instance of this same screen on the downloaded file. The current instance is
     * not finished.
     */
    void openDownloadedChart(){            //打开刚下载的模板进入作图页面的调用
        Intent intentMModLoc=new Intent(this,DrawModOtdrActivity.class);
        String url=Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/otdrDownload/"+AppSettings.frameId+"m.txt";
        EventDataFile otdrData;
        otdrData=new EventDataFile(url);
        String loadResult= otdrData.load();  //读入数据
        switch (loadResult){
            case "Success":
                if(otdrData.isValid()){
                    intentMModLoc.putExtra("OTDR",otdrData);  //给新页面传入数据
                    this.startActivity(intentMModLoc);  //开启作图页面
                }else{
                    Snackbar.make(findViewById(R.id.line_chart),"数据有误，请重新下载",Snackbar.LENGTH_LONG)
                            .setAction("确定", null).show();
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.line_chart),"未找到ID号为"+ AppSettings.frameId+"的数据",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.line_chart),"读取数据出错",Snackbar.LENGTH_LONG)
                        .setAction("确定", null).show();
                break;
        }
    }

}
