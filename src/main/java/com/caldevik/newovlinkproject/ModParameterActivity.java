/*
 * Lets the user pick template parameters (wavelength, range, pulse width, test time) from
 * spinners, stores them in AppSettings, and then runs a two-stage exchange with the device. First,
 * a worker thread sends the frame id and a type-5 parameter frame over a raw socket and waits for
 * a fixed ready reply. Then the UI-thread handler, on a match, starts an HTTP download of the
 * result file, which the user can open in DrawModOtdrActivity. Both stages keep their open socket
 * or connection in fields, so releaseConnections can close them from the UI thread. The
 * progressDialog field is replaced at each stage, so only the most recent dialog can be dismissed.
 */
package com.caldevik.newovlinkproject;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.caldevik.lfdproject.R;
import com.rey.material.widget.Spinner;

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

/**
 * Acts as its own click and spinner listener; onClick drives the whole exchange, while
 * onItemSelected reacts to no spinner.
 */
public class ModParameterActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, Spinner.OnItemSelectedListener {

    final String pageTitle = "模板参数设置页面";
    /**
     * Holds five 4-byte parameter fields at offsets 0, 4, 8, 12 and 16, filled by
     * intToLittleEndianBytes; the same buffer is reused on every send.
     */
    byte[] sendBuffer = new byte[20];
    Spinner waveLengthSpinner, rangeSpinner, pulseWidthSpinner, testTimeSpinner;
    String[] waveLengthOptions, rangeOptions, testTimeOptions, pulseWidthOptions;
    /**
     * Written by DownloadTask's background thread and read by releaseConnections on the UI thread,
     * so a back press can disconnect a running download.
     */
    HttpURLConnection connection;
    /**
     * Written by the socket worker thread and closed from the UI thread by releaseConnections.
     */
    Socket socket = null;
    /**
     * Created while the activity is constructed on the UI thread, so every message the socket
     * worker posts runs here. Every numbered case first calls releaseConnections to dismiss the
     * dialog and close the socket. Message 1 carries the raw reply bytes; 2 to 5 carry ready-made
     * text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message;
            switch (msg.what) {
                case 1:
                    releaseConnections();
                    // Decodes with the platform default charset before the exact comparison below.
                    message = new String((byte[]) msg.obj);
                    // The reply must match this text exactly, byte for byte; a reply cut short or any
                    // extra byte falls into the error branch.
                    if (message.equals("[otdr]server data ready")) {
                        Snackbar.make(findViewById(R.id.preset1), "数据接收完成", 0).setAction("确定", null).show();
                        // The download stage starts only after the exact ready reply.
                        startDownload();
                    } else {
                        Snackbar.make(findViewById(R.id.preset1), "返回信息有误", 0).setAction("确定", null).show();
                    }
                    break;
                case 2:
                    releaseConnections();
                    message = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset1), message, 0).setAction("确定", null).show();
                    break;
                case 3:
                    releaseConnections();
                    message = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset1), message, 0).setAction("确定", null).show();
                    break;
                case 4:
                    releaseConnections();
                    message = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset1), message, 0).setAction("确定", null).show();
                    break;
                case 5:
                    releaseConnections();
                    message = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset1), message, 0).setAction("确定", null).show();
                    break;
                default:
                    break;
            }
        }
    };
    ProgressDialog progressDialog;
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        // The dialog is not cancelable, so back does not dismiss it on its own. Closing the socket
        // here makes the worker's pending socket call throw an IOException, which posts message 4.
        // Returning false leaves the key to normal handling.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // 以下这个if表示按下返回键时会执行的数据，否则按下其他键时无动作
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                releaseConnections();
            }
            return false;
        }
    };

    @Override
    public void onItemSelected(Spinner spinner, View view, int index, long l) {
        switch (spinner.getId()) {

            default:
                break;
        }
    }

    /**
     * Every spinner reports its selections to this activity through onItemSelected.
     */
    void setupSpinner(Spinner spinner, String[] options) {
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.new_spinner, options);
        adapter.setDropDownViewResource(R.layout.new_spinner_dropdown);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    void initViews() {
        waveLengthSpinner = (Spinner) this.findViewById(R.id.sp_waveLength);
        rangeSpinner = (Spinner) this.findViewById(R.id.sp_range);
        testTimeSpinner = (Spinner) this.findViewById(R.id.sp_testTime);
        pulseWidthSpinner = (Spinner) this.findViewById(R.id.sp_pulseWidth);

        waveLengthOptions = this.getResources().getStringArray(R.array.sp_waveLengthmod);
        rangeOptions = this.getResources().getStringArray(R.array.sp_rangemod);

        testTimeOptions = this.getResources().getStringArray(R.array.sp_testTime);
        pulseWidthOptions = this.getResources().getStringArray(R.array.sp_pulseWidth_mod);

        setupSpinner(waveLengthSpinner, waveLengthOptions);
        setupSpinner(rangeSpinner, rangeOptions);
        setupSpinner(pulseWidthSpinner, pulseWidthOptions);
        setupSpinner(testTimeSpinner, testTimeOptions);

        // The range is restored from the stored position but cannot be changed on this page.
        rangeSpinner.setSelection(AppSettings.modRangePosition);
        rangeSpinner.setEnabled(false);//禁止修改range
        // Finds the option index that matches the stored pulse width. It assumes the array has at
        // least 12 entries and that every entry parses as an int; otherwise it throws. If nothing
        // matches, modPulseWidthPosition keeps its old value.
        for (int i = 0; i < 12; i++) {
            if (Integer.parseInt(pulseWidthOptions[i]) == AppSettings.pulseWidth) {
                AppSettings.modPulseWidthPosition = i;
                break;
            }
        }

        // The pulse width comes from the index matched above; the other spinners reuse their
        // stored positions.
        pulseWidthSpinner.setSelection(AppSettings.modPulseWidthPosition);
        testTimeSpinner.setSelection(AppSettings.modTestTimePosition);
        waveLengthSpinner.setSelection(AppSettings.modWaveLengthPosition);
    }

