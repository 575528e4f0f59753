/*
 * Plays a lecture video, from a downloaded local file when one exists and otherwise by streaming
 * its URL, while keeping the lecture's resume position (lastPos), furthest position (maxPos) and
 * finished flag (isOver) up to date. onCreate calls initView, which calls initParams; initParams
 * picks the source and calls bindVideoListener to wire the buttons, seek bar and player callbacks.
 * One Handler runs a 200 ms refresh loop and sends play-log lines tagged with the action code in
 * at and the session id VSUUID. It also saves progress after any jump of more than 8 seconds.
 * Saves and log lines go to the real-time update methods when the network is available and to the
 * offline ones when it is not.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.util.LogUtil;

import java.io.File;
import java.util.UUID;

/***
 * 视频播放控制类
 */
@SuppressLint("HandlerLeak")
public class VideoOffLineActivity extends StudyBaseActivity{
	private final String TAG = "VideoActivity";
	private VideoView videoPlayer;
	private ImageButton playBtn;
	private Button pauseBtn;
	private TextView hasplayedTv;
	private TextView durationTv;
	private SeekBar seekBar;
	
	/** 是否可以播放，根据视频异常进行判断：如果异常为true；否则为false */
	private boolean videoError = false;
	private RelativeLayout controLayout; 
	
	private RelativeLayout videoLayout;

	/** 当前播放位置（毫秒） */
	private int currentPosition;
	/** 视频总时长（毫秒） */
	private int duration;
	/** 视频是否已准备好 */
	private boolean isPrepared = false;
	/** 进度刷新间隔（毫秒） */
	private final int FLUSH_PROGRESS_GAP = 200;

	/**
	 * Each refresh message reschedules itself with the same type; the online type also draws
	 * buffered progress on the seek bar.
	 */
	private static final int PROGRESS_CHANGED_ONLINE = 1;
	private static final int PROGRESS_CHANGED_OFFLINE = 2;
	private static final int PROGRESS_LOG_LINE = 3;
	
	/**
	 * Session id sent with every log line; it is static, so all instances share the value set by
	 * the most recent onCreate.
	 */
	private static String VSUUID;
	/**
	 * Action code for the next log line: 10 start or resume, 20 pause, 30 drag back, 40 drag
	 * forward, 50 exit; the handler reads it when the message is handled, not when it is sent.
	 */
	private String at = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//限制屏幕一直亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.offvideo);
		
		// A random UUID with its dashes removed, giving 32 hex characters.
		VSUUID = UUID.randomUUID().toString().replace("-", "");
		
		initView();

