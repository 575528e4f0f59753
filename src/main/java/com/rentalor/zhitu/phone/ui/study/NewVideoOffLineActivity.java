/*
 * Plays one lecture's video with Vitamio's VideoView. It uses the local file when downStatus is 3
 * and that file exists; otherwise it streams lecture.url and downloads any subtitles not yet
 * stored. Once the player is prepared, it resumes at lecture.lastPos and myHandler runs a 200 ms
 * tick that moves the seek bar and raises lecture.maxPos. Each time the position moves more than 8
 * seconds from the last save, the tick pushes progress, using the online call or the offline store
 * depending on the network. Start, pause, seek direction, completion and the back key each set the
 * event code `at` and post PROGRESS_LOG_LINE, so a log entry is sent carrying the per-instance id
 * VSUUID. The subtitle and speed popups are toggled so that at most one of them is shown.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.rentalor.zhitu.phone.widget.PreferenceUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Listeners and both handlers share the fields below, chiefly currentPosition, duration, at and
 * the lecture's lastPos and maxPos, and all of them run on the main thread.
 */
@SuppressLint("HandlerLeak")
public class NewVideoOffLineActivity extends StudyBaseActivity {
	private final String TAG = "VideoActivity";
	
	/**
	 * Set true in onPrepared and false on error; while true, onProgressChanged also reacts to the
	 * tick's own setProgress calls, not just to drags.
	 */
	private boolean isPrepared = false;
	/**
	 * True between the start and end of a seek bar touch; myHandler skips its periodic progress
	 * save while it is set.
	 */
	private boolean mDragging;
	/**
	 * Codes 1 and 2 are tick messages, one per source, and bindVideoListener receives the one to
	 * use; code 3 posts an event log; code 4 is handled only by subHandler.
	 */
	private static final int PROGRESS_CHANGED_ONLINE = 1; 	//在线播放的进度条更新
	private static final int PROGRESS_CHANGED_OFFLINE = 2; 	//离线播放的进度条更新
	private static final int PROGRESS_LOG_LINE = 3;
	private static final int SUBTITLE_LINE = 4;
	
	/**
	 * Delay in milliseconds between ticks, so the bar refreshes five times a second.
	 */
	private final int FLUSH_PROGRESS_GAP = 200;
	
	private RelativeLayout controLayout;
	private RelativeLayout relayout_sub, relayout_mul;
	private TextView durationTv, hasplayedTv;
	private SeekBar seekBar;
	private Button pauseBtn;
	private ImageButton playBtn;
	/**
	 * Position in milliseconds. The seek bar listener and the play button write it, and
	 * onStopTrackingTouch seeks to it.
	 */
	private int currentPosition;
	/**
	 * Zero until onPrepared; myHandler ignores every message while it is zero, which also keeps
	 * its divisions by duration from running on zero.
	 */
	private int duration;
	private RelativeLayout videoLayout;

	private VideoView videoPlayer;
	private TextView textsub;
	private TextView text_sub, text_mul;

	private LinearLayout linear_sub_pop, linear_mul_pop;

	private boolean videoError = false;
	/**
	 * Subtitle rows loaded from dbManager. Because SubAdapter inserts the "关闭" row at index 0 of
	 * this same list, list positions equal ListView positions.
	 */
	private List<Map<String, String>> newList;
	private ListView subListView;
	private SubAdapter adapter;
	/**
	 * A 32-character hex string made from a random UUID with its dashes removed; each onCreate
	 * replaces it, and every log entry carries it.
	 */
	private static String VSUUID;
	/**
	 * Event code read by the PROGRESS_LOG_LINE case when that message runs, so it must be assigned
	 * before the message is posted.
	 */
	private String at = "";
	
	
	private RelativeLayout relayout_1, relayout_2, relayout_3, relayout_4, relayout_5, relayout_6, relayout_7;
	
