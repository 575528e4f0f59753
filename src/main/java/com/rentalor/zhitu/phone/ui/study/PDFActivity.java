/*
 * Shows a lecture's PDF in a vudroid DocumentView, opened from a finished download, an existing
 * cache file, or a cache file fetched on a worker thread. The download resumes from a byte offset
 * saved in the database after every block, and it reports back through the main-thread handler,
 * which opens the finished file. Page changes update lecture.lastPos and send progress on every
 * callback. Log entries are sent when the document opens, after a one-second timer between quick
 * page turns, and on the back key, each tagged with a per-visit UUID. Every report goes to the
 * realtime calls when the network is up and to the offline calls otherwise.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.vudroid.core.DecodeServiceBase;
import org.vudroid.core.DocumentView;
import org.vudroid.core.events.CurrentPageListener;
import org.vudroid.core.events.DecodingProgressListener;
import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;
import org.vudroid.pdfdroid.codec.PdfContext;

/**
 * Receives page-change and decoding-progress events from the vudroid models that initPdf registers
 * it with.
 */
@SuppressLint({"HandlerLeak", "ShowToast"})
public class PDFActivity extends StudyBaseActivity implements CurrentPageListener, DecodingProgressListener {
	private final String TAG = "PDFActivity";
	private final int PDF_DOWN_OK = 1;
	private final int PDF_DOWN_FAIL = 2;
	private final int PDF_INDICATE_HIDDEN = 3;
	// Random id made once per onCreate and sent as the vs value with every log entry of this
	// visit.
	private String VSUUID = "";
	private DocumentView documentView;
	private RelativeLayout pdfLayout;
	private CurrentPageModel currentPageModel;
	private TextView pageNumberTxt;
	private Toast pageNumberToast;

	private DecodeServiceBase decodeService;
	
	// Set to -1 by onDestroy; the download loop keeps running only while it differs from -1.
	int downState;
	Thread loadTask;
	
