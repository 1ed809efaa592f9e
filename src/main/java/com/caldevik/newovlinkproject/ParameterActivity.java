/*
 * Lets the user pick OTDR test settings (wave length, range, pulse width and test time), sends
 * them to a device server over a TCP socket, and downloads the resulting trace file over HTTP for
 * display. Picking a range rebuilds the pulse-width spinner from that range's own list, and the
 * three preset buttons do the same with fixed positions. On send, collectParameters packs the four
 * values into paramBytes and saves the positions in AppSettings. A background thread then writes
 * the frame, waits for a fixed ready reply and reports each outcome to the UI-thread handler as a
 * message code. A ready reply starts DownloadTask, which saves the file under otdrDownload on
 * external storage, where openOtdrView loads it; the socket, HTTP connection and progress dialog
 * are shared fields so closeConnections can close whichever is open.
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

public class ParameterActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, Spinner.OnItemSelectedListener{

	final String pageTitle = "参数设置页面";
	
	/**
	 * Set by DownloadTask on its background thread and disconnected either there or by
	 * closeConnections on the UI thread.
	 */
	HttpURLConnection connection;
	ProgressDialog progressDialog;

	String[] waveLengths;
	String[] ranges;
	String[] testTimes;
	/**
	 * Nine lists indexed by the range spinner position, so every range position used with it must
	 * stay below 9.
	 */
	String[][] pulseWidthOptions = new String[9][];

	Spinner waveLengthSpinner;
	Spinner rangeSpinner;
	Spinner testTimeSpinner;
	Spinner pulseWidthSpinner;
	
	/**
	 * Four little-endian ints: wave length at offset 0, range at 4, pulse width at 8 and test time
	 * at 12; rewritten by collectParameters before each send thread reads it.
	 */
	byte[] paramBytes = new byte[16];
	/**
	 * Opened by the send thread, which closes it on success or error; closeConnections may also
	 * close it from the UI thread.
	 */
	Socket socket = null;


	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.sendParamBtn:
				// Must run before the thread starts, because the thread reads paramBytes and
				// AppSettings.otdrTestTime.
				collectParameters();
				showTestDialog();
				break;
			case R.id.otdr_preset_1:
				// Each preset selects a range position, then rebuilds the pulse list for that same
				// index before choosing a pulse position inside it.
				rangeSpinner.setSelection(3);
				setupSpinner(pulseWidthSpinner, pulseWidthOptions[3]);
				pulseWidthSpinner.setSelection(3);

				break;
			case R.id.otdr_preset_2:
				rangeSpinner.setSelection(4);
				setupSpinner(pulseWidthSpinner, pulseWidthOptions[4]);
				pulseWidthSpinner.setSelection(2);
				break;
			case R.id.otdr_preset_3:
				rangeSpinner.setSelection(5);
				setupSpinner(pulseWidthSpinner, pulseWidthOptions[5]);
				pulseWidthSpinner.setSelection(2);
				break;
			case R.id.drawOtdrBtn:
				openOtdrView();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameter);
		// Keeps the screen on while this activity is shown, since a test may take a long time.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		bindClickListeners();
	}

	@Override
	public void onItemSelected(Spinner spinner, View itemView, int position, long itemId) {
		switch (spinner.getId()) {
			case R.id.sp_range:
				// Reads the spinner rather than the position argument; in this case they are the
				// same, because only the range spinner is handled.
				int range = rangeSpinner.getSelectedItemPosition();
				setupSpinner(pulseWidthSpinner, pulseWidthOptions[range]);
				// Range 0 selects pulse position 0, ranges 1 to 6 select position 2, and anything
				// above 6 falls back to position 0; for example, range 4 gives position 2 in
				// pulseWidthOptions[4].
				if(range > 6){
					pulseWidthSpinner.setSelection(0);
				}else {
					if(range == 0) {
						pulseWidthSpinner.setSelection(0);
					}else{
						pulseWidthSpinner.setSelection(2);
					}
				}
				break;
		}
	}


	/**
	 * Every spinner gets this activity as its item listener, but onItemSelected only reacts to the
	 * range spinner.
	 */
	void setupSpinner(Spinner spinner, String[] contents){
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.new_spinner, contents);
		adapter.setDropDownViewResource(R.layout.new_spinner_dropdown);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);
	}
	void initViews(){
		waveLengthSpinner = (Spinner) findViewById(R.id.sp_waveLength);
		rangeSpinner = (Spinner) findViewById(R.id.sp_range);
		testTimeSpinner = (Spinner) findViewById(R.id.sp_testTime);
		pulseWidthSpinner = (Spinner) findViewById(R.id.sp_pulseWidth);
		waveLengths = getResources().getStringArray(R.array.sp_waveLength);
		ranges = getResources().getStringArray(R.array.sp_range);
		testTimes = getResources().getStringArray(R.array.sp_testTime);
		pulseWidthOptions[0] = getResources().getStringArray(R.array.sp_pulseWidth_auto);
		pulseWidthOptions[1] = getResources().getStringArray(R.array.sp_pulseWidth_1);
		pulseWidthOptions[2] = getResources().getStringArray(R.array.sp_pulseWidth_5);
		pulseWidthOptions[3] = getResources().getStringArray(R.array.sp_pulseWidth_15);
		pulseWidthOptions[4] = getResources().getStringArray(R.array.sp_pulseWidth_30);
		pulseWidthOptions[5] = getResources().getStringArray(R.array.sp_pulseWidth_45);
		pulseWidthOptions[6] = getResources().getStringArray(R.array.sp_pulseWidth_55);
		pulseWidthOptions[7] = getResources().getStringArray(R.array.sp_pulseWidth_65);
		pulseWidthOptions[8] = getResources().getStringArray(R.array.sp_pulseWidth_75);

		setupSpinner(waveLengthSpinner, waveLengths);
		setupSpinner(rangeSpinner, ranges);
		// The stored settings fields hold the spinner positions of the range, the pulse width,
		// the test time and
		// the wave length. The pulse-width list is chosen by the saved range before its saved
		// position is restored.
		setupSpinner(pulseWidthSpinner, pulseWidthOptions[AppSettings.otdrRangePosition]);
		setupSpinner(testTimeSpinner, testTimes);

		// Selections are restored only after each adapter is set, because setSelection indexes
		// into the adapter's current list.
		rangeSpinner.setSelection(AppSettings.otdrRangePosition);
		pulseWidthSpinner.setSelection(AppSettings.otdrPulseWidthPosition);
		testTimeSpinner.setSelection(AppSettings.otdrTestTimePosition);
		waveLengthSpinner.setSelection(AppSettings.otdrWaveLengthPosition);
	}
	
	void bindClickListeners(){
		findViewById(R.id.sendParamBtn).setOnClickListener(this);
		findViewById(R.id.drawOtdrBtn).setOnClickListener(this);
		findViewById(R.id.otdr_preset_1).setOnClickListener(this);
		findViewById(R.id.otdr_preset_2).setOnClickListener(this);
		findViewById(R.id.otdr_preset_3).setOnClickListener(this);

	}

	void collectParameters(){
		int waveLengthPos = waveLengthSpinner.getSelectedItemPosition();
		int rangePos = rangeSpinner.getSelectedItemPosition();
		int pulseWidthPos = pulseWidthSpinner.getSelectedItemPosition();
		int testTimePos = testTimeSpinner.getSelectedItemPosition();
		
		
		//collect parameters
		int waveLength = String.valueOf(waveLengths[waveLengthPos]).equals("自动") ? 10 : Integer.parseInt(waveLengths[waveLengthPos]);
		// An auto range is sent as 200000; other entries are multiplied by 1000, so "15" becomes
		// 15000.
		int range = String.valueOf(ranges[rangePos]).equals("自动") ? 200000 : Integer.parseInt(ranges[rangePos])*1000;
		// The pulse list is taken from the range position, matching the list the spinner was built
		// from, and an auto pulse is sent as 500.
		int pulseWidth = String.valueOf(pulseWidthOptions[rangePos][pulseWidthPos]).equals("自动") ? 500 : Integer.parseInt(pulseWidthOptions[rangePos][pulseWidthPos]);
		// A test time entry of "30" becomes 30000, which the send thread later uses for its read
		// timeout.
		int testTime = Integer.parseInt(testTimes[testTimePos])*1000;

		// Each value becomes four bytes copied into its fixed slot of paramBytes.
		System.arraycopy(AppSettings.intToLittleEndianBytes(waveLength), 0, paramBytes, 0, 4);
		System.arraycopy(AppSettings.intToLittleEndianBytes(range), 0, paramBytes, 4, 4);
		System.arraycopy(AppSettings.intToLittleEndianBytes(pulseWidth), 0, paramBytes, 8, 4);
		System.arraycopy(AppSettings.intToLittleEndianBytes(testTime), 0, paramBytes, 12, 4);

		// Saved positions let initViews restore the same choices the next time the activity opens.
		AppSettings.otdrWaveLengthPosition = waveLengthPos;
		AppSettings.otdrRangePosition = rangePos;
		AppSettings.otdrPulseWidthPosition = pulseWidthPos;
		AppSettings.otdrTestTimePosition = testTimePos;
		// The test time is kept as well; the socket read timeout is derived
		// from it.
		AppSettings.otdrTestTime = testTime;
	}

	void showTestDialog() {
		// A new dialog replaces the field each time, so closeConnections dismisses the latest one.
		progressDialog = new ProgressDialog(ParameterActivity.this);
		progressDialog.setTitle("正在测试");
		progressDialog.setMessage("链路测试需要较长时间，请耐心等待...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Because the dialog is not cancelable, the back key only reaches keyListener, which
		// closes the connections.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		progressDialog.show();
		startTestThread();
	}

	void startTestThread(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A single Message is sent at most once per run; each path breaks or leaves the
				// try after sending it.
				Message msg = new Message();
				BufferedInputStream din = null;
				BufferedOutputStream dout = null;
				try {
					// The port depends on the last digit of the frame id: frameId 27 gives 62031 +
					// 7*2 = 62045.
					socket = new Socket(AppSettings.serverAddress, 62031 + (AppSettings.frameId%10)*2);
					// Reads time out 20 s after the test time, so a 30000 ms test waits up to
					// 50000 ms before an IOException reports a timeout.
					socket.setSoTimeout(AppSettings.otdrTestTime + 20000);
					dout = new BufferedOutputStream(socket.getOutputStream());
					din = new BufferedInputStream(socket.getInputStream());
					// 发送参数
					dout.write(AppSettings.intToBigEndianBytes(AppSettings.frameId));
					dout.flush();
					dout.write(AppSettings.buildFrame((byte) 3, paramBytes));
					dout.flush();
					Log.d(pageTitle, "发送完成，等待接收返回消息");
					// The buffer is exactly as long as the expected ready text, so the handler's
					// equals compares the whole reply and nothing more.
					byte[] resultBytes = new byte["[otdr]server data ready".length()];
					// Waits 3 s before checking available, so leftover bytes from an earlier
					// exchange can be seen and drained.
					Thread.sleep(3000);
					Log.d(pageTitle, "未读字节：" + din.available());
					// With no pending bytes, blocking reads take the reply; otherwise bytes
					// are drained one at a time until available reaches zero or the stream ends.
					while(true) {
						if(din.available() == 0){
							// Reads until the buffer is full or the stream ends; a reply cut short
							// leaves the unfilled tail zero and the string comparison in the
							// handler fails.
							if(AppSettings.readReply(din, resultBytes) == -1) {
								// A -1 from readReply is reported as code 2; the socket is then
								// left for closeConnections in the handler to close.
								msg.what = 2;
								msg.obj = "未检测到设备，请检查设备网络";
								handler.sendMessage(msg);
							}else {
								Log.d(pageTitle, "收到返回消息：" + new String(resultBytes));
								msg.obj = resultBytes;
								msg.what = 1;
								handler.sendMessage(msg);
								// Closed here on success; the handler's closeConnections later
								// closes the socket again, which has no further effect on a closed
								// Socket.
								din.close();
								dout.close();
								socket.close();
							}
							break;
						}
						// Each pass consumes one leftover byte; if the stream ends while draining,
						// code 3 asks the user to test again.
						if(din.read() == -1){
							msg.what = 3;
							msg.obj = "上次通讯有遗留数据，请重新测试";
							handler.sendMessage(msg);
							break;
						}
					}
				} catch (IOException e) {
					msg.what = 4;
					// A failed connect is told apart from other IOExceptions, such as the read
					// timeout set above, which are reported as a wait timeout.
					if(e instanceof ConnectException) {
						msg.obj = "连接错误，请检查手机网络";
					}else {
						msg.obj = "等待超时，请检查设备网络";
					}
					handler.sendMessage(msg);
					e.printStackTrace();
					try {
						if(socket!=null)
							socket.close();
						if(din != null)
							din.close();
						if(dout != null)
							dout.close();
					} catch (IOException e1) {

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void closeConnections() {
		// Does nothing once the activity is finishing, so dialogs are not dismissed on a closing
		// window.
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (connection != null) {
				connection.disconnect();
			}
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs where dialogs
	 * and Snackbars may be touched; each code first closes the connections and dismisses the
	 * dialog.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					closeConnections();
					String result = new String((byte[]) msg.obj);
					// Only an exact match to the ready text starts the download; any other reply
					// of the same length shows an error.
					if (result.equals("[otdr]server data ready")) {
						Snackbar.make(findViewById(R.id.preset), "数据接收完成", Snackbar.LENGTH_LONG).setAction("确定", null).show();
						/*---------------------开始接收数据------------------------*/
						startDownload();
					} else {
						Snackbar.make(findViewById(R.id.preset), "返回信息有误", Snackbar.LENGTH_LONG).setAction("确定", null).show();
					}
					break;
				// Codes 2 to 5 share the same handling: close the connections and show the string
				// carried in msg.obj.
				case 2:
					closeConnections();
					String v = msg.obj.toString();
					Snackbar.make(findViewById(R.id.preset), v, Snackbar.LENGTH_LONG).setAction("确定", null).show();
					break;
				case 3:
					closeConnections();
					String str = msg.obj.toString();
					Snackbar.make(findViewById(R.id.preset), str, Snackbar.LENGTH_LONG).setAction("确定", null).show();
					break;
				case 4:
					closeConnections();
					String strMsg = msg.obj.toString();
					Snackbar.make(findViewById(R.id.preset), strMsg, Snackbar.LENGTH_LONG).setAction("确定", null).show();
					break;
				case 5:
					closeConnections();
					String text = msg.obj.toString();
					Snackbar.make(findViewById(R.id.preset), text, Snackbar.LENGTH_LONG).setAction("确定", null).show();
					break;
			}
		}
	};
	/**
	 * Returns false so the key event still gets its default handling after the connections are
	 * closed.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
			if (i == KeyEvent.KEYCODE_BACK
					&& keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				closeConnections();
			}
			return false;
		}
	};

	void startDownload() {
		// The test dialog is replaced by a horizontal progress dialog, which onPreExecute shows
		// before the download begins.
		progressDialog = new ProgressDialog(ParameterActivity.this);
		progressDialog.setTitle("测试完成，正在接受数据");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(keyListener);
		final DownloadTask downloadTask = new DownloadTask(ParameterActivity.this);
		downloadTask.execute("http://" + AppSettings.serverAddress + ":8080/otdr/" + AppSettings.frameId + ".txt");

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				downloadTask.cancel(true);
			}
		});
	}

	void openOtdrView(){
		Intent intent = new Intent(this, DrawOtdrActivity.class);
		// Same path doDownload writes to, so the file viewed is the last one downloaded for this
		// frame id.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/otdrDownload/"
				+ AppSettings.frameId + ".txt";
		EventDataFile otdr = new EventDataFile(path);
		// Dispatches on the status string from load; a status not listed here shows nothing.
		switch (otdr.load()) {
			case "Success":
				// check data
				if (otdr.isValid()) {
					intent.putExtra("OTDR", otdr);
					startActivity(intent);
				} else {
					Snackbar.make(findViewById(R.id.preset), "数据有误，请重新下载", Snackbar.LENGTH_LONG).setAction("确定", null).show();
				}
				break;
			case "File Not Found":
				Snackbar.make(findViewById(R.id.preset), "未找到ID号为" + AppSettings.frameId + "的数据", Snackbar.LENGTH_LONG).setAction("确定", null).show();
				break;
			case "Read Error":
			case "File Length Error":
				Snackbar.make(findViewById(R.id.preset), "读取数据出错", Snackbar.LENGTH_LONG).setAction("确定", null).show();
				break;
		}
	}

	//This is the subclass of AsyncTask which has been used to perform background tasks
	// on a separate thread
	private class DownloadTask extends AsyncTask<String, Integer, String>{

		/**
		 * Used only to reach the power service when taking the wake lock.
		 */
		private Context context;
		/**
		 * Acquired in onPreExecute and released in onDownloadFinished.
		 */
		private PowerManager.WakeLock wakeLock;

		public DownloadTask(Context context){
			this.context = context;
		}

		/**
		 * Receives the percentage from publishProgress and drives the horizontal dialog on a 0 to
		 * 100 scale.
		 */
		protected void onDownloadProgress(Integer... values) {
			super.onProgressUpdate(values);
				// if we get here, length is known, now set indeterminate to false
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(values[0]);
		}

		protected String doDownload(String... sUrl){
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(sUrl[0]);
				// Stored in the activity field so closeConnections can disconnect it from the UI
				// thread.
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.connect();

				// Any status other than 200 is returned as an error string, which
				// onDownloadFinished shows to the user.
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
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "otdrDownload/" + AppSettings.frameId + ".txt";
				File file = new File(filePath);
				// An old file with the same frame id is removed so the new download never appends
				// to stale data.
				if (file.exists()) {
					file.delete();
					Log.d(pageTitle, "删除旧文件");
				}

				File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ File.separator + "otdrDownload" + File.separator);
				// The download folder is created on first use before createNewFile, which needs
				// its parent to exist.
				if(!dir.exists()){
					dir.mkdirs();
				}
				file.createNewFile();

				output = new FileOutputStream(file);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked after every read, so a cancel stops the copy within one 4096-byte
					// chunk.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// publishing the progress....
					if (fileLength > 0) { // only if total length is known
						// Progress is shown only when the length is known: 2048 of 8192 bytes
						// gives 25.
						publishProgress((int) (total * 100 / fileLength));
					}
					output.write(data, 0, count);
					output.flush();
				}

				// Null means success; any failure returns a non-null message instead.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				// An IO failure is returned as text rather than thrown, so the UI can show it.
				return e.toString();
			} finally {

				// Closes output first so written data is flushed before the connection is dropped.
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
		}

		/**
		 * A non-null result is shown as a download error; null offers to open the saved file in
		 * the OTDR view.
		 */
		protected void onDownloadFinished(String result){
			super.onPostExecute(result);
			wakeLock.release();
			progressDialog.dismiss();
			if(result != null){
				Snackbar.make(findViewById(R.id.preset), "下载错误：" + result, Snackbar.LENGTH_LONG).setAction("确定", null).show();
			}else{

				AlertDialog.Builder builder = new AlertDialog.Builder(ParameterActivity.this);
				builder.setMessage("文件下载完成，是否查看").setNegativeButton("取消", null)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 文件下载完成，打开OTDR显示详情
								openOtdrView();
							}
						});


				// 显示对话框
				builder.show();

			}
		}

		/**
		 * The AsyncTask overrides only delegate: doInBackground to doDownload, onProgressUpdate to
		 * onDownloadProgress and onPostExecute to onDownloadFinished.
		 */
		@Override
		protected String doInBackground(String... strings) {
			return doDownload(strings);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// take CPU lock to prevent CPU from going off if the user
			// presses the power button during download
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running while the screen is off, so the download
			// can continue.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					this.getClass().getName());
			wakeLock.acquire();
			// Shown here on the UI thread, because onPreExecute runs before doInBackground starts.
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onDownloadProgress(values);
		}
	}
}
