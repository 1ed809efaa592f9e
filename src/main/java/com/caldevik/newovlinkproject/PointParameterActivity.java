/*
 * Runs one test round against a device server and then fetches its result file. A button click
 * first checks the template state held in AppSettings. A background thread then opens a TCP
 * socket, sends the frame id and a parameter frame, and waits for a fixed reply text. Outcomes
 * return to the UI thread as Message codes on a handler, which closes dialogs and shows a
 * Snackbar. On the expected reply, an AsyncTask downloads the result over HTTP into external
 * storage behind a progress bar, and the user may then open it in DrawPointOtdrActivity. The
 * socket, the HTTP connection and the current dialog are shared fields, so dismissDialogs can
 * close whichever is open.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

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

public class PointParameterActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled by the worker thread in sendParamsToDevice before each send, then wrapped by
     * AppSettings.buildFrame.
     */
    byte[] paramBytes = new byte[20];

    final String tag = "参数设置页面";

    /**
     * Assigned on the worker thread when it connects and closed by dismissDialogs on the main
     * thread. Closing it makes the worker's blocked read throw, which ends the test.
     */
    Socket socket = null;

    /**
     * Holds whichever dialog is current: first the test spinner, then the download bar. Each show
     * method replaces it, so dismissDialogs only reaches the latest one.
     */
    ProgressDialog progressDialog;

    /**
     * Assigned inside DownloadTask so that dismissDialogs can disconnect a transfer in progress.
     */
    HttpURLConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_parameter);
        // Keeps the display awake while this screen is shown, so it does not sleep during the long
        // wait for the device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initSendButton();
    }

    void initSendButton() {
        View sendParamBtn = findViewById(R.id.sendParamBtn);
        sendParamBtn.setOnClickListener(this);
    }

    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views. Code 1 carries the raw reply bytes. Codes 2 to 5 carry a text that is shown as
     * it is.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    dismissDialogs();
                    // The bytes are decoded with the platform default charset before they are
                    // compared with the literal the worker waits for.
                    String returnString = new String((byte[]) msg.obj);
                    if (returnString.equals("[otdr]server data ready"))
                        Snackbar.make(findViewById(R.id.sendParamBtn), "数据接收完成", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    else {
                        Snackbar.make(findViewById(R.id.sendParamBtn), "返回信息有误", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                        // A mismatch leaves here, so the download starts only after the exact
                        // reply.
                        break;
                    }
                    // Starts the HTTP download. It is reached only after the success notice has
                    // been shown.
                    showDownloadDialog();

                    break;
                // Cases 2 to 5 differ only in their code, and each shows msg.obj's text. The
                // worker sends 2 when readReply returns -1, 3 when leftover data is found, and 4
                // on an I/O error.
                case 2:
                    dismissDialogs();
                    String msg1 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.sendParamBtn), msg1, Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    break;
                case 3:
                    dismissDialogs();
                    String msg2 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.sendParamBtn), msg2, Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    break;
                case 4:
                    dismissDialogs();
                    String msg3 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.sendParamBtn), msg3, Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    break;
                case 5:
                    dismissDialogs();
                    String msg4 = msg.obj.toString();
                    Snackbar.make(findViewById(R.id.sendParamBtn), msg4, Snackbar.LENGTH_LONG).setAction("确定", null).show();
                    break;
            }
        }

    };

    /**
     * The spinner cannot be cancelled by touch. The back key still reaches keyListener, which
     * tears down the dialog and the socket.
     */
    void showTestDialog() {
        progressDialog = new ProgressDialog(PointParameterActivity.this);
        progressDialog.setTitle("正在进行第一次定位测试");
        progressDialog.setMessage("故障定位需要较长时间，请耐心等待...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);
        progressDialog.show();
        sendParamsToDevice();
    }

    void sendParamsToDevice() {

        // A plain thread that is not tied to the activity lifecycle. It reports only through
        // handler, reusing the single msg built below.
        new Thread(new Runnable() {

            @Override
            public void run() {

                BufferedOutputStream os = null;
                BufferedInputStream is = null;

                Message msg = new Message();

                try {
                    // The port comes from the last decimal digit of frameId: 62031 + (frameId %
                    // 10) * 2. For example, frameId 37 gives 62031 + 7 * 2 = 62045. A negative id
                    // gives a negative remainder: -3 gives 62025.
                    socket = new Socket(AppSettings.serverAddress, 62031 + AppSettings.frameId % 10 * 2);
                    // Each blocking read waits up to 90 s. After that a SocketTimeoutException,
                    // which is an IOException, reaches the catch and reports the timeout text.
                    socket.setSoTimeout(90000);
                    os = new BufferedOutputStream(socket.getOutputStream());
                    is = new BufferedInputStream(socket.getInputStream());

                    // The frame id is written and flushed on its own, ahead of the parameter
                    // frame.
                    os.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
                    os.flush();

                    // paramBytes layout: bytes 0-3 sampleStep, 4-11 latitude, 12-19
                    // longitude, filling all 20 bytes. Changing a field width means resizing
                    // the array and shifting the later offsets.
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.sampleStep), 0, paramBytes, 0, 4);
                    System.arraycopy(AppSettings.doubleToBytes(AppSettings.latitude), 0, paramBytes, 4, 8);
                    System.arraycopy(AppSettings.doubleToBytes(AppSettings.longitude), 0, paramBytes, 12, 8);

                    // Type byte 6 and the 20-byte payload go into one frame.
                    os.write(AppSettings.buildFrame((byte) 6, paramBytes));
                    os.flush();
                    Log.d(tag, "发送完成，等待接收返回消息");

                    // Used here only for its length. The handler compares the real reply against
                    // the same literal.
                    String returnString = "[otdr]server data ready";

                    // The reply buffer is sized to the expected reply text, so exactly that many
                    // characters are read.
                    byte[] byteBuffer = new byte[returnString.length()];

                    // Waits 3 s so that bytes from an earlier exchange have arrived before the
                    // drain loop below checks for them.
                    Thread.sleep(3000);
                    Log.d(tag, "未读字节：" + is.available());
                    // Discards whatever is already waiting and stops once available() reports 0.
                    // If read() reports end of stream instead, the test stops with code 3.
                    while (is.available() != 0) {

                        if (is.read() != -1)
                            continue;
                        else {
                            msg.what = 3;
                            msg.obj = "上次通讯有遗留数据，请重新测试";
                            handler.sendMessage(msg);
                            return;
                        }
                    }

                    // Reads until the buffer is full or the stream ends; a reply cut short leaves
                    // the unfilled tail zero and then fails the string comparison in the handler.
                    if (AppSettings.readReply(is, byteBuffer) != -1) {
                        Log.d(tag, "收到返回消息：" + new String(byteBuffer));
                        // The handler decodes these bytes and compares them with the expected
                        // text.
                        msg.obj = byteBuffer;
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        // Code 2 is sent when readReply returns -1, meaning no reply was read.
                        msg.what = 2;
                        msg.obj = "未检测到设备，请检查设备网络";

                        handler.sendMessage(msg);
                        return;
                    }
                    is.close();
                    os.close();
                    socket.close();

                } catch (IOException e) {

                    // Every IOException ends here with code 4, including a socket closed by
                    // dismissDialogs and the 90 s read timeout. Only a ConnectException gets the
                    // phone-network text; any other gets the timeout text.
                    msg.what = 4;
                    if (e instanceof ConnectException)
                        msg.obj = "连接错误，请检查手机网络";
                    else
                        msg.obj = "等待超时，请检查设备网络";

                    handler.sendMessage(msg);
                    e.printStackTrace();

                    // Closes whatever was opened before the failure, ignoring errors while
                    // closing.
                    try {
                        if (socket != null)
                            socket.close();
                        if (is != null)
                            is.close();
                        if (os != null)
                            os.close();
                    } catch (IOException e1) {
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the 3 s sleep ends the thread without sending any
                    // message.
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Builds the progress bar but does not show it; DownloadTask.onPreExecute shows it once the
     * task starts. The file requested on port 8080 is frameId followed by p.txt, e.g. 37p.txt.
     */
    void showDownloadDialog() {
        progressDialog = new ProgressDialog(PointParameterActivity.this);
        progressDialog.setTitle("测试完成，正在接受数据");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(keyListener);

        final DownloadTask task = new DownloadTask(PointParameterActivity.this);
        task.execute(new String[]{"http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + "p.txt"});

        // Runs only when the dialog is cancelled, not when it is dismissed. dismissDialogs
        // dismisses it and disconnects the connection instead.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel the async task
                task.cancel(true);
            }
        });

    }

    /**
     * dismiss all the dialogs and disconnect all the connections.
     */
    public void dismissDialogs() {

        // Skips all closing once the activity is finishing.
        if (isFinishing())
            return;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Disconnecting from the main thread stops the download's transfer.
        if (connection != null)
            connection.disconnect();
        // Closing the socket makes the worker's pending read fail, so it reports code 4.
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
            }
    }

    private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // dismiss the dialog and close the connections when the back key is pressed in the dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                dismissDialogs();

            // Returning false leaves the event unconsumed. The dialog itself ignores back because
            // it is not cancelable, so dismissDialogs is what closes it.
            return false;
        }
    };

    /**
     * Uses the raw AsyncTask, so params, progress and result are Objects cast back to String[],
     * Integer[] and String in the overrides. doInBackground runs on a worker thread; the other
     * callbacks run on the main thread.
     */
    private class DownloadTask extends AsyncTask {
        private Context context;
        private PowerManager.WakeLock wakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadFile((String[]) params);
        }

        /**
         * Returns null when the file was fully written or the task was cancelled in the loop.
         * Otherwise it returns a text describing the failure, and showResult treats any non-null
         * value as an error.
         */
        protected String downloadFile(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;

            String errorMsg;

            try {
                URL url = new URL(sUrl[0]);

                // Stored in the activity field so that the back key can disconnect it from the
                // main thread.
                connection = (HttpURLConnection) url.openConnection();
                // timeout for connection
                connection.setConnectTimeout(10000);
                // timeout for reading data from the connection
                connection.setReadTimeout(10000);

                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    Log.d(tag, "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                    errorMsg = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    return errorMsg;
                }

                Log.d(tag, "连接成功");

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                Log.d(tag, "文件长度：" + fileLength);
                // download the file

                input = connection.getInputStream();
                // Writes to otdrDownload/<frameId>p.txt under external storage, the same path that
                // openDownloadedOtdr reads.
                String str = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload/" + AppSettings.frameId + "p.txt";
                File file = new File(str);

                if (file.exists()) {
                    // Removes any earlier download so the new file is written from empty.
                    file.delete();

                    Log.d(tag, "删除旧文件");
                }

                // make folder if not exist
                File temp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "otdrDownload" + File.separator);
                // mkdirs also creates missing parent folders; its result is not checked.
                if (!temp.exists())
                    temp.mkdirs();

                file.createNewFile();
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task has been cancelled
                    if (isCancelled()) {
                        // On cancel, reading stops and the file keeps what was written so far. The
                        // finally block still closes the streams and the connection.
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow for large files. For
                    // example, 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25 percent. Progress
                    // is published only when the server sent a length.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                    output.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();

                errorMsg = e.toString();

                return errorMsg;

            } finally {
                // Runs on every exit, including the early returns inside try.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (connection != null)
                        connection.disconnect();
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
            // A partial wake lock keeps the CPU running with the screen off. It is acquired
            // without a timeout and released in showResult.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            // Shows the dialog that showDownloadDialog built.
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        /**
         * Receives the percentages published from the download loop, which run from 0 to 100 when
         * the reported length matches the body.
         */
        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);

            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Runs on the main thread after doInBackground returns. It releases the lock taken in
         * onPreExecute before reporting the result.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            wakeLock.release();
            progressDialog.dismiss();

            if (result != null) {
                Snackbar.make(findViewById(R.id.sendParamBtn), "下载错误：" + result, Snackbar.LENGTH_LONG).setAction("确定", null).show();
            } else {

                new android.support.v7.app.AlertDialog.Builder(PointParameterActivity.this).setMessage("文件下载完成，是否查看").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // With rangeIndex set to 2, onClick refuses a new test until rangeIndex is
                        // changed again.
                        AppSettings.rangeIndex = 2;
                        AppSettings.templateTimeLeft = 0;
                        openDownloadedOtdr();

                    }
                }).show();
            }
        }

    }

    // open the downloaded file.

    void openDownloadedOtdr() {

        // Loads the file that DownloadTask wrote and branches on the status string returned by
        // PointDataFile.load. A status that matches no case does nothing.
        Intent intent = new Intent(PointParameterActivity.this, DrawPointOtdrActivity.class);

        String pData = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "otdrDownload"
                + "/" + AppSettings.frameId + "p.txt";
        PointDataFile pointData = new PointDataFile(pData);

        switch (pointData.load()) {
            case "File Not Found":
                Snackbar.make(findViewById(R.id.sendParamBtn), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null)
                        .show();
                break;
            case "Read Error":
            case "File Length Error":
                Snackbar.make(findViewById(R.id.sendParamBtn), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();

                break;
            case "Success":
                if (pointData.isValid()) {
                    // The loaded data travels to the drawing screen as the "OTDR" extra.
                    intent.putExtra("OTDR", pointData);
                    startActivity(intent);
                } else {
                    Snackbar.make(findViewById(R.id.sendParamBtn), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                }

                break;
        }

    }

    @Override
    public void onClick(View view) {

        // Example: a template fetched 95 s ago (95000 ≤ 100000 ms) with rangeIndex 1 starts a
        // test. At 101 s, or with rangeIndex 2, the expired notice is shown instead.
        switch (view.getId()) {
            case R.id.sendParamBtn:
                // A rangeIndex of 0 means no template has been fetched yet. A test runs only
                // within 100 seconds of templateStartTime, and never while rangeIndex is 2.
                if (AppSettings.rangeIndex == 0) // 未获取到模板，拒绝请求
                    Snackbar.make(findViewById(R.id.sendParamBtn), "请先获取模板", Snackbar.LENGTH_LONG).setAction("确定", null).show();
                else if (System.currentTimeMillis() - AppSettings.templateStartTime <= 100000
                        && AppSettings.rangeIndex != 2)
                    showTestDialog();
                else
                    Snackbar.make(findViewById(R.id.sendParamBtn), "模板过期，请重新获取模板", Snackbar.LENGTH_LONG).setAction("确定", null)
                            .show();

            default:
                break;
        }

    }

}
