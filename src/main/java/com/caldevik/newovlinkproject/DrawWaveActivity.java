/*
 * Shows a live waveform from a network device and sends it the commands that start and stop
 * detection or change its settings. A SocketLink thread reads fixed 9-byte frames from a socket
 * and picks device parameters out of the byte stream. It writes each frame into the four-slot
 * frameBuffer. A separate FrameDispatcher thread takes the filled slots out of that buffer and
 * hands them to OvlSurfaceView.drawFrame. Errors seen on background threads reach the UI as
 * handler message codes 1 to 4. Any failure sets AppSettings.menuBlocked to 1, which blocks all
 * further menu actions.
 */
package com.caldevik.newovlinkproject;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.caldevik.lfdproject.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Settings commands are built here, sent through socketLink, and socketLink must be created in
 * onCreate before any menu item, dialog confirm or back press can use it.
 */
public class DrawWaveActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    private OvlSurfaceView surfaceView;
    private String logTag = "查线波形页面";
    /**
     * Working copies of the three device parameters while the settings dialog is open; they reach
     * AppSettings only when the dialog's confirm override runs.
     */
    private byte power;
    private byte analog;
    private byte digital;
    private TextView powerText;
    private TextView analogText;
    private TextView digitalText;
    ProgressDialog progressDialog;

    /**
     * Every received frame, stored frame and drawn frame has exactly this many values; readFrames
     * waits until this many bytes have arrived before it handles a frame.
     */
    private final int frameLength = 9;
    /**
     * Four frame slots shared by the receiving and drawing threads. A slot counts as free when its
     * element 0 holds 0xFF; received values are byte values doubled, so they range from 0 to 508
     * and are never 255. Both threads lock it to store and copy frames.
     */
    private final int[][] frameBuffer = new int[4][frameLength];
    private FrameDispatcher frameDispatcher;
    private SocketLink socketLink;

    /**
     * The stepper limits in onClick match the ranges readFrames accepts from the device: power 1
     * to 15, analog 0 to 7, digital 1 to 10.
     */
    final int minPower =  1;
    final int stepTwo = 2;
    final int stepThree = 3;
    final int stepFour = 4;
    final int maxPower = 0xF;

    final int minDigital = 1;
    final int maxAnalog = 7;
    final int minAnalog = 0;
    final int maxDigital = 10;

    final int defaultFlag = 1;
    com.rey.material.app.DialogFragment settingsDialog;
    MaterialEditText lengthInput;


    /**
     * Builds the custom-settings dialog from the wave_custom_set layout. Its three counters start
     * from the values in AppSettings, and its buttons are handled by this activity's onClick.
     */
    private void showSetDialog() {
        final com.rey.material.app.SimpleDialog.Builder builder = new com.rey.material.app.SimpleDialog.Builder(R.style.SimpleDialog) {
            @Override
            protected void onBuildDone(com.rey.material.app.Dialog dialog) {
                dialog.layoutParams(-2, -2);

                powerText = (TextView) dialog.findViewById(R.id.power_num);
                analogText = (TextView) dialog.findViewById(R.id.analog_num);
                digitalText = (TextView) dialog.findViewById(R.id.digital_num);
                lengthInput = (MaterialEditText) dialog.findViewById(R.id.length_num);

                // The dialog is filled from AppSettings each time it is built, so unsaved stepper
                // changes from an earlier, cancelled dialog are dropped.
                lengthInput.setText(String.valueOf(AppSettings.waveTestLength));
                power = AppSettings.modeByte;
                analog = AppSettings.flagByte;
                digital = AppSettings.speedByte;

                powerText.setText(String.valueOf(power));
                analogText.setText(String.valueOf(analog));
                digitalText.setText(String.valueOf(digital));

                dialog.findViewById(R.id.powerDown).setOnClickListener(DrawWaveActivity.this);
                dialog.findViewById(R.id.powerUp).setOnClickListener(DrawWaveActivity.this);

                dialog.findViewById(R.id.analogDown).setOnClickListener(DrawWaveActivity.this);
                dialog.findViewById(R.id.analogUp).setOnClickListener(DrawWaveActivity.this);

                dialog.findViewById(R.id.digitalDown).setOnClickListener(DrawWaveActivity.this);
                dialog.findViewById(R.id.digitalUp).setOnClickListener(DrawWaveActivity.this);


                dialog.findViewById(R.id.wave_preset_1).setOnClickListener(DrawWaveActivity.this);
                dialog.findViewById(R.id.wave_preset_2).setOnClickListener(DrawWaveActivity.this);
                dialog.findViewById(R.id.wave_preset_3).setOnClickListener(DrawWaveActivity.this);
            }

            @Override
            public void onPositiveActionClicked(com.rey.material.app.DialogFragment result) {
                // An empty or non-numeric length entry leaves the dialog open, before any setting
                // is saved or any command is sent.
                try {
                    AppSettings.waveTestLength = Integer.parseInt(lengthInput.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Seven-byte parameter block: four bytes for waveTestLength followed by power, analog
                // and digital. The leading zeros are placeholders that the arraycopy below
                // overwrites.
                byte[] tmp = {0,0,0,0,power,analog,digital};
                AppSettings.modeByte  = power;
                AppSettings.flagByte = analog;
                AppSettings.speedByte = digital;
                System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.waveTestLength),0,tmp,0,4);
                // Command 1 carries the settings. sendPacket writes on its own thread, so a failed
                // write surfaces later as handler message 3, not here.
                socketLink.sendPacket((byte) 1,tmp);
                super.onPositiveActionClicked(result);
            }

            @Override
            public void onNegativeActionClicked(com.rey.material.app.DialogFragment result) {
                super.onNegativeActionClicked(result);
            }
        };




        builder.title("自定义设置")
                .positiveAction("确定").negativeAction("取消")
                .contentView(R.layout.wave_custom_set);

        settingsDialog = com.rey.material.app.DialogFragment.newInstance(builder);
        settingsDialog.show(getSupportFragmentManager(), null);
    }


    /**
     * 帧派发器，派发帧到渲染线程
     */
    private class FrameDispatcher {
        /**
         * Cleared by stop(); the render loop checks it once per pass, so the thread ends after its
         * current pass.
         */
        private boolean running = false;
        int[][] frames = new int[4][frameLength];
        int frameCount = 0;

        /**
         * Takes filled slots in order from slot 0 and stops at the first free one, so a filled
         * slot after a gap is left for a later pass. Each copied slot is marked free again so
         * storeFrame can reuse it. Returns how many frames were copied, from 0 to 4; for example,
         * with slots 0 and 1 filled and slot 2 free, it copies two frames and returns 2.
         */
        int   copyFrames(int[][] frames2draw) {
            int frames = 0;

            for (int i = 0; i < 4; i++) {
                if (frameBuffer[i][0] == 0xFF) {
                    Log.d(logTag, " 没有画图数据...");
                    break;
                }

                System.arraycopy(frameBuffer[i], 0, frames2draw[i], 0,
                        frameBuffer[i].length);
                ++frames;
                // Marking the slot free after copying it is what lets storeFrame find space;
                // without this the buffer would stay full and storeFrame would keep resetting it.
                frameBuffer[i][0] = 0xFF;
            }
            return frames;
        }


        /**
         * 开启渲染
         */
        void start() {
            running = true;
            startThread();
        }

        void startThread() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls the shared buffer continuously, with no wait between passes, until
                    // stop() clears running.
                    while (running) {
                        synchronized (frameBuffer) { frameCount = copyFrames(frames); }
                        if (frameCount == 0) {
                            Log.d(logTag, "当前没有画图数据");

                            // No-data timeout: this fires only while detection is running
                            // (detectionActive is 1) and more than 50000 ms have passed since the
                            // last drawn frame or the start command.
                            if (System.currentTimeMillis() - AppSettings.lastFrameTime > 50000 && AppSettings.detectionActive == 1) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                Log.d(logTag, "先去掉对话框");
                                // Resetting detectionActive makes the timeout fire once instead of
                                // on every empty pass that follows.
                                AppSettings.detectionActive = 0;

                                final Snackbar snackbar = Snackbar.make(surfaceView, "无数据，请检查设备网络", -2);
                                snackbar.setAction("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snackbar.dismiss();
                                        finish();
                                    }
                                });
                                snackbar.setActionTextColor(0xFF0000FF);
                                snackbar.show();
                                // Setting menuBlocked to 1 makes onOptionsItemSelected refuse every
                                // further menu action.
                                AppSettings.menuBlocked = 1;
                            }

                            continue;
                        }

                        if (frameCount != 0 && running) {
                            // Each drawn batch restarts the 50000 ms no-data timer and marks
                            // detection as active again.
                            AppSettings.lastFrameTime = System.currentTimeMillis();
                            AppSettings.detectionActive = 1;

                            for (int i = 0; i < frameCount; ++i) {
                                // Frames are drawn oldest first, in the order copyFrames took them
                                // from slots 0 upward.
                                surfaceView.drawFrame(frames[i]);
                            }
                            Log.d(logTag,"绘图完毕，绘图组数：" + frameCount);
                        }
                    }
                }
            }).start();
        }

        /**
         * 停止帧派发器
         */
        void stop() {
            // Only the flag is cleared here; the thread notices it on its next loop check.
            running = false;
        }
    }

    /**
     * SOCKET链路，接收波形帧并发送指令
     */
    private class SocketLink {
        BufferedInputStream input;
        BufferedOutputStream output;
        Socket socket;
        /**
         * Set by start before the socket opens. It is cleared by a received 0xFF byte or by
         * closeSocket, and either one makes the readFrames loop exit.
         */
        private boolean connected = false;


        /**
         * 读取收到的帧
         * unitIndex 为参数解析状态：
         * 0：查找参数帧头
         * 1,2,4：下一帧中还有剩余参数
         * 3：参数解析完毕
         */
        private void readFrames() {
            // Runs on the socket thread opened by openSocket. Any exception, including an
            // interrupted sleep or a read on a closed stream, ends reading and posts handler
            // message 4.
            try {
                final byte[] values = new byte[frameLength];
                final int[] values2draw = new int[frameLength];

                int i, bytesRead, bytesToGet;

                bytesToGet = frameLength;
                bytesRead = 0;


                // The read length is limited to what is still missing from the current frame, so
                // partial reads add up until exactly frameLength bytes are in values. For example,
                // reads of 4 and then 5 bytes complete one frame.
                while (((i = input.read(values, bytesRead, bytesToGet - bytesRead)) != -1)) {
                    if (connected == false) {
                        break;
                    }

                    // The progress dialog from action_start is dismissed as soon as any read
                    // returns, even before a full frame has arrived.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    bytesRead += i;
                    if (bytesRead == 0) {
                        Log.d(logTag, "无数据");
                        continue;
                    } else if (bytesRead != frameLength) {
                        Log.d(logTag, "接受数据：" + i + " 现有：" + bytesRead + "不足以放入共享数据区");
                        continue;
                    }

                    // Parameter scan. The device marks parameters with 0xEE bytes, and bandIndex
                    // counts them across frames. On the 17th marker, the marker's position in the
                    // frame decides how many of the three parameter bytes (mode, flag, speed)
                    // follow it in this frame. unitIndex then records which bytes must be read
                    // from the start of the next frame.
                    if (AppSettings.unitIndex == 0) {
                        for (int j = 0; j < frameLength; ++j) {
                            if (values[j] == (byte) 0xee) {
                                AppSettings.bandIndex += 1;
                                if (AppSettings.bandIndex == 17) {
                                    // A marker at index 0 to 5 leaves room for all three parameter
                                    // bytes; for a marker at 5 they sit at 6, 7 and 8. Each byte
                                    // is taken only if it is in range, so an out-of-range byte
                                    // keeps the old setting.
                                    if (j < 6) {
                                        if ((values[j + 1] < 0x10) && (values[j + 1] > 0)) {
                                            AppSettings.modeByte = values[j + 1];
                                        }

                                        if ((values[j + 2] < 0x8) && (values[j + 2] >= 0)) {
                                            AppSettings.flagByte = values[j + 2];
                                        }

                                        if ((values[j + 3] < 0xb) && (values[j + 3] > 0)) {
                                            AppSettings.speedByte = values[j + 3];
                                        }
                                        AppSettings.unitIndex = 3;
                                        AppSettings.bandIndex = 0;
                                        break;
                                    } else if (j == 6) {
                                        if ((values[j + 1] < 0x10) && (values[j + 1] > 0)) {
                                            AppSettings.modeByte = values[j + 1];
                                        }

                                        if ((values[j + 2] < 0x8) && (values[j + 2] >= 0)) {
                                            AppSettings.flagByte = values[j + 2];
                                        }
                                        AppSettings.unitIndex = 2;
                                        break;
                                    }else if (j == 7) {
                                        if ((values[j + 1] < 0x10) && (values[j + 1] > 0)) {
                                            AppSettings.modeByte = values[j + 1];
                                        }
                                        AppSettings.unitIndex = 1;
                                        break;
                                    } else {
                                        AppSettings.unitIndex = 4;
                                        break;
                                    }
                                }

                            }
                        }
                    } else if (AppSettings.unitIndex == 4) {
                        if ((values[0] < 0x10) && (values[0] > 0)) {
                            AppSettings.modeByte = values[0];
                        }

                        if ((values[1] < 0x8) && (values[1] >= 0)) {
                            AppSettings.flagByte = values[1];
                        }

                        if ((values[2] < 0xb) && (values[2] > 0)) {
                            AppSettings.speedByte = values[2];
                        }
                        AppSettings.unitIndex = 3;
                        AppSettings.bandIndex = 0;
                    }else if (AppSettings.unitIndex == 1) {

                        if ((values[0] < 0x8) && (values[0] >= 0)) {
                            AppSettings.flagByte = values[0];
                        }

                        if ((values[1] < 0xb) && (values[1] > 0)) {
                            AppSettings.speedByte = values[1];
                        }
                        AppSettings.unitIndex = 3;
                        AppSettings.bandIndex = 0;
                    }else if (AppSettings.unitIndex == 2) {
                        if ((values[0] < 0xb) && (values[0] > 0)) {
                            AppSettings.speedByte = values[0];
                        }
                        AppSettings.unitIndex = 3;
                        AppSettings.bandIndex = 0;
                    }

                    // Frames that carried parameter bytes are still converted and drawn like any
                    // other frame.
                    for (int j = 0; j < frameLength; ++j) {
                        if (values[j] != -1) {
                            // Masking turns the signed byte into 0 to 255 before doubling; for
                            // example, byte -128 (0x80) becomes 128 and then 256.
                            values2draw[j] = ((int) values[j] & 0xFF);
                            values2draw[j] *= 2;
                        } else {
                            // A 0xFF byte anywhere in a frame ends the link: the frame is dropped
                            // and handler message 1 reports that no device is connected.
                            connected = false;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            break;
                        }
                    }

                    if (connected == false) {
                        Log.d(logTag, "没有数据，跳出循环");
                        break;
                    }

                    // bytesRead is reset only after a complete frame has been handled, so the next
                    // read starts filling values from index 0.
                    bytesRead = 0;
                    synchronized (frameBuffer) { storeFrame(values2draw); }

                    // The 40 ms pause after each stored frame limits how fast frames go into the
                    // four-slot buffer.
                    TimeUnit.MILLISECONDS.sleep(40);
                }

                Log.d(logTag, " 并没有什么数据接收到。。。。。");
                // Reached when the stream ends or the link is closed. Message 2 is raised only if
                // detection was still marked active; after a stop or a 0xFF frame, detectionActive
                // is usually 0 or the link was already reported.
                if(AppSettings.detectionActive != 0){
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }


            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.what = 4;
                handler.sendMessage(message);
                Log.d(logTag, "get data exception!!!");
            }

        }

        /**
         * 开启socket连接，收发数据
         */
        void start() {
            // connected must be true before openSocket starts, because readFrames leaves its loop
            // on the first read that finds it false.
            connected = true;
            openSocket();
        }

        /**
         * 发送帧
         *
         * @param command 命令
         * @param params 参数
         */
        void sendPacket(final byte command, final byte[] params) {

            // output is assigned only on the socket thread after the connection succeeds. A
            // command issued before that, or after a failed connect, takes the else branch: the
            // user is asked to check the network and further menu use is blocked.
            if(output != null){
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // AppSettings.buildFrame turns the command byte and its
                                    // parameters into the bytes that are sent. Each call starts
                                    // its own thread, so two quick commands are not guaranteed to
                                    // be written in call order.
                                    output.write(AppSettings.buildFrame(command, params));
                                    output.flush();
                                } catch (IOException e) {
                                    Message message = new Message();
                                    message.what = 3;
                                    handler.sendMessage(message);
                                    e.printStackTrace();
                                }
                            }
                        }
                ).start();
            }else{
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                final Snackbar snackbar = Snackbar.make(surfaceView, "发送指令失败，请检查手机网络", -2);
                snackbar.setAction("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        finish();
                    }
                });
                snackbar.setActionTextColor(0xFF0000FF);
                snackbar.show();
                AppSettings.menuBlocked = 1;
            }
        }

        /**
         * 将收到的帧放入帧缓存区
         *
         * @param frame 帧数据
         */
        void storeFrame(int[] frame) {
            // Puts the frame in the first free slot. If all four are full, slots 1 to 3 are marked
            // free and slot 0 is overwritten, which drops the three newer undrawn frames along
            // with the oldest.
            int pos = 0;
            for (pos = 0; pos < 4; ++pos) {
                if (frameBuffer[pos][0] == 0xFF) {
                    break;
                }
            }

            /**
             * 缓冲区满，则清空共享数据队列
             */
            if (pos == 4) {
                Log.i(logTag, "数据区已满，清空，在第一个数组处放入数据！");
                for (int i = 1; i < 4; ++i) {
                    frameBuffer[i][0] = 0xFF;
                }
                pos = 0;
            }

            System.arraycopy(frame, 0, frameBuffer[pos], 0, frame.length);
            Log.d(logTag, "放入一次数据，当前量： " + (pos + 1));
        }


        /**
         * 打开SOCKET连接
         * 连接端口：从62031开始，依次递加2
         * ID转PORT函数：GETPORT(ID) = 62031 + (ID % 10) * 2
         * 前后端交互：连接后发送ID
         */
        void openSocket() {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The port comes from the device ID: 62031 + (frameId % 10) * 2.
                                // For example, frameId 27 gives 62031 + 7 * 2 = 62045.
                                socket = new Socket(AppSettings.serverAddress, 62031 + AppSettings.frameId % 10 * 2);
                                input = new BufferedInputStream(socket.getInputStream());
                                output = new BufferedOutputStream(socket.getOutputStream());
                                // The first bytes sent on a new connection are the device ID as
                                // given by AppSettings.intToBigEndianBytes; frames are read only
                                // after this write is flushed.
                                output.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
                                output.flush();
                                Log.d(logTag, "已经成功发送ID");
                                // readFrames runs on this same thread and blocks it until the link
                                // ends.
                                readFrames();
                            } catch (IOException e) {
                                // A failed connect is only printed: input and output stay null,
                                // and later commands take sendPacket's no-output branch.
                                e.printStackTrace();
                            }
                        }
                    }
            ).start();
        }

        /**
         * 关闭SOCKET连接
         */
        void closeSocket() {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A single 0xFF byte is sent before closing, and connected is
                                // cleared before the streams close so the reading loop exits. If
                                // the socket never opened, output is null and the resulting
                                // NullPointerException is caught here.
                                output.write(0xFF);
                                output.flush();
                                connected = false;
                                output.close();
                                input.close();
                                socket.close();
                            } catch (IOException | NullPointerException e) {
                                e.printStackTrace();
                                // A failed last write still closes the socket and its streams.
                                try {
                                    if (socket != null) socket.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    }
            ).start();
        }
    } /* SocketLink */


    /**
     * Runs on the main thread and turns background error codes into messages. Code 1 means a 0xFF
     * byte was received, code 2 means the stream ended during detection, code 3 means a command
     * write failed, and code 4 means an exception while reading. Every code sets menuBlocked to 1,
     * which blocks the menu.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1: //connection lost.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final Snackbar snackbar = Snackbar.make(surfaceView, "当前没有对应设备连接", -2);
                    snackbar.setAction("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            finish();
                        }
                    });
                    snackbar.setActionTextColor(0xFF0000FF);
                    snackbar.show();
                    AppSettings.menuBlocked = 1;
                    break;
                case 2: //can not receive data
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final Snackbar snackbar2 = Snackbar.make(surfaceView, "未检测到设备，请检查设备网络", -2);
                    snackbar2.setAction("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar2.dismiss();
                            finish();
                        }
                    });
                    snackbar2.setActionTextColor(0xFF0000FF);
                    snackbar2.show();
                    AppSettings.menuBlocked = 1;
                    break;
                // Unlike the other codes, a failed send leaves the activity open when the user
                // dismisses the message.
                case 3: //发送失败
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final Snackbar snackbar3 = Snackbar.make(surfaceView, "未能成功发送指令，请检查网络", -2);
                    snackbar3.setAction("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar3.dismiss();
                        }
                    });
                    snackbar3.setActionTextColor(0xFF0000FF);
                    snackbar3.show();
                    AppSettings.menuBlocked = 1;
                    break;
                case 4: //数据错误
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    final Snackbar snackbar4 = Snackbar.make(surfaceView, "数据错误", -2);
                    snackbar4.setAction("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar4.dismiss();
                            finish();
                        }
                    });
                    snackbar4.setActionTextColor(0xFF0000FF);
                    snackbar4.show();
                    AppSettings.menuBlocked = 1;
                    // A read error closes the activity straight away, without waiting for the user
                    // to press the message's button.
                    finish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Marks every value of every slot as 0xFF. Only element 0 decides whether a slot is free, so
     * this is enough to make all four slots empty.
     */
    public void clearFrameBuffer() {
        for (int i = 0; i < 4; ++i)
            for (int j = 0; j < frameLength; ++j) {
                frameBuffer[i][j] = 0xFF;
            }
    }

    @Override
    public void onBackPressed() {
        // Sends the same command 4 with the single parameter byte 0 that action_stop uses, so
        // detection is stopped before the activity closes.
        byte [] b = {0};
        socketLink.sendPacket((byte) 4, b);
        super.onBackPressed();
    }

    /**
     * Handles the settings dialog buttons. Presets and steppers change only the working fields and
     * the dialog's text; nothing is sent until the dialog's confirm override runs.
     */
    @Override
    public void onClick(View v) {
        byte [] tmp;
        switch (v.getId()){
            case R.id.wave_preset_1:
                // Only elements 4 to 6 of each preset array are used: power, analog and digital in
                // the same positions as the settings packet.
                tmp = new byte[] {0,0,0,0,5,0,10};
                power = tmp[4];
                powerText.setText(String.valueOf(power));

                analog = tmp[5];
                analogText.setText(String.valueOf(analog));

                digital =tmp[6];
                digitalText.setText(String.valueOf(digital));
                break;

            case R.id.wave_preset_2:
                tmp = new byte[] {0,0,0,0,7,2,8};
                power = tmp[4];
                powerText.setText(String.valueOf(power));

                analog = tmp[5];
                analogText.setText(String.valueOf(analog));

                digital =tmp[6];
                digitalText.setText(String.valueOf(digital));
                break;

            case R.id.wave_preset_3:
                tmp = new byte[] {0,0,0,0,0xb,3,9};
                power = tmp[4];
                powerText.setText(String.valueOf(power));

                analog = tmp[5];
                analogText.setText(String.valueOf(analog));

                digital =tmp[6];
                digitalText.setText(String.valueOf(digital));
                break;


            // Each stepper changes its value by one and stops at its limit. For example, powerUp
            // at 15 leaves power at 15, and the text is refreshed either way.
            case R.id.powerDown:
                if(power > minPower){
                    --power;
                }
                powerText.setText(String.valueOf(power));
                break;
            case R.id.powerUp:
                if(power < maxPower){
                    ++power;
                }
                powerText.setText(String.valueOf(power));
                break;

            case R.id.analogDown:
                if(analog > minAnalog){
                    --analog;
                }
                analogText.setText(String.valueOf(analog));
                break;
            case R.id.analogUp:
                if(analog < maxAnalog){
                    ++analog;
                }
                analogText.setText(String.valueOf(analog));
                break;

            case R.id.digitalDown:
                if(digital > minDigital){
                    --digital;
                }
                digitalText.setText(String.valueOf(digital));
                break;
            case R.id.digitalUp:
                if(digital < maxDigital){
                    ++digital;
                }
                digitalText.setText(String.valueOf(digital));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_wave);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The buffer is cleared before either thread starts, so copyFrames sees four free slots
        // instead of zero-filled slots it would take as frames.
        clearFrameBuffer();

        // Sets the state flags the menu and the no-data timeout rely on: the menu enabled,
        // detection idle and the timer starting now.
        AppSettings.menuBlocked = 0;
        AppSettings.detectionActive = 0;
        AppSettings.lastFrameTime = System.currentTimeMillis();

        surfaceView = (OvlSurfaceView) findViewById(R.id.OvlSurfaceViewId);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The socket is opened before the render thread starts; both run until onDestroy.
        socketLink = new SocketLink();
        socketLink.start();

        frameDispatcher = new FrameDispatcher();
        frameDispatcher.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_draw, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu actions run only while menuBlocked is 0. After any reported error the user gets a
        // network-check message whose button closes the activity.
        if(AppSettings.menuBlocked == 0){

            switch (id) {
                case R.id.action_start:
                    // Starting detection resets the timeout clock and the parameter scan, so
                    // readFrames looks for the 17th 0xEE marker again from the start.
                    AppSettings.lastFrameTime = System.currentTimeMillis();
                    AppSettings.detectionActive = 1;
                    AppSettings.unitIndex = 0;
                    AppSettings.bandIndex = 0;

                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle("提示");
                    progressDialog.setMessage("正在开始检测，请稍候...");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    // Start packet for command 4: byte 0 is 1, bytes 1 to 4 are overwritten by the
                    // waveTestLength bytes, and bytes 5 to 7 are mode, flag and speed. The 32, 16, 0, 0
                    // at positions 1 to 4 never reach the device.
                    byte[] b = {1,32,16,0,0,AppSettings.modeByte,AppSettings.flagByte,AppSettings.speedByte};
                    System.arraycopy(AppSettings.intToLittleEndianBytes(AppSettings.waveTestLength),0,b,1,4);
                    socketLink.sendPacket((byte) 4, b);
                    break;

                case R.id.action_stop:
                    // Clearing detectionActive disables the no-data timeout and stops message 2
                    // from firing when the stream ends.
                    AppSettings.detectionActive = 0;
                    byte[] b1 = {0};
                    socketLink.sendPacket((byte) 4, b1);
                    break;

                case R.id.action_set:
                    showSetDialog();
                    break;

                case R.id.action_change_state:
                    // Switches the view's state between 1 and 0 and sets the menu title to match;
                    // any other state value leaves both unchanged.
                    if (surfaceView.getState() == 1) {
                        surfaceView.setState(0);
                        item.setTitle(R.string.action_normal);
                    } else if (surfaceView.getState() == 0) {
                        surfaceView.setState(1);
                        item.setTitle(R.string.action_pause);
                    }

                    break;

                case R.id.action_clear_screen_id:
                    surfaceView.clearScreen();
                    break;
                default:
            }
        }else{
            final Snackbar snackbar = Snackbar.make(surfaceView, "请检查网络连接", -2);

            snackbar.setAction("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 隐藏SnackBar
                    snackbar.dismiss();
                    finish();

                }
            });
            snackbar.setActionTextColor(0xFF0000FF);
            snackbar.show();

            }
        return super.onOptionsItemSelected(item);
        }




    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both threads are stopped here rather than in onStop, so sending the app to the background
        // does not close the socket and end the session with a read error.
        frameDispatcher.stop();
        socketLink.closeSocket();


    }
}