    void bindClickListeners() {
        this.findViewById(R.id.sendParamBtn).setOnClickListener(this);
        this.findViewById(R.id.otdr_preset_1).setOnClickListener(this);
        this.findViewById(R.id.otdr_preset_2).setOnClickListener(this);
        this.findViewById(R.id.otdr_preset_3).setOnClickListener(this);
    }

    /**
     * Converts the chosen option strings to ints and stores both values and positions in
     * AppSettings, where the worker thread and the next visit read them. For example, range "5"
     * becomes 5000 m and test time "30" becomes 30000 ms. Any option that is not a plain integer
     * throws NumberFormatException.
     */
    void saveSelectedParams() {
        int waveLengthPosition = waveLengthSpinner.getSelectedItemPosition();
        int rangePosition = rangeSpinner.getSelectedItemPosition();
        int pulseWidthPosition = pulseWidthSpinner.getSelectedItemPosition();
        int testTimePosition = testTimeSpinner.getSelectedItemPosition();

        int waveLength = Integer.parseInt(waveLengthOptions[waveLengthPosition]);
        int range = Integer.parseInt(rangeOptions[rangePosition]) * 1000;//单位转为m
        int pulseWidth = Integer.parseInt(pulseWidthOptions[pulseWidthPosition]);
        int testTime = Integer.parseInt(testTimeOptions[testTimePosition]) * 1000;//单位转为ms

        AppSettings.modRange = range;
        AppSettings.pulseWidth = pulseWidth;
        AppSettings.modWaveLength = waveLength;
        AppSettings.modTestTime = testTime;
        AppSettings.modWaveLengthPosition = waveLengthPosition;
        AppSettings.modRangePosition = rangePosition;
        AppSettings.modPulseWidthPosition = pulseWidthPosition;
        AppSettings.modTestTimePosition = testTimePosition;
    }