		app.addActivity(this);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		initBaseView();
		// Last and next stay unclickable until a source is usable: at once for a local file, or in
		// onPrepared when streaming.
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		pauseBtn = (Button) findViewById(R.id.video_pause_btn);
		videoPlayer = (VideoView) findViewById(R.id.offlie_videoview);
		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		// 控制盘区
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar); // 进度条
		durationTv = (TextView) findViewById(R.id.video_duration);
		hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
		// 一定要设置进度条的最大值
		seekBar.setMax(1000);
		
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		// Tapping the video shows or hides the control and indicator layouts together.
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
			}
		});
		
		// When status is 3 no source is set and no listeners are bound, so the play and pause
		// buttons do nothing.
		if (lecture.status != 3) {
			// 初始化参数
			initParams();
		}
	}
	
	private void initParams(){
		
		LogUtil.d(TAG, "VideoOffLineActivity 初始化参数 " + lecture.toPrint());
		LogUtil.d(TAG, "VideoOffLineActivity 初始化参数  isOver:" + lecture.isOver);
		// 当前播放位置,就是播到了视频的哪个地方
		currentPosition = 0;
		// The local file is used only when downStatus is 3 and the file exists; otherwise playback
		// falls through to streaming lecture.url.
		if (lecture.downStatus == 3) {
			File file = new File(lecture.filePath);
			if (file.exists()) {
				LogUtil.d(TAG, "视频 走 离线 -----------------");
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				videoPlayer.setVideoPath(lecture.filePath);
				videoPlayer.requestFocus();
				bindVideoListener(false, PROGRESS_CHANGED_OFFLINE);
				videoPlayer.start();
				return;
			}
		}
		// 将我们要播放的URL转化为URI
		Uri uri = Uri.parse(lecture.url);
		LogUtil.d(TAG, "公网    Uri: " + uri );
		
		videoPlayer.setVideoURI(uri);
		videoPlayer.requestFocus();
		bindVideoListener(true,PROGRESS_CHANGED_ONLINE);
		videoPlayer.start();
	}
	
	/**
	 * 绑定播放相关的监听器
	 */
	private void bindVideoListener(final boolean isOnline,final int msgWhat) {
		
		// Both buttons get the same toggle logic, each carrying the refresh message type of the
		// chosen source.
		playBtn.setOnClickListener(new PlayControlListener(msgWhat)); 
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		
		// 播放出错时停止播放，提示后退出
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				videoPlayer.stopPlayback();
				isPrepared = false;
				videoError = true;
				LogUtil.d("debug----->视频播放失败",what+"     ");
				
				new AlertDialog.Builder(VideoOffLineActivity.this).setTitle("对不起").setMessage(
				"视频播放失败，请稍候重试!").setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								videoPlayer.stopPlayback();
								finish();
							}
						}).setCancelable(true).show();
				// Returning false makes MediaPlayer also call the completion listener, which is
				// why onCompletion checks videoError.
				return false;
			}
		});
		// A centered spinner is shown only while a stream prepares; onPrepared finds it again by
		// its tag and hides it.
		if (isOnline) {
			final ProgressBar pBar = new ProgressBar(VideoOffLineActivity.this);
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			pBar.setTag("progressbar");
			videoLayout.addView(pBar, params);
		}
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				if (isOnline) {
					View pBar = videoLayout.findViewWithTag("progressbar");
					if (pBar != null) {
						pBar.setVisibility(View.INVISIBLE);
						findViewById(R.id.last_btn).setClickable(true);
						findViewById(R.id.next_btn).setClickable(true);
					}
				}
				
				duration = videoPlayer.getDuration();
				durationTv.setText(getFormatTime(duration));
				
				// A resume point within 1.5 s of the end restarts from 0, e.g. duration 60000 and
				// lastPos 59000 differ by 1000.
				if (duration - lecture.lastPos < 1500) {
					lecture.lastPos = 0;
				}
				
				// isPrepared lets handler-driven seek bar updates reach onProgressChanged, and the
				// first refresh message starts the loop that tracks lastPos.
				videoPlayer.start();
				isPrepared = true;
				// 将上次停留的时间，在视频准备好了以后seek到该时间
				videoPlayer.seekTo(lecture.lastPos);
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				// The refresh message of this source, the one drags and buttons stop and start.
				myHandler.sendEmptyMessage(msgWhat);
				// 播放日志
				at = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				if (isOnline) {
					LogUtil.d(TAG, "在线准备好了~~~~~ ");
				}else {
					LogUtil.d(TAG, "离线准备好了~~~~~ ");
				}
				LogUtil.d(TAG,  "duration:" + duration + ", lastPos:" + lecture.lastPos
							+ ", maxDuration:" + lecture.maxPos);
				LogUtil.d(TAG,  "isOver:" + lecture.isOver);
			}
		});
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			public void onCompletion(MediaPlayer mp) {
				if (isOnline) {
					LogUtil.d(TAG, "在线   播放完成 ~~~");
				}else{
					LogUtil.d(TAG, "离线   播放完成 ~~~");
				}
				// 如果设置了自动播放下一个，则跳转到下一个视频
				if(app.settingnext){
					toNextLecture();
				}else{
					// Without auto-advance the player returns to its start, shows the play icon
					// and the pause overlay, and saves progress.
					currentPosition = duration;
					playBtn.setImageResource(R.drawable.srudy_video_play);
					
					videoPlayer.seekTo(0);
					// After an error lastPos is kept, so the saved resume point stays where
					// playback failed.
					if (!videoError) lecture.lastPos = 0;
					pauseBtn.setVisibility(View.VISIBLE);
					if (videoError) {
						if (app.isNetworkAvalible(VideoOffLineActivity.this)) {
							realTimeProgressUpdate(
									lecture.courseId,
									lecture.lectureId, 
									lecture.lastPos, 
									lecture.maxPos, 
									lecture.isOver);
						}else {
							offlineProgressUpdate(
									lecture.lectureId, 
									lecture.lastPos, 
									lecture.maxPos, 
									lecture.isOver);
						}
					} else {
						// isOver is set to 1 only on a clean finish; after that the seek bar no
						// longer clamps positions to maxPos.
						lecture.isOver = 1;
						if (app.isNetworkAvalible(VideoOffLineActivity.this)) {
							realTimeProgressUpdate(
									lecture.courseId,
									lecture.lectureId, 
									lecture.lastPos, 
									lecture.maxPos, 
									lecture.isOver);
							
							// 记录日志
							at = "10";
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						} else {
								// 在离线状态下，更新离线阅读进度并记录
								offlineProgressUpdate(
										lecture.lectureId, 
										lecture.lastPos, 
										lecture.maxPos, 
										lecture.isOver);
								// 离线也记录
								at = "10";
								myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						}
					}
					if(!seekBar.isEnabled()){
						seekBar.setEnabled(true);
					}
				}
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// On release the player seeks to the last computed, possibly clamped, currentPosition
			// and the refresh loop stopped on touch-down starts again.
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				videoPlayer.seekTo(currentPosition);
				myHandler.sendEmptyMessage(msgWhat);
				
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDragging = true;
				myHandler
						.removeMessages(msgWhat);
			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also runs for the handler's own setProgress calls once prepared, so
				// currentPosition follows playback and not only drags.
				if (fromUser||isPrepared) {
					int seekPos = currentPosition;
					// The bar runs from 0 to 1000; e.g. duration 120000 and progress 250 give
					// 30000 ms, and if isOver is 0 and maxPos is 20000 this is clamped to 20000.
					currentPosition = (int) (((long) duration * progress) / 1000);
					if (lecture.isOver == 0 && currentPosition > lecture.maxPos) {
						currentPosition = lecture.maxPos;
					}
					// Each progress step during a drag sends a log line, marked 30 or 40 by
					// comparing it with the previous position.
					if (mDragging) {
						if (seekPos>currentPosition) {
							// 往回拖动
							at = "30";
							
						} else {
							// 往前拖动
							at = "40";
						}
						
						myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
					}
					hasplayedTv.setText(getFormatTime(currentPosition));
				}
			}
		});
	}

	/**
	 * Runs on the main thread; the two refresh types update the bar and time label, the log type
	 * sends one play-log entry, and then every type updates maxPos and may save progress.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int cur = 0;
			// Every message, log lines included, is ignored until onPrepared has set a non-zero
			// duration.
			if (duration != 0) {
				switch (msg.what) {
				case PROGRESS_CHANGED_ONLINE:
					cur = videoPlayer.getCurrentPosition();
					// Maps playback time onto the 0–1000 bar, e.g. cur 30000 of duration 120000
					// gives 250.
					int pos = (int) (((long) cur * 1000) / duration);
					// 设置进度条
					seekBar.setProgress(pos);
					int bufferPercent = videoPlayer.getBufferPercentage();
					// The buffer percentage (0–100) is scaled by 10 to match the bar's range.
					seekBar.setSecondaryProgress(bufferPercent * 10);

					hasplayedTv.setText(getFormatTime(cur));
					// The loop goes on only while cur is within 0..duration; lastPos is updated
					// only for positive positions.
					if (duration > 0 && cur <= duration && cur >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE,
								FLUSH_PROGRESS_GAP);
						if (cur > 0) {
							lecture.lastPos = cur;
						}
					}
					break;
				case PROGRESS_CHANGED_OFFLINE:
					cur = videoPlayer.getCurrentPosition();
					int pos1 = (int) (((long) cur * 1000) / duration);
					seekBar.setProgress(pos1);

					hasplayedTv.setText(getFormatTime(cur));
					if (duration > 0 && cur <= duration && cur >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE,
								FLUSH_PROGRESS_GAP);
						if (cur > 0) {
							lecture.lastPos = cur;
						}
					}
					break;
				case PROGRESS_LOG_LINE:
					cur = videoPlayer.getCurrentPosition();
					// With a network the entry goes out at once; without one the shared log object
					// is filled and stored through offlineLogUpdate.
					if (app.isNetworkAvalible(VideoOffLineActivity.this)) {
						// 播放日志
						realTimeLogUpdate(lecture.lectureId,
								lecture.courseSessionId, VSUUID,
								lecture.itemType + "", cur + "", at);
					}else {
						// 离线
						log.setSi(lecture.courseSessionId);
						log.setVs(VSUUID);
						log.setItemId(lecture.lectureId);
						log.setIt(lecture.itemType + "");
						log.setSp(cur + "");
						log.setAt(at);
						log.setAd(app.getMillTime());
				        
						offlineLogUpdate(log);
					}
					break;
				}
				
				// maxPos only ever grows, to the furthest position any message has seen.
				if (cur > lecture.maxPos) {
					lecture.maxPos = cur;
				}
				// 如何是用户拖动引起的进度条改变，则不进行进度更新
				if (!mDragging) {
					// 当大于8秒的时候，进行更新，更新到服务器
					if (Math.abs(last - cur) > 8000 && cur > 0) {

						// Reached when not dragging, cur is positive and it differs from the last
						// saved position by more than 8000 ms, e.g. last 0 and cur 8500; the new
						// position is saved and recorded in last.
						lecture.lastPos = cur;
						last = cur;
						if (app.isNetworkAvalible(VideoOffLineActivity.this)) {
							// 实况更新数据库
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId,
									lecture.lastPos, lecture.maxPos, lecture.meta);
						} else {
							// 离线更新
							offlineProgressUpdate(lecture.lectureId,
									lecture.lastPos, lecture.maxPos,
									lecture.meta);
						}
						// After each progress save the control and indicator layouts are hidden.
						controLayout.setVisibility(View.INVISIBLE);
						indicateLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	};
	


	/**
	 * Position at the last progress save; the handler compares it with the current position.
	 */
	int last = 0;

	/** 是否正在拖动进度条 */
	private boolean mDragging;

	/**
	 * 按钮监听
	 */
	class PlayControlListener implements View.OnClickListener {
		/** 进度刷新消息类型 */
		private int msgWhat;
		
		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}
		
		
		@Override
		public void onClick(View v) {
			// The position is read before toggling, so a later seek-bar release starts from here.
			currentPosition = videoPlayer.getCurrentPosition();
			
			// Pausing also removes the queued refresh message, freezing the bar until play is
			// pressed again.
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				// 如果有待处理的进度刷新消息，则移除该消息
				if (myHandler.hasMessages(msgWhat)) {
					myHandler.removeMessages(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_play);
				//日志
				at = "20";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
			} else {
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();
				//日志
				at = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				// A refresh is queued only if none is pending, so at most one refresh chain runs.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends an exit log entry (code 50), then stops playback and finishes; the key is
		// consumed even when the player is null.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.d(TAG, "用户点击了返回键");
			if (videoPlayer != null) {
				LogUtil.d(TAG, "videoPlayer.stopPlayback();");
				if (app.isNetworkAvalible(VideoOffLineActivity.this)) {
					//日志
					at = "50";
					// 播放日志
					realTimeLogUpdate(lecture.lectureId,
							lecture.courseSessionId, VSUUID,
							lecture.itemType + "", videoPlayer.getCurrentPosition() + "", at);
				} else {
					//日志
					at = "50";
					// 离线
					log.setSi(lecture.courseSessionId);
					log.setVs(VSUUID);
					log.setItemId(lecture.lectureId);
					log.setIt(lecture.itemType + "");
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
		super.onDestroy();
		// Clears every queued refresh and log message so the handler does not run against a
		// finished activity.
		myHandler.removeCallbacksAndMessages(null);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The statistics library needs its onResume and onPause calls paired for each screen.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Playback pauses when the screen leaves the foreground; the refresh messages are removed
		// in onDestroy.
		videoPlayer.pause();
		StatService.onPause(this);
	}
}