	// Action code of the latest page change: 40 for forward, 30 for backward, 10 for the same
	// page; sent by the timer's onFinish.
	private String actionType = "";
	// 1 while a page timer is counting down, 0 once it has finished or before any page change.
	private int pageTag = 0;
	// True only when a second page change came while a timer was pending; onFinish then sends a
	// log entry.
	private boolean pageTagBoolean = false;
	private MyCountDownTimer pageTimer;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		VSUUID = UUID.randomUUID().toString();
		initView();
		app.addActivity(this);
	}
	
	private void initView() {
		initBaseView();
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		pdfLayout = (RelativeLayout)findViewById(R.id.pdf_layout);
		// With status 3 nothing is loaded and the page buttons stay unclickable.
		if (lecture.status == 3) {
			return;
		}
		initParams();
	}
	
	private void initParams() {
		// A finished download whose file still exists opens at once, with no spinner.
		if (lecture.downStatus == 3) {
			File file = new File(lecture.filePath);
			if (file.exists()) {
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				initPdf(lecture.filePath);
				return;
			}
		}
		// The spinner stays until the handler clears pdfLayout after a download finishes or fails.
		ProgressBar pBar = new ProgressBar(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		pdfLayout.addView(pBar, params);
		if (lecture.cacheDownStatus == 3) {
			File file = new File(lecture.cacheFilePath);
			if (file.exists()) {
				initPdf(lecture.cacheFilePath);
				return;
			}
		}
		startDownload();
	}
	
	private void initPdf(String fileName) {
		// Created once and reused; onDestroy recycles it.
		if (decodeService == null) {
			decodeService = new DecodeServiceBase(new PdfContext());
		}
		findViewById(R.id.last_btn).setClickable(true);
		findViewById(R.id.next_btn).setClickable(true);
		ZoomModel zoomModel = new ZoomModel();
		DecodingProgressModel progressModel = new DecodingProgressModel();
		progressModel.addEventListener(this);
		currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		documentView = new DocumentView(this, zoomModel, progressModel, currentPageModel);
		
		zoomModel.addEventListener(documentView);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pdfLayout.addView(documentView);
		documentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap toggles the indicator; showing it also schedules a hide after 2 seconds.
				if (indicateLayout.getVisibility() == View.VISIBLE) {
					indicateLayout.setVisibility(View.INVISIBLE);
				}else{
					indicateLayout.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(PDF_INDICATE_HIDDEN, 2000);
				}
			}
		});
		// Bottom-right label that currentPageChanged fills with the page text.
		pageNumberTxt = new TextView(this);
		pageNumberTxt.setBackgroundColor(0X446B656B);
		pageNumberTxt.setTextSize(18);
		pageNumberTxt.setTextColor(0XFF999999);
		RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		pageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		pageParams.setMargins(0, 0, 5, 5);
		pdfLayout.addView(pageNumberTxt, pageParams);
		try{
			decodeService.setContentResolver(getContentResolver());
			decodeService.setContainerView(documentView);
			documentView.setDecodeService(decodeService);
			decodeService.open(fileName);
			int page = 0;
			int max = decodeService.getPageCount();
			// Restores the 1-based lastPos as a 0-based page only when it is in range: lastPos 5
			// with 10 pages opens index 4, while lastPos 0 or 12 opens index 0.
			if (lecture.lastPos - 1 >=0 && (lecture.lastPos - 1) < max) {
				page = lecture.lastPos -1;
			}
			LogUtil.d(TAG, "pdf 最大页码   ："+max+", 当前页码  ："+page);
			decodeService.getEffectivePagesWidth();
			documentView.goToPage(page);
			documentView.showDocument();
			// Hides the indicator 3 seconds after the document is shown.
			handler.sendEmptyMessageDelayed(PDF_INDICATE_HIDDEN, 3000);
			
			// Logs action 10 for the opened page; offline, the progress is stored as well.
			if(app.isNetworkAvalible(getApplicationContext())){
				realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, lecture.itemType+"", lecture.lastPos+"", "10");
				LogUtil.d(TAG, "--------------------------------------------->起手请求oye");
			}else{
				offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
				log.setSi(lecture.courseSessionId);
				log.setVs(VSUUID);
				log.setItemId(lecture.lectureId);
				log.setIt(lecture.itemType+"");
				log.setSp(lecture.lastPos+"");
				log.setAt("10");
				log.setAd(app.getMillTime());
				offlineLogUpdate(log);
			}
			
			// A document of one page or fewer counts as finished on opening: lastPos becomes 1 and
			// isOver 2, unless isOver is already 2.
			if (max <= 1 && lecture.isOver != 2) {
				lecture.lastPos = 1;
				lecture.isOver = 2;
				if(app.isNetworkAvalible(getApplicationContext())){
					realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
				}else{
					offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure while opening or decoding shows a dialog whose button closes the
			// activity.
			pdfError();
		}
	}
	
	private void pdfError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("对不起")
		.setMessage("文档数据损坏,打开失败!")
		.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
	 
			public void onClick(DialogInterface dialog, int which) {
				PDFActivity.this.finish();				
			}
		});
		builder.setCancelable(true);
		builder.show();
	}
	@Override
	public void currentPageChanged(int pageIndex) {
		// Builds the 1-based page text: pageIndex 2 of 10 pages gives "3/10".
		String pageText = (pageIndex + 1) + "" + '/'
				+ decodeService.getPageCount();
		
		if (pageNumberToast != null) {
			pageNumberToast.setText(pageText);
		} else {
			pageNumberToast = Toast.makeText(this, pageText, 300);
		}
		pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		pageNumberTxt.setText(pageText);
		
		// Compares the stored 1-based position with the new page: lastPos 3 and pageIndex 4 (page
		// 5) gives 40.
		if(lecture.lastPos<pageIndex+1) {
			actionType = "40";
		}else if(lecture.lastPos>(pageIndex+1)) {
			actionType = "30";
		}else{
			actionType = "10";
		}
		// Only a real page change starts or restarts the one-second timer.
		if(lecture.lastPos != pageIndex+1){
			lecture.lastPos = pageIndex + 1;
			if (pageTag == 0) {
				if (pageTimer != null) {
					// With no timer pending, calling onFinish directly sends any log it still
					// holds before the timer is replaced; the new timer is quiet, so a single turn
					// sends no log entry.
					pageTimer.onFinish();
					pageTimer.cancel();
					pageTimer = null;
				}
				pageTimer = new MyCountDownTimer(1*1000, 10);
				pageTag = 1;
				pageTagBoolean = false;
				pageTimer.start();
			}else {
				// A change during a pending timer cancels it and starts a new one flagged to log,
				// so a burst of quick turns ends in one entry carrying the last page and action.
				if (pageTimer != null) {
					pageTimer.cancel();
					pageTimer = null;
					pageTag = 0;
				}
				pageTimer = new MyCountDownTimer(1*1000, 10);
				pageTag = 1;
				pageTagBoolean = true;
				pageTimer.start();
			}
		}
		
		// Progress is sent on every callback, even when the page did not change.
		if(app.isNetworkAvalible(getApplicationContext())){
			realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
		}else{
			offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
		}
		
	}
	
	@Override
	public void decodingProgressChanged(final int currentlyDecoding) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Runs on the UI thread; no pages decoding maps to 10000, the end of the window's
				// progress scale, and other counts are passed through.
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, currentlyDecoding == 0 ? 10000
						: currentlyDecoding);
				
			}
		});
	}
	
	private void startDownload() {
		// Runs the download off the UI thread and reports to the activity only through handler
		// messages.
		loadTask = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Any status but 1 (none yet, or a finished cache whose file is gone) starts a new
				// cache file: the path is built, the file created and status 1 saved before any
				// bytes are fetched, so the block below runs in the same pass.
				if(lecture.cacheDownStatus != 1){
					//更新下载状态
					lecture.cacheDownStatus = 1;
					lecture.cacheStart = 0;
					String path = new StringBuilder(String.valueOf(Constants.ZhiTu_Folder_Name)).append("files/").toString();
					// Cache path is the app folder plus files/<itemType>/<lectureId>.cache, e.g.
					// itemType 2 and lectureId 57 give files/2/57.cache.
					lecture.cacheFilePath =  new StringBuilder(path).append(lecture.itemType).append("/").append(lecture.lectureId).append(".cache").toString();
					File file = new File(lecture.cacheFilePath);	//文件路径
					if(!file.getParentFile().exists()){
						file.getParentFile().mkdirs();
					}
					if(!file.exists()){	//文件不存在创建文件
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					//更新下载状态
					dbManager.updateLectureCacheDownloadStatus(MyPreference.getLoginUserId(prefs),lecture.lectureId, lecture.cacheDownStatus, lecture.cacheFilePath);
				}
				if(lecture.cacheDownStatus == 1){
					InputStream is = null;
					BufferedInputStream bis = null;
					RandomAccessFile fos = null;
					HttpURLConnection conn = null;
					// Fills the URL placeholders {t} and {p} with f and 0, rewriting lecture.url
					// itself.
					lecture.url = lecture.url.replace("{t}", "f");
					lecture.url = lecture.url.replace("{p}", "0");
					try {
						URL url = new URL(lecture.url);
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5 * 1000);
						conn.setRequestMethod("GET");
						// Resumes from the stored byte offset: with cacheStart 8192 the file write
						// position moves to byte 8192 and the request asks for the bytes from there.
						int start = lecture.cacheStart ;
						// "rwd" mode writes each block's content to storage synchronously, so the
						// saved offset is not ahead of the data in the file.
						fos = new RandomAccessFile(lecture.cacheFilePath, "rwd");
						fos.seek(start);
						if (start > 0) {
							conn.setRequestProperty("Range", "bytes=" + start + "-");
						}
						is = conn.getInputStream();
						byte[] buffer = new byte[4096];
						int c = 0;
						bis = new BufferedInputStream(is,  4096);
						// 每写入一块后检查是否已停止下载
						do {
							// Reaching the end of the stream marks the cache as done (status 3),
							// saves it, and has the handler open the file.
							if(c == -1 || ((c = bis.read(buffer, 0, 4096)) == -1)){	//读到流末尾
								lecture.cacheDownStatus = 3;		//下载完成
								dbManager.updateLectureCacheDownloadStatus(MyPreference.getLoginUserId(prefs),lecture.lectureId, lecture.cacheDownStatus, lecture.cacheFilePath);
								handler.sendEmptyMessage(PDF_DOWN_OK);
								break;
							}
							fos.write(buffer, 0, c);
							start = start+c;
							// Saving the offset after every block lets a later run send a Range
							// header from where this one stopped.
							lecture.cacheStart = start;
							//更新下载起点
							dbManager.updateLectureCacheDownloadProgress(MyPreference.getLoginUserId(prefs),lecture.lectureId, lecture.cacheStart);						
						} while(downState != -1);
					} catch (Exception e) {
						e.printStackTrace();
						// On failure the status stays 1 and cacheStart keeps the last saved
						// offset.
						handler.sendEmptyMessage(PDF_DOWN_FAIL);
					}finally{
						try {
							if(is != null) is.close();
							if(bis != null) bis.close();
							if(fos != null) fos.close();
							if(conn != null) conn.disconnect();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		});
		loadTask.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (decodeService != null) {
			decodeService.recycle();
			decodeService = null;
		}
		// Stops the download loop after its current block; status stays 1, so the next open
		// resumes from the saved offset.
		downState = -1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key logs action 50 with the current page, closes the activity, and consumes the
		// event; other keys go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.d(TAG, "用户点击了返回键");
			if(app.isNetworkAvalible(PDFActivity.this)){
				realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, lecture.itemType+"", lecture.lastPos+"", "50");
			}else{
				log.setSi(lecture.courseSessionId);
				log.setVs(VSUUID);
				log.setItemId(lecture.lectureId);
				log.setIt(lecture.itemType+"");
				log.setSp(lecture.lastPos+"");
				log.setAt("50");
				log.setAd(app.getMillTime());
				offlineLogUpdate(log);
			}
			LogUtil.d(TAG, "--------------------------------------------->结束请求oye");
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// Created with the activity on the main thread, so messages sent by the download thread are
	// handled on the UI thread.
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == PDF_DOWN_OK){
				// Clears the spinner before initPdf adds the document view and page label.
				pdfLayout.removeAllViews();
				initPdf(lecture.cacheFilePath);
			}else if(msg.what == PDF_DOWN_FAIL){
				// The spinner goes; opening the document again resumes the download.
				pdfLayout.removeAllViews();
				Toast.makeText(PDFActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
			}else if(msg.what == PDF_INDICATE_HIDDEN){
				// Handles both the 2-second hide from a tap and the 3-second hide after opening;
				// already hidden does nothing.
				if(indicateLayout.getVisibility() == View.VISIBLE){
					indicateLayout.setVisibility(View.INVISIBLE);
				}
			}
		}
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The statistics SDK's onResume and onPause calls are paired with the activity lifecycle.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	// One-second timer that debounces page-turn logging; onTick does nothing, so only onFinish
	// matters.
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clears pageTag first so the next page change starts a fresh quiet timer.
			pageTag = 0;
			if (pageTagBoolean) {
				pageTagBoolean = false;
				if(app.isNetworkAvalible(getApplicationContext())){
					realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, lecture.itemType+"", lecture.lastPos+"", actionType);
					LogUtil.d(TAG, "--------------------------------------------->快速请求oye");
				}else{
					offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
					log.setSi(lecture.courseSessionId);
					log.setVs(VSUUID);
					log.setItemId(lecture.lectureId);
					log.setIt(lecture.itemType+"");
					log.setSp(lecture.lastPos+"");
					log.setAt(actionType);
					log.setAd(app.getMillTime());
					offlineLogUpdate(log);
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
}