    /**
     * Shows a non-cancelable spinner dialog before the worker starts, so releaseConnections in the
     * handler has a dialog to dismiss when the result arrives.
     */
    void startSendingParams() {
        progressDialog = new ProgressDialog(ModParameterActivity.this);
        progressDialog.setTitle("正在进行第一次定位模板获取");
        progressDialog.setMessage("模板获取需要较长时间，请耐心等待...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);//监听按键
        progressDialog.show();

        sendParamsToDevice();
    }

    void sendParamsToDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String SERVER_ADDR = AppSettings.serverAddress;
                // The port depends on the last decimal digit of frameId: frameId 13 gives 62031 +
                // 3 * 2 = 62037. Non-negative ids give odd ports from 62031 to 62049; a negative
                // id gives a lower port, because % keeps the sign.
                int SERVER_PARAM = 62031 + AppSettings.frameId % 10 * 2;
                BufferedOutputStream bos = null;
                BufferedInputStream bis = null;
                int b;
                Message msg = new Message();

                try {
                    //发送参数，请求类型：5
                    socket = new Socket(SERVER_ADDR, SERVER_PARAM);
                    // The read timeout is the test duration plus 20 s, for example 30000 + 20000 =
                    // 50000 ms. A later reply throws SocketTimeoutException, which is reported
                    // with the timeout text in message 4.
                    socket.setSoTimeout(AppSettings.modTestTime + 20000);
                    bos = new BufferedOutputStream(socket.getOutputStream());
                    bis = new BufferedInputStream(socket.getInputStream());

                    // The frame id is sent and flushed on its own before the parameter frame.
                    bos.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
                    bos.flush();

                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modWaveLength), 0, sendBuffer, 0, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modRange), 0, sendBuffer, 4, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.pulseWidth), 0, sendBuffer, 8, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.modTestTime), 0, sendBuffer, 12, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.statusCode), 0, sendBuffer, 16, 4);
                    // Wraps the 20-byte payload in a frame with request type 5.
                    bos.write(AppSettings.buildFrame((byte) 5, sendBuffer));
                    bos.flush();
                    Log.d(pageTitle, "发送完成，等待接收返回消息");

                    String tmpString = "[otdr]server data ready";
                    // Sized to the expected text, so the buffer holds exactly one reply of that
                    // length.
                    byte[] responseArray = new byte[tmpString.length()];

                    // After a 3 s pause, the loop below reads and discards any bytes already
                    // waiting. If the end of the stream is hit instead, message 3 asks the user to
                    // test again.
                    Thread.sleep(3000);
                    Log.d(pageTitle, "未读字节：" + bis.available());

                    while (bis.available() != 0) {
                        b = bis.read();
                        if (b == -1) {
                            msg.what = 3;
                            msg.obj = "上次通讯有遗留数据，请重新测试";
                            handler.sendMessage(msg);
                            return;
                        }
                    }

                    // Reads until the buffer is full, as the reply may arrive in several segments;
                    // a reply the stream ends short of leaves the rest zero and fails the match.
                    b = AppSettings.readReply(bis, responseArray);
                    // End of stream before any reply means no device answered, so message 2 is
                    // posted.
                    if (b == -1) {
                        msg.what = 2;
                        msg.obj = "未检测到设备，请检查设备网络";
                        handler.sendMessage(msg);//发送消息
                    } else {
                        String message = new String(responseArray);
                        Log.d(pageTitle, "收到返回消息：" + message);
                        // The raw bytes go to the handler, which decodes them and compares them
                        // with the ready text.
                        msg.obj = responseArray;
                        msg.what = 1;
                        handler.sendMessage(msg);//发送消息

                        bis.close();
                        bos.close();
                        socket.close();
                    }
                } catch (IOException e) {
                    // A ConnectException gets the phone-network text. Any other IOException,
                    // including a timeout or a socket closed by releaseConnections, gets the
                    // timeout text.
                    msg.what = 4;
                    if (e instanceof ConnectException) {
                        msg.obj = "连接错误，请检查手机网络";
                    } else {
                        msg.obj = "等待超时，请检查设备网络";
                    }
                    handler.sendMessage(msg);//发送消息
                    e.printStackTrace();

                    // Closes whatever was opened and ignores failures, since the error is already
                    // reported.
                    try {
                        if (socket != null)
                            socket.close();
                        if (bis != null)
                            bis.close();
                        if (bos != null)
                            bos.close();
                    } catch (IOException e1) {
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a horizontal progress dialog, which DownloadTask.onPreExecute shows. The URL comes
     * from frameId: frameId 13 requests /otdr/13m.txt on port 8080, the same name the task saves
     * under.
     */
    void startDownload() {
        progressDialog = new ProgressDialog(ModParameterActivity.this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);//监听按键

        final DownloadTask downloadTask = new DownloadTask(ModParameterActivity.this);
        downloadTask.execute("http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + "m" + ".txt");

        // Cancelling the dialog cancels the task; doInBackground checks isCancelled after each
        // chunk.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    public void onClick(View view) {
        // The preset buttons only move the pulse-width spinner to index 2, 5 or 8; the value is
        // stored when send is pressed.
        switch (view.getId()) {
            case R.id.otdr_preset_1:
                pulseWidthSpinner.setSelection(2);
                break;
            case R.id.otdr_preset_2:
                pulseWidthSpinner.setSelection(5);
                break;
            case R.id.otdr_preset_3:
                pulseWidthSpinner.setSelection(8);
                break;

            case R.id.sendParamBtn:
                // Selections are stored first, so the finish path keeps them too.
                saveSelectedParams();
                // retryCount is 0 only after a valid file was opened, so pressing send then just
                // closes the page. Otherwise the link test must have set gainLevel to 1.
                if (AppSettings.retryCount == 0) {
                    finish();
                } else {
                    if (AppSettings.gainLevel != 1) {
                        Snackbar.make(findViewById(R.id.preset1), "请先进行链路测试", 0).setAction("确定", null).show();
                    } else {
                        // Resets both counters before a new exchange starts.
                        AppSettings.rangeIndex = 0;
                        AppSettings.sampleStep = 0;
                        startSendingParams();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mod_parameter);

        Window window = this.getWindow();//获取界面
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮

        // initViews must run before clicks are bound, because onClick uses the spinners it
        // assigns.
        initViews();
        bindClickListeners();
    }

    //释放连接
    public void releaseConnections() {
        // Does nothing once the activity is finishing. Otherwise it dismisses the current dialog
        // and closes whatever socket or HTTP connection the fields hold, ignoring close failures.
        // It can run more than once per exchange, for example from the key listener and then from
        // the handler.
        if (!this.isFinishing()) {//activity未被销毁
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Reads the file at the same path DownloadTask writes to and branches on the status text
     * returned by load. Only a successful load whose data passes isValid sets retryCount to 0 and
     * opens the drawing page; the listed failures set it to 1.
     */
    void openDownloadedFile() {
        Intent intent = new Intent(ModParameterActivity.this, DrawModOtdrActivity.class);
        String filePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/otdrDownload/" + AppSettings.frameId + "m" + ".txt";
        EventDataFile otdr = new EventDataFile(filePath);
        String readFileState = otdr.load();
        switch (readFileState) {
            case "File Not Found":
                Snackbar.make(findViewById(R.id.preset1), "未找到ID号为" + AppSettings.frameId + "的数据", 0).setAction("确定", null).show();
                AppSettings.retryCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.preset1), "读取数据出错", 0).setAction("确定", null).show();
                AppSettings.retryCount = 1;
                break;
            case "Success":
                if (otdr.isValid()) {
                    // The loaded object is passed to DrawModOtdrActivity as the "OTDR" extra.
                    intent.putExtra("OTDR", otdr);
                    AppSettings.retryCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.preset1), "数据有误，请重新下载", 0).setAction("确定", null).show();
                    AppSettings.retryCount = 1;
                }
                break;
            // Any other status leaves retryCount unchanged.
            default:
                break;
        }

        if (AppSettings.retryCount == 1) {
        }

    }

    /**
     * Downloads one URL to external storage on a background thread. doInBackground returns null on
     * success or cancellation and an error text otherwise; onPostExecute turns that into either an
     * offer to open the file or an error snackbar.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Used only to reach PowerManager for the wake lock.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                // Stored in the activity field, so releaseConnections can disconnect it.
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(pageTitle, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                Log.d(pageTitle, "连接成功");

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.d(pageTitle, "文件长度：" + fileLength);

                // download the file
                input = connection.getInputStream();
                String filePath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload" + "/" + AppSettings.frameId + "m" + ".txt";
                File file = new File(filePath);
                // Removes any earlier file for this frameId, then creates the directory if it is
                // missing, because createNewFile throws when the parent does not exist.
                if (file.exists()) {
                    file.delete();
                    Log.d(pageTitle, "删除旧文件");
                }
                File file2 = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload" + File.separator);
                if (!file2.exists()) {
                    file2.mkdirs();
                }
                file.createNewFile();
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                    output.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception text becomes the result shown in the download error snackbar.
                return e.toString();
            } finally {
                // Runs on every return path, including the non-200 and cancel returns.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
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
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            // Shows the dialog that startDownload assigned to progressDialog.
            progressDialog.show();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The wake lock taken in onPreExecute is released here.
            mWakeLock.release();
            progressDialog.dismiss();
            if (result != null) {
                Snackbar.make(findViewById(R.id.preset1), "下载错误：" + result, 0).setAction("确定", null).show();
            } else {
                // On success, marks the next stage and starts a 100000 ms countdown from now in
                // AppSettings before asking whether to open the file.
                AppSettings.rangeIndex = 1;
                AppSettings.templateTimeLeft = 100000L;
                AppSettings.templateStartTime = System.currentTimeMillis();

                new android.support.v7.app.AlertDialog.Builder(ModParameterActivity.this)
                        .setMessage("文件下载完成，是否查看")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Loads the saved file and opens it if valid.
                                openDownloadedFile();
                            }
                        }).show();
            }
        }
    }

}