	/**
	 * oldpath holds the stored path of the subtitle at index 0; oldIsPath becomes true once any
	 * stored subtitle is found, and onPrepared attaches oldpath only then.
	 */
	private String oldpath = "";
	private boolean oldIsPath = false;

	/**
	 * seekPos is the position before the latest progress change and picks log code 30 or 40 on
	 * release; last is the position at the previous periodic save.
	 */
	int seekPos = 0;
	int last = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before any layout, VSUUID or activity registration when the Vitamio libraries
		// are not ready.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		// Keeps the display on for the whole playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video);
		
		VSUUID = (UUID.randomUUID().toString()).replace("-", "");
		
		initView();
		
		app.addActivity(this);
	}

	/**
	 * Binds all views and listeners. Previous and next stay unclickable until a source is chosen,
	 * and no source is loaded when lecture.status is 3.
	 */
	private void initView() {
		initBaseView();
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		
		relayout_sub = (RelativeLayout) findViewById(R.id.mediacontroller_zimulayout);
		relayout_sub.setOnClickListener(relayout_sub_click);
		relayout_sub.setFocusable(false);

		relayout_mul = (RelativeLayout) findViewById(R.id.mediacontroller_multiplelayout);
		relayout_mul.setOnClickListener(relayout_mul_click);

		textsub = (TextView) findViewById(R.id.textsub);

		linear_sub_pop = (LinearLayout) findViewById(R.id.popup_view_cont);
		subListView = (ListView) findViewById(R.id.sublistView);
		// Position 0 is the "关闭" row, which hides the subtitle text; any other position indexes
		// newList directly, because the adapter and newList share one list.
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {				
					textsub.setVisibility(View.GONE);
					text_sub.setText("关闭");
				} else {
					if (newList != null && newList.size() != 0) {					
						textsub.setVisibility(View.VISIBLE);
						videoPlayer.addTimedTextSource(newList.get(position).get("path"));
						videoPlayer.setTimedTextShown(true);
						text_sub.setText(newList.get(position).get("label"));
					}
				}
				if (linear_sub_pop.isShown()) {
					linear_sub_pop.setVisibility(View.GONE);
				}
			}
		});

		linear_mul_pop = (LinearLayout) findViewById(R.id.popup_view_multiple);
		relayout_6 = (RelativeLayout) findViewById(R.id.layout_multiple6);
		relayout_6.setOnClickListener(relayout_6_click);
		relayout_7 = (RelativeLayout) findViewById(R.id.layout_multiple7);
		relayout_7.setOnClickListener(relayout_7_click);
		relayout_5 = (RelativeLayout) findViewById(R.id.layout_multiple5);
		relayout_5.setOnClickListener(relayout_5_click);
		relayout_4 = (RelativeLayout) findViewById(R.id.layout_multiple4);
		relayout_4.setOnClickListener(relayout_4_click);
		relayout_3 = (RelativeLayout) findViewById(R.id.layout_multiple3);
		relayout_3.setOnClickListener(relayout_3_click);
		relayout_2 = (RelativeLayout) findViewById(R.id.layout_multiple2);
		relayout_2.setOnClickListener(relayout_2_click);
		relayout_1 = (RelativeLayout) findViewById(R.id.layout_multiple1);
		relayout_1.setOnClickListener(relayout_1_click);
		
		text_mul = (TextView) findViewById(R.id.mediacontroller_multiple);

		text_sub = (TextView) findViewById(R.id.mediacontroller_zimu);

		pauseBtn = (Button)findViewById(R.id.video_pause_btn);
		
		videoPlayer = (VideoView) findViewById(R.id.onlie_videoview);
		// Only text subtitles are shown, written into textsub; the bitmap callback is left empty.
		videoPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
			
			@Override
			public void onTimedTextUpdate(byte[] pixels, int width, int height) {				
			}
			
			@Override
			public void onTimedText(String text) {
				textsub.setText(text);
			}
		});
		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView) findViewById(R.id.video_duration);
		hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
		// With a maximum of 1000, progress is in thousandths of the duration; myHandler and
		// onProgressChanged both convert with this scale.
		seekBar.setMax(1000);
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		// A tap on the video toggles the control bar and the indicator together and always closes
		// both popups.
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controLayout.getVisibility() == View.VISIBLE) {
					controLayout.setVisibility(View.INVISIBLE);
					indicateLayout.setVisibility(View.INVISIBLE);
				} else {
					controLayout.setVisibility(View.VISIBLE);
					indicateLayout.setVisibility(View.VISIBLE);
				}

				linear_sub_pop.setVisibility(View.GONE);
				linear_mul_pop.setVisibility(View.GONE);
			}
		});
		if (lecture.status != 3) {
			initParams();
		}
	}

	private void initParams() {

		LogUtil.d(TAG, "VideoOffLineActivity " + "初始化参数" + " " + lecture.toPrint());
		
		LogUtil.d(TAG, "VideoOffLineActivity " + "初始化参数" + "  isOver:" + lecture.isOver);
		
		currentPosition = 0;
		// The local path is taken only when downStatus is 3 and the file is present; otherwise
		// control falls through to streaming, even with downStatus 3.
		if (lecture.downStatus == 3) {
			File file = new File(lecture.filePath);
			if (file.exists()) {
				
				LogUtil.d(TAG, "视频 走 离线 -----------------");
				
				// For a local file, previous and next are enabled at once; for a stream they are
				// enabled in onPrepared, once the spinner is found.
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				
				// For each subtitle code with a stored path, the whole list is reloaded from the
				// database and the adapter is rebuilt, so the last match decides what the list
				// shows.
				if (lecture.subList != null && lecture.subList.size() != 0) {
					for (int i = 0; i < lecture.subList.size(); i++) {
						
						final int tag = i;
						final String path_tag = lecture.subList.get(i).get("code");
						
						String oldspath = dbManager.getSubtitle(lecture.userId, lecture.lectureId, path_tag);

						if (!"".equals(oldspath)) {
							oldIsPath = true;
							if(tag==0){
								oldpath = oldspath;
							}
							newList = dbManager.getSubtitle(lecture.userId, lecture.lectureId);

							if (!(newList == null || (newList.size() == 0))) {
								adapter = new SubAdapter(NewVideoOffLineActivity.this, newList);
								subListView.setAdapter(adapter);
								relayout_sub.setFocusable(true);
								// Index 1 is the first real subtitle, because the SubAdapter
								// constructor just put "关闭" at index 0.
								text_sub.setText(newList.get(1).get("label"));
							}

						} else {
							text_sub.setText("无字幕");
							relayout_sub.setClickable(false);
						}
						
					}
					
				} else {
					text_sub.setText("无字幕");
					relayout_sub.setClickable(false);
				}
				// The offline tick code is bound, and the return skips both the subtitle downloads
				// and the stream setup below.
				videoPlayer.setVideoPath(lecture.filePath);
				videoPlayer.requestFocus();
				bindVideoListener(false, PROGRESS_CHANGED_OFFLINE);
				videoPlayer.start();
				return;
			}
		}
		
		
		// Subtitles without a stored path are downloaded to sdCachePath/lectureId/code/name; those
		// already stored are used as in the local branch.
		if (lecture.subList != null && lecture.subList.size() != 0) {
			for (int i = 0; i < lecture.subList.size(); i++) {

				final int tag = i;
				final String path_tag = lecture.subList.get(i).get("code");
				final String name = lecture.subList.get(i).get("name");
				final String path = Constants.sdCachePath + lecture.lectureId + "/" + path_tag + "/" + name;

				String oldspath = dbManager.getSubtitle(lecture.userId, lecture.lectureId, path_tag);

				if ("".equals(oldspath)) {
					HttpUtils http = new HttpUtils();

					http.download(lecture.subList.get(i).get("url"), path, false, false, new RequestCallBack<File>() {

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// Stores the downloaded path and then notifies subHandler. Only the
							// subtitle at index 0 puts its path in msg.obj, so only that one is
							// attached automatically; the others only refresh the list.
							dbManager.updateSub(lecture.userId, lecture, path_tag, responseInfo.result.getPath());
							Message msg = new Message();
							if(tag==0){
								msg.obj = responseInfo.result.getPath();
							}
							msg.what=SUBTITLE_LINE;
							subHandler.sendMessageAtTime(msg, 500);
						}

						// A failed download is ignored, so that subtitle never appears in the
						// list.
						@Override
						public void onFailure(HttpException error, String msg) {
						}
					});

				} else {
					oldIsPath = true;
					if(tag==0){
						oldpath = oldspath;
					}
					newList = dbManager.getSubtitle(lecture.userId, lecture.lectureId);

					if (!(newList == null || (newList.size() == 0))) {
						adapter = new SubAdapter(NewVideoOffLineActivity.this, newList);
						subListView.setAdapter(adapter);
						relayout_sub.setFocusable(true);
						text_sub.setText(newList.get(1).get("label"));
					}
				}
			}
		} else {
			text_sub.setText("无字幕");
			relayout_sub.setFocusable(false);
		}
		
		// With an empty url, a toast is shown and no source or listener is bound, so the controls
		// do nothing.
		if (!StringUtil.isEmpty(lecture.url)) {
			videoPlayer.setVideoPath(lecture.url);
			videoPlayer.requestFocus();
			bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
			videoPlayer.start();

		} else {
			Toast.makeText(this, "视频地址有误", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs on the main thread after each subtitle download; it attaches the path when one was sent
	 * and rebuilds the list from the database so it holds every subtitle stored so far.
	 */
	@SuppressLint("HandlerLeak")
	Handler subHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBTITLE_LINE:
				
				String path =  (String)msg.obj;
				if(path != null && !path.equals("")){
					videoPlayer.addTimedTextSource(path);
					videoPlayer.setTimedTextShown(true);
				}

				newList = dbManager.getSubtitle(lecture.userId, lecture.lectureId);

				if (!(newList == null | (newList.size() == 0))) {
					adapter = new SubAdapter(NewVideoOffLineActivity.this, newList);
					subListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
				relayout_sub.setFocusable(true);
				break;

			default:
				break;
			}

		}
	};

	
	/**
	 * Called between setVideoPath and start. isOnline adds a loading spinner that onPrepared
	 * hides; msgWhat is the tick code shared by the play button, the seek bar and onPrepared.
	 */
	private void bindVideoListener(final boolean isOnline, final int msgWhat) {
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		// Clears isPrepared and sets videoError, which the completion listener reads to save
		// progress without marking the lecture over; the dialog's button closes the activity.
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
				videoPlayer.stopPlayback();
				isPrepared = false;
				videoError = true;
				LogUtil.d("mjh----->视频播放失败", what + "     ");
				new AlertDialog.Builder(NewVideoOffLineActivity.this)
						.setTitle("对不起")
						.setMessage("视频播放失败，请稍候重试!")
						.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								videoPlayer.stopPlayback();
								finish();
							}
						}).setCancelable(true).show();
				return false;
			}
		});
		if (isOnline) {
			// The spinner is centered (-1 is RelativeLayout.TRUE) and tagged so that onPrepared
			// can find it again by that tag.
			final ProgressBar pBar = new ProgressBar(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			pBar.setTag("progressbar");
			videoLayout.addView(pBar, params);
		}
		
		
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(io.vov.vitamio.MediaPlayer arg0) {
				if (isOnline) {
					final View pBar = (View) videoLayout.findViewWithTag("progressbar");
					if (pBar != null) {
						pBar.setVisibility(View.INVISIBLE);	
						findViewById(R.id.last_btn).setClickable(true);
						findViewById(R.id.next_btn).setClickable(true);
					}
				}
				// A subtitle that was already stored is attached only once the player has
				// prepared.
				if(oldIsPath){
					videoPlayer.addTimedTextSource(oldpath);
					videoPlayer.setTimedTextShown(true);
				}
				duration = (int) videoPlayer.getDuration();
				durationTv.setText("/" + getFormatTime(duration));

				// When the saved position is within 1.5 s of the end, playback restarts from 0;
				// for example, duration 600000 and lastPos 599000 give 1000 < 1500, so lastPos
				// becomes 0.
				if (duration - lecture.lastPos < 1500) {
					lecture.lastPos = 0;
				}
				videoPlayer.start();
				isPrepared = true;
				videoPlayer.seekTo(lecture.lastPos);
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				
				// The tick of this source, the one pause and drags stop and start.
				myHandler.sendEmptyMessage(msgWhat);
				// Code 10 is logged whenever playback starts, here and in the play button.
				at = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				
				if(isOnline){
					
					LogUtil.d(TAG, "在线准备好了~~~~~ ");
				}else{
					
					LogUtil.d(TAG, "离线准备好了~~~~~ ");
				}
				LogUtil.d(TAG, "duration:" + duration + ", lastPos:" + lecture.lastPos + ", maxDuration:" +lecture.maxPos);
				LogUtil.d(TAG, "isOver:" + lecture.isOver);
				
			}
		});
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(io.vov.vitamio.MediaPlayer arg0) {
				if (isOnline) {

					LogUtil.d(TAG, "在线   播放完成 ~~~");

				}else{

					LogUtil.d(TAG, "离线   播放完成 ~~~");

				}
				// The "nextTag" setting equal to "1" moves on to the next lecture; any other value
				// rewinds to 0 and shows the pause overlay.
				if (PreferenceUtil.getValue(NewVideoOffLineActivity.this, "Setting", "nextTag", "0").equals("1")) {
					toNextLecture();
				} else {
					currentPosition = duration;
					playBtn.setImageResource(R.drawable.srudy_video_play);
					videoPlayer.seekTo(0);
					// After an error, lastPos is kept, so the progress saved below is the point
					// that was reached.
					if (!videoError) lecture.lastPos = 0;
					pauseBtn.setVisibility(View.VISIBLE);
					if(videoError){   //视频播放出错
						
						if (app.isNetworkAvalible(NewVideoOffLineActivity.this)) {
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
						}
					}else{
						// Normal completion marks the lecture as over, which also removes the
						// maxPos limit on seeking, then saves progress and logs code 50.
						lecture.isOver = 1;

						if (app.isNetworkAvalible(NewVideoOffLineActivity.this)) {
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
							at = "50";
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
							at = "50";
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						}
					}
					if (!seekBar.isEnabled()) {
						seekBar.setEnabled(true);
					}
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean manualChange) {
				if (manualChange || isPrepared) {
					// Because the tick's setProgress also lands here once prepared, seekPos ends
					// up holding the position from the previous progress change, which on release
					// is the position before the drag.
					seekPos = currentPosition;
					// The bar runs from 0 to 1000, so progress maps to milliseconds in proportion;
					// with duration 200000 and progress 250, the target is 200000 * 250 / 1000 =
					// 50000. The previous position is kept in seekPos first so that on release the
					// drag direction can be told apart.
					currentPosition = (int) ((long) duration * arg1 / 1000);
					// Until the lecture is over, seeking cannot pass the furthest point reached;
					// for example, maxPos 30000 and a target of 50000 give 30000.
					if (lecture.isOver == 0) {					
						if (currentPosition > lecture.maxPos) {
							currentPosition = lecture.maxPos;
						}
					}
					hasplayedTv.setText(getFormatTime(currentPosition));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// Stops the tick so that it does not move the bar under the finger.
				mDragging = true;
				myHandler.removeMessages(msgWhat);
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {  //拖动进度条
				mDragging = false;
				// Seeks, restarts the tick and logs code 30 when moved backward (seekPos >
				// currentPosition), otherwise code 40.
				videoPlayer.seekTo(currentPosition);
				myHandler.sendEmptyMessage(msgWhat);
				if(seekPos > currentPosition){
					at = "30";
				}else{
					at = "40";
				}
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(duration != 0){
				int cur = 0;
				switch (msg.what) {
				case PROGRESS_CHANGED_ONLINE: {
					cur = (int) videoPlayer.getCurrentPosition();
					// 1000L keeps the product in long: in int, 1000 * cur overflows beyond 2147483
					// ms. For example, cur 45000 with duration 180000 gives 250.
					int pos = (int) (1000L * cur / duration);
					seekBar.setProgress(pos);
					int bufferPercent = videoPlayer.getBufferPercentage();
					// The buffer percentage from 0 to 100 is multiplied by 10 to fit the 0–1000
					// bar.
					seekBar.setSecondaryProgress(bufferPercent * 10);
					hasplayedTv.setText(getFormatTime(cur));

					// The next tick is scheduled only while cur lies between 0 and duration;
					// lastPos follows only positive positions.
					if (duration > 0 && cur <= duration && cur >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE, FLUSH_PROGRESS_GAP);

						if (cur > 0) {
							lecture.lastPos = cur;
						}
					}
					break;
				}

				case PROGRESS_CHANGED_OFFLINE: {
					cur = (int) videoPlayer.getCurrentPosition();
					int pos = (int) (1000L * cur / duration);
					seekBar.setProgress(pos);
					hasplayedTv.setText(getFormatTime(cur));

					if (duration > 0 && cur <= duration && cur >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE, FLUSH_PROGRESS_GAP);
						if (cur > 0) {
							lecture.lastPos = cur;
						}
					}
					break;
				}
				// Sends the event code in at with the current position, directly when online or
				// through the shared log object when offline.
				case PROGRESS_LOG_LINE:
					cur = (int) videoPlayer.getCurrentPosition();

					if (app.isNetworkAvalible(NewVideoOffLineActivity.this)) {
						realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, lecture.itemType + "", cur + "", at);
					}else{
						
						log.setSi(lecture.courseSessionId);
						log.setVs(VSUUID);
						log.setItemId(lecture.lectureId);
						log.setIt(lecture.itemType+"");
						log.setSp(cur+"");
						log.setAt(at);
						log.setAd(app.getMillTime());
						
						offlineLogUpdate(log);
					}
					break;
				}
				// maxPos only grows, whichever message ran.
				if (cur > lecture.maxPos) {
					lecture.maxPos = cur;
				}

				if (!mDragging) {
					// Saves when the position moved more than 8 s since the last save; for
					// example, last 10000 and cur 18500 differ by 8500, so it saves and sets last
					// to 18500. A long backward seek triggers a save at once. Each save also hides
					// the controls and popups.
					if (Math.abs(last - cur) > 8000 && cur>0) {
						lecture.lastPos = cur;
						last = cur;
						if (app.isNetworkAvalible(NewVideoOffLineActivity.this)) {
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.meta);
						} else {

							offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.meta);
						}

						controLayout.setVisibility(View.INVISIBLE);
						indicateLayout.setVisibility(View.INVISIBLE);
						if (linear_sub_pop.isShown()) {
							linear_sub_pop.setVisibility(View.GONE);
						}

						if (linear_mul_pop.isShown()) {
							linear_mul_pop.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	};

	/**
	 * 播放与暂停的回调
	 */
	class PlayControlListener implements View.OnClickListener {

		/**
		 * The tick code that this button stops on pause and restarts on resume.
		 */
		private int msgWhat;

		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}

		@Override
		public void onClick(View view) {
			// On pause, the pending tick is removed so the bar freezes, and code 20 is logged.
			currentPosition = (int) videoPlayer.getCurrentPosition();

			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				if (myHandler.hasMessages(msgWhat)) {
					myHandler.removeMessages(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_play);
				at = "20";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
			} else {
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();
				
				at = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				// A tick is posted only when none is pending, since two chains would refresh twice
				// as often.
				if (!myHandler.hasMessages(msgWhat)) {
					myHandler.sendEmptyMessage(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				if (!videoPlayer.hasFocus()) {
					videoPlayer.requestFocus();
				}

			}
		}
	}

	/**
	 * Its constructor inserts the "关闭" row at index 0 of the caller's list itself, so the caller's
	 * list gains that row too.
	 */
	class SubAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Map<String, String>> list;

		private SubAdapter(Context context, List<Map<String, String>> li) {
			inflater = LayoutInflater.from(context);
			// 第一项固定为“关闭”字幕
			Map<String, String> map = new HashMap<String, String>();
			map.put("label", "关闭");
			li.add(0, map);
			list = li;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows through a ViewHolder kept in the view's tag.
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.download_pop_menu_item, null);
				vh.groupItem = (TextView) convertView.findViewById(R.id.textView);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			vh.groupItem.setText(list.get(position).get("label"));
			convertView.setTag(vh);
			return convertView;
		}

		private class ViewHolder {
			TextView groupItem;
		}
	}

	private View.OnClickListener relayout_sub_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The speed popup is closed first, so at most one popup is visible.
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
			if (linear_sub_pop.isShown()) {
				linear_sub_pop.setVisibility(View.GONE);
			} else {
				linear_sub_pop.setVisibility(View.VISIBLE);
			}

		}
	};

	private View.OnClickListener relayout_mul_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The subtitle popup is closed first, mirroring the subtitle toggle.
			if (linear_sub_pop.isShown()) {
				linear_sub_pop.setVisibility(View.GONE);
			}
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			} else {
				linear_mul_pop.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Speed rows map as: 5 → 0.5, 6 → 0.75, 4 → 1.0, 7 → 1.25, 3 → 1.5, 2 → 1.75, 1 → 2.0. Each
	 * sets the speed and its label, then closes the popup.
	 */
	private View.OnClickListener relayout_5_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(0.5f);
			text_mul.setText("0.5X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener relayout_6_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(0.75f);
			text_mul.setText("0.75X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener relayout_4_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Normal speed is shown as "正常" rather than as a multiplier.
			videoPlayer.setPlaybackSpeed(1.0f);
			text_mul.setText("正常");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener relayout_7_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.25f);
			text_mul.setText("1.25X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener relayout_3_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.5f);
			text_mul.setText("1.5X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener relayout_2_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.75f);
			text_mul.setText("1.75X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}

		}
	};
	private View.OnClickListener relayout_1_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(2.0f);
			text_mul.setText("2.0X");
			if (linear_mul_pop.isShown()) {
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back logs code 50 with the current position, then stops playback and finishes; the key
		// is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			LogUtil.d(TAG, "用户点击了返回键");
			
			if (videoPlayer != null) {
				
				LogUtil.d(TAG, "videoPlayer.stopPlayback();");
				
				if (app.isNetworkAvalible(NewVideoOffLineActivity.this)) {
					at = "50";
					realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, lecture.itemType + "",videoPlayer.getCurrentPosition() + "", at);
				}else{
					at = "50";
					log.setSi(lecture.courseSessionId);
					log.setVs(VSUUID);
					log.setItemId(lecture.lectureId);
					log.setIt(lecture.itemType+"");
					log.setSp(videoPlayer.getCurrentPosition()+"");
					log.setAt(at);
					log.setAd(app.getMillTime());

					offlineLogUpdate(log);
				}
				videoPlayer.pause();
				videoPlayer.stopPlayback();
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onDestroy() {
		// Pending handler messages are removed before the player stops, so no tick or log touches
		// a stopped player.
		myHandler.removeCallbacksAndMessages(null);
		if(videoPlayer!=null){
			videoPlayer.stopPlayback();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground pauses playback; StatService page tracking is paired between
		// onResume and onPause.
		videoPlayer.pause();
		StatService.onPause(this);
	}
}
