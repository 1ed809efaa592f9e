/*
 * Lets the user pick wavelength, range, pulse width and test time for a locating link test, then
 * runs the test and fetches its result file. On send, readSettings turns the spinner choices into
 * numbers in AppSettings, and startLinkTest shows a blocking dialog while a background thread
 * sends them over a socket and waits for a ready reply. The thread reports back through the
 * handler on the UI thread. A ready reply starts DownloadTask, which saves the result over HTTP
 * under the same frame-id name that openDownloadedFile later loads and passes to the display
 * activity. The socket, the HTTP connection and the progress dialog are shared fields, so
 * closeConnections can cancel whichever step is running.
 */
package com.caldevik.newovlinkproject;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

public class LocParameterActivity extends AppCompatActivity implements View.OnClickListener, Spinner.OnItemSelectedListener {
    Spinner waveLengthSpinner, rangeSpinner, testTimeSpinner, pulseWidthSpinner;
    String[] waveLengthItems, rangeItems, testTimeItems;
    /**
     * One pulse width list per range position: row i is the choice list shown when the range
     * spinner is at position i.
     */
    String[][] pulseWidthItems = new String[9][];
    final String logTag = "参数设置页面";
    ProgressDialog progressDialog;
    /**
     * Payload of four 4-byte values: wavelength, range, pulse width and test time, filled in that
     * order by runLinkTest.
     */
    byte[] sendBuffer = new byte[16];
    /**
     * Set by DownloadTask while a download runs, so closeConnections can disconnect it from the UI
     * thread.
     */
    HttpURLConnection connection;
    /**
     * Written by the test thread and closed by closeConnections when a reply arrives, an error
     * occurs or the user presses back.
     */
    Socket socket = null;

    /**
     * Created on the UI thread, so each message from the test thread is handled there and may
     * touch views and dialogs. Each case first closes the dialog and socket. Case 1 carries the
     * raw reply bytes; the other cases carry a ready-made error text in msg.obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] receivedData;
            String errorMessage;
            switch (msg.what) {
                case 1:
                    closeConnections();
                    receivedData = (byte[]) msg.obj;
                    // The reply buffer is sized to the length of this exact text, so only a full,
                    // exact match starts the download.
                    if (new String(receivedData).equals("[otdr]server data ready")) {
                        Snackbar.make(findViewById(R.id.preset), "数据接收完成", Snackbar.LENGTH_LONG)
                                .setAction("确定", null)
                                .show();
                        downloadData();
                    } else {
                        Snackbar.make(findViewById(R.id.preset), "返回信息有误", Snackbar.LENGTH_LONG)
                                .setAction("确定", null)
                                .show();
                    }
                    break;
                case 2:
                    closeConnections();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset), errorMessage, Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 3:
                    closeConnections();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset), errorMessage, Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 4:
                    closeConnections();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset), errorMessage, Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
                case 5:
                    closeConnections();
                    errorMessage = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.preset), errorMessage, Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    break;
            }
        }
    };


    /**
     * Loads each choice list from resources and restores the last saved positions from
     * AppSettings.
     */
    void initViews() {
        waveLengthSpinner = (Spinner) findViewById(R.id.sp_waveLength);
        rangeSpinner = (Spinner) findViewById(R.id.sp_range);
        testTimeSpinner = (Spinner) findViewById(R.id.sp_testTime);
        pulseWidthSpinner = (Spinner) findViewById(R.id.sp_pulseWidth);
        waveLengthItems = getResources().getStringArray(R.array.sp_waveLength);
        rangeItems = getResources().getStringArray(R.array.sp_range);
        testTimeItems = getResources().getStringArray(R.array.sp_testTime);
        pulseWidthItems[0] = getResources().getStringArray(R.array.sp_pulseWidth_auto);
        pulseWidthItems[1] = getResources().getStringArray(R.array.sp_pulseWidth_1);
        pulseWidthItems[2] = getResources().getStringArray(R.array.sp_pulseWidth_5);
        pulseWidthItems[3] = getResources().getStringArray(R.array.sp_pulseWidth_15);
        pulseWidthItems[4] = getResources().getStringArray(R.array.sp_pulseWidth_30);
        pulseWidthItems[5] = getResources().getStringArray(R.array.sp_pulseWidth_45);
        pulseWidthItems[6] = getResources().getStringArray(R.array.sp_pulseWidth_55);
        pulseWidthItems[7] = getResources().getStringArray(R.array.sp_pulseWidth_65);
        pulseWidthItems[8] = getResources().getStringArray(R.array.sp_pulseWidth_75);
        setSpinnerItems(waveLengthSpinner, waveLengthItems);
        setSpinnerItems(rangeSpinner, rangeItems);
        // The pulse width list depends on the saved range index. This must match the range
        // selection made below, or locPulseWidthPosition may point into the wrong list.
        setSpinnerItems(pulseWidthSpinner, pulseWidthItems[AppSettings.locRangePosition]);//根据量程来设置脉宽选项
        setSpinnerItems(testTimeSpinner, testTimeItems);

        rangeSpinner.setSelection(AppSettings.locRangePosition);
        pulseWidthSpinner.setSelection(AppSettings.locPulseWidthPosition);
        testTimeSpinner.setSelection(AppSettings.locTestTimePosition);
        waveLengthSpinner.setSelection(AppSettings.locWaveLengthPosition);

    }

    void bindClickListeners() {
        findViewById(R.id.sendParamBtn).setOnClickListener(this);
        findViewById(R.id.otdr_preset_1).setOnClickListener(this);
        findViewById(R.id.otdr_preset_2).setOnClickListener(this);
        findViewById(R.id.otdr_preset_3).setOnClickListener(this);
    }

    /**
     * Uses the project spinner layouts and sets this activity as the listener, so every spinner
     * filled here reports selections to onItemSelected.
     */
    void setSpinnerItems(Spinner spinnerX, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.new_spinner, items);
        adapter.setDropDownViewResource(R.layout.new_spinner_dropdown);
        spinnerX.setAdapter(adapter);
        spinnerX.setOnItemSelectedListener(this);
    }

    //根据距离参数,来设置对应的脉宽级别
    @Override
    public void onItemSelected(Spinner spinner, View view, int position, long id) {

        // Only the range spinner matters: changing it swaps the pulse width list to the matching
        // row of pulseWidthItems and picks a default position.
        switch (spinner.getId()) {
            case R.id.sp_range:
                int index = rangeSpinner.getSelectedItemPosition();

                setSpinnerItems(pulseWidthSpinner, pulseWidthItems[index]);
                // Positions 0 and above 6 default to pulse width position 0, and positions 1 to 6
                // default to position 2. For example, range position 3 loads pulseWidthItems[3]
                // and selects its third entry.
                if (index > 6)
                    pulseWidthSpinner.setSelection(0);
                else if (index == 0)
                    pulseWidthSpinner.setSelection(0);
                else
                    pulseWidthSpinner.setSelection(2);
                break;
        }
    }


    /**
     * Turns the spinner positions into the numbers sent to the device, and saves both numbers and
     * positions in AppSettings.
     */
    void readSettings() {
        int indexWaveLength = waveLengthSpinner.getSelectedItemPosition();
        int indexRange = rangeSpinner.getSelectedItemPosition();
        int indexPW = pulseWidthSpinner.getSelectedItemPosition();
        int indexTestTime = testTimeSpinner.getSelectedItemPosition();

        // The "自动" entry maps to fixed values: wavelength 10, range 200000 and pulse width 500.
        // Other entries must parse as integers, or parseInt throws.
        int waveLength = String.valueOf(waveLengthItems[indexWaveLength]).equals("自动") ? 10 : Integer.parseInt(waveLengthItems[indexWaveLength]);
        // Range entries are multiplied by 1000, so an entry of "10" becomes 10000.
        int range = String.valueOf(rangeItems[indexRange]).equals("自动") ? 200000 : Integer.parseInt(rangeItems[indexRange]) * 1000;
        // The pulse width entry is read from the row chosen by the range index, the same row shown
        // in pulseWidthSpinner.
        int pulseWidth = String.valueOf(pulseWidthItems[indexRange][indexPW]).equals("自动") ? 500 : Integer.parseInt(pulseWidthItems[indexRange][indexPW]);
        // Test time has no "自动" case; an entry of "30" becomes 30000.
        int testTime = Integer.parseInt(testTimeItems[indexTestTime]) * 1000;

        // 保存到配置中
        AppSettings.locWaveLength = waveLength;
        AppSettings.locRange = range;
        AppSettings.locPulseWidth = pulseWidth;
        // The spinner positions are saved so initViews can restore the same selections next time.
        // The range position also picks the pulse width list.
        AppSettings.locWaveLengthPosition = indexWaveLength;
        AppSettings.locRangePosition = indexRange;
        AppSettings.locPulseWidthPosition = indexPW;
        AppSettings.locTestTimePosition = indexTestTime;
        AppSettings.locTestTime = testTime;
    }

    /**
     * The dialog cannot be dismissed by touch; only the back key, through keyListener, ends the
     * wait early by closing the socket.
     */
    void startLinkTest() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在进行第一次定位链路测试");
        progressDialog.setMessage("链路测试需要较长时间，请耐心等待...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();

        // 开始通信
        runLinkTest();
    }

    /**
     * Runs on a new thread because socket connect, write, sleep and read all block. Results only
     * reach the UI through handler messages.
     */
    void runLinkTest() {
        new Thread(new Runnable() {
            public void run() {
                BufferedInputStream bis = null;
                Message message = new Message();
                BufferedOutputStream bos = null;
                try {
                    // The port comes from the last digit of frameId: frameId 13 gives 13 % 10 = 3,
                    // 3 * 2 = 6, so port 62037.
                    socket = new Socket(AppSettings.serverAddress, 62031 + AppSettings.frameId % 10 * 2);
                    // The read timeout is the chosen test time plus 20 s of margin. A "30" test
                    // time gives locTestTime 30000, so the timeout is 50000 ms. readSettings must
                    // run before this so locTestTime is current.
                    socket.setSoTimeout(AppSettings.locTestTime + 20000);
                    bos = new BufferedOutputStream(socket.getOutputStream());
                    bis = new BufferedInputStream(socket.getInputStream());
                    // The frame id is written and flushed by itself before the parameter frame.
                    bos.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
                    bos.flush();
                    // 构建控制数据包
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locWaveLength), 0, sendBuffer, 0, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locRange), 0, sendBuffer, 4, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locPulseWidth), 0, sendBuffer, 8, 4);
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.locTestTime), 0, sendBuffer, 12, 4);
                    bos.write(AppSettings.buildFrame((byte) 0x07, sendBuffer));
                    bos.flush();
                    Log.d(logTag, "发送完成，等待接收返回消息");
                    // Sized to the ready text so the handler can compare the whole reply with it.
                    byte[] buffer = new byte["[otdr]server data ready".length()];

                    // 等待3秒
                    Thread.sleep(3000);
                    Log.d(logTag, "未读字节：" + bis.available());
                    int nextByte;
                    // Reads and drops one byte at a time while bytes are already waiting; once
                    // none are waiting, the next reply is read into buffer as the real answer.
                    while (true) {
                        if (bis.available() == 0) {
                            // A result of -1 is reported as "device not found" with code 2, and
                            // the thread ends without reading more.
                            if (AppSettings.readReply(bis, buffer) == -1) {
                                message.what = 2;
                                message.obj = "未检测到设备，请检查设备网络";
                                handler.sendMessage(message);
                                return;
                            }
                            Log.d(logTag, "收到返回消息：" + new String(buffer));
                            message.obj = buffer;
                            message.what = 1;
                            // Code 1 hands the raw reply to the handler, which checks it and may
                            // start the download.
                            handler.sendMessage(message);
                            bis.close();
                            bos.close();
                            socket.close();
                            return;
                        }
                        // 读掉遗留数据
                        nextByte = bis.read();
                        // A closed stream while draining is reported with code 3 and leaves the
                        // loop, so the thread ends without a reply.
                        if (nextByte == -1) {
                            message.what = 3;
                            message.obj = "上次通讯有遗留数据，请重新测试";
                            handler.sendMessage(message);
                            break;
                        }
                    }
                } catch (IOException e) {
                    message.what = 4;
                    // A ConnectException means the phone could not reach the server; any other
                    // IOException, including the read timeout, is shown as a device wait timeout.
                    // All are sent with code 4.
                    if (e instanceof ConnectException)
                        message.obj = "连接错误，请检查手机网络";
                    else
                        message.obj = "等待超时，请检查设备网络";
                    handler.sendMessage(message);
                    e.printStackTrace();
                    // Each close is checked for null because the failure may come before the
                    // socket or a stream exists.
                    try {
                        if (socket != null)
                            socket.close();
                        if (bis != null)
                            bis.close();
                        if (bos != null)
                            bos.close();
                    } catch (IOException ex) {
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The downloaded name, frameId plus "l.txt", must match the path openDownloadedFile reads.
     */
    void downloadData() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        final DownloadTask downloadTask = new DownloadTask(this);
        // The task's onPreExecute shows progressDialog, so the dialog must be built before execute
        // is called.
        downloadTask.execute("http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + "l.txt");
        // Cancelling the dialog also cancels the task, and downloadFile checks isCancelled between
        // chunks.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Settings are always saved first. With pendingCount at 0 the screen just closes;
            // otherwise statusCode is reset and a new test starts.
            case R.id.sendParamBtn:
                readSettings();
                if (AppSettings.pendingCount == 0)
                    finish();
                else {
                    AppSettings.statusCode = 0;
                    startLinkTest();
                }
                break;
            // Each preset sets a range and loads that range's pulse width list directly, so the
            // chosen pulse position indexes the right list.
            case R.id.otdr_preset_1:
                rangeSpinner.setSelection(3);
                setSpinnerItems(pulseWidthSpinner, pulseWidthItems[3]);
                pulseWidthSpinner.setSelection(3);
                break;
            case R.id.otdr_preset_2:
                rangeSpinner.setSelection(4);
                setSpinnerItems(pulseWidthSpinner, pulseWidthItems[4]);
                pulseWidthSpinner.setSelection(2);
                break;
            case R.id.otdr_preset_3:
                rangeSpinner.setSelection(5);
                setSpinnerItems(pulseWidthSpinner, pulseWidthItems[5]);
                pulseWidthSpinner.setSelection(2);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loc_parameter);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();
        bindClickListeners();
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it dismisses the dialog, disconnects
     * the HTTP connection and closes the socket, each only if present.
     */
    public void closeConnections() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (connection != null)
                connection.disconnect();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Loads the downloaded file and starts DrawLocOtdrActivity with it. pendingCount ends at 0
     * only after a valid load, and at 1 after each error case shown; an unlisted reason text
     * leaves it unchanged.
     */
    void openDownloadedFile() {
        Intent intent = new Intent(this, DrawLocOtdrActivity.class);
        String fileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/" + AppSettings.frameId + "l.txt";
        LocDataFile fin = new LocDataFile(fileLoc);
        String reason = fin.load();
        // The load result is a text reason, so each case here must match the exact strings load
        // returns.
        switch (reason) {
            case "Success":
                // A load can succeed and still hold bad data; isValid decides whether it is shown.
                if (fin.isValid()) {
                    intent.putExtra("OTDR", fin);
                    AppSettings.pendingCount = 0;
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.preset), "数据有误，请重新下载", Snackbar.LENGTH_LONG)
                            .setAction("确定", null)
                            .show();
                    AppSettings.pendingCount = 1;
                }
                break;
            case "File Not Found":
                Snackbar.make(findViewById(R.id.preset), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG)
                        .setAction("确定", null)
                        .show();
                AppSettings.pendingCount = 1;
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.preset), "读取数据出错", Snackbar.LENGTH_LONG)
                        .setAction("确定", null)
                        .show();
                AppSettings.pendingCount = 1;
                break;
        }
        if (AppSettings.pendingCount == 1) {
        }
    }

    // 按下返回键时关闭对话框和连接
    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        // Returns false, so the back key is not consumed and the dialog still gets it after the
        // connections are closed.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                closeConnections();
            }
            return false;
        }
    };

    /**
     * Downloads the result file to external storage with a progress dialog, holding a partial wake
     * lock from onPreExecute to onPostExecute so the CPU keeps running.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null on success or cancellation, and an error text otherwise; onPostExecute uses
         * null to tell success.
         */
        protected String downloadFile(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d(logTag, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                } else {
                    Log.d(logTag, "连接成功");
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                Log.d(logTag, "文件长度：" + fileLength);
                // download the file
                input = connection.getInputStream();
                // The old file is deleted and the folder made before the new file is created, so a
                // failed download leaves no stale copy under this name.
                String destFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload/" + AppSettings.frameId + "l.txt";
                File destFile = new File(destFileName);
                if (destFile.exists()) {
                    destFile.delete();
                    Log.d(logTag, "删除旧文件");
                }
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload" + File.separator;
                File folder = new File(dir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                destFile.createNewFile();
                output = new FileOutputStream(destFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks until end of stream, writing each chunk straight to
                // the file.
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        // A cancelled download returns null, the same value as success; the file
                        // may be only partly written.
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
                return e.toString();
            } finally {
                // Closing happens on every path, including early returns, and connection is
                // disconnected last.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (IOException io_e) {
                    io_e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            return downloadFile(sUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may still turn off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Switches to a 0 to 100 bar, matching the percentages from downloadFile.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Released on every result, balancing the acquire in onPreExecute.
            wakeLock.release();
            progressDialog.dismiss();
            if (result != null)
                Snackbar.make(findViewById(R.id.preset), "下载错误：" + result, Snackbar.LENGTH_LONG)
                        .setAction("确定", null)
                        .show();
            else {
                // Before the file is viewed, gainLevel is set to 1 and rangeIndex to 0, and the
                // file opens only if the user confirms.
                AppSettings.gainLevel = 1;
                AppSettings.rangeIndex = 0;
                new AlertDialog.Builder(LocParameterActivity.this).setMessage("文件下载完成，是否查看").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDownloadedFile();
                    }
                }).show();
            }
        }
    }
}
