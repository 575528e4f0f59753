/*
 * Plays one video whose address arrives as the "uid" intent extra, using the Vitamio VideoView,
 * and keeps a seek bar and elapsed and total time labels in step with it. onCreate checks the
 * Vitamio libraries, then initView finds the widgets and initParams starts playback, but only
 * after bindVideoListener has wired the buttons and the error, prepared, completion and seek
 * callbacks. Progress is refreshed by myHandler, which reposts a message to itself every 200 ms.
 * The buttons and the seek bar remove or resend that message to pause or resume the loop. The
 * fields duration, currentPosition and isPrepared are shared by these callbacks, which all run on
 * the main thread.
 */
package com.rentalor.zhitu.phone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.util.LogUtil;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

/**
 * 视频播放
 * 片花视频	视频url（网络路径）
 *
 */
@SuppressLint("HandlerLeak")
public class VideoPlayActivity extends Activity{

	private final String TAG = "VideoActivity";
	
	private ZhituApplication app;
	
	/** 是否缓冲完毕，可以播放**/
	private boolean isPrepared = false;
	/** 视频播放视图和按钮空间**/
	private VideoView videoPlayer;
	private ImageButton playBtn;
	private Button pauseBtn;
	private SeekBar seekBar;
	private TextView durationTv;
	private TextView hasplayedTv;
	
	private RelativeLayout controLayout;
	private RelativeLayout videoLayout;
	/** 获取到视频的时长**/
	/** 视频的当前播放位置**/
	private int duration;
	/**
	 * Millisecond target computed by the seek bar listener while dragging and used by
	 * onStopTrackingTouch; PlayControlListener also overwrites it with the player's current
	 * position.
	 */
	private int currentPosition;
	/** 更新进度的时间间隔**/
	private final int FLUSH_PROGRESS_GAP = 200;
	/** 更新播放进度**/
	private static final int PROGRESS_CHANGED_ONLINE = 1;
	/**
	 * Handled by myHandler like the online message but without the buffer bar; initParams only
	 * ever binds the online value.
	 */
	private static final int PROGRESS_CHANGED_OFFLINE = 2;
	/**
	 * Holds the video address read from the intent extra "uid".
	 */
	private String uid;
	private String vid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If checkVitamioLibs returns false, onCreate stops here, so this instance gets no layout,
		// widgets or listeners.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		// Keeps the screen from dimming while this window is shown during playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_play);
		app = (ZhituApplication) getApplication();
		app.addActivity(this);
		initView();
	}

	/**界面初始化**/
	private void initView() {
		pauseBtn = (Button) findViewById(R.id.video_pause_btn);
		videoPlayer = (VideoView) findViewById(R.id.onlie_videoview);
		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView)findViewById(R.id.video_duration);
		hasplayedTv = (TextView)findViewById(R.id.video_hasplayed_time);
		// The seek bar runs 0 to 1000, so its progress is per mille of the duration; myHandler and
		// the seek listener both convert with this scale.
		seekBar.setMax(1000);
		videoLayout = (RelativeLayout)findViewById(R.id.video_layout);
		// Tapping the video area toggles the control bar between visible and invisible; INVISIBLE
		// keeps its layout space, so nothing shifts.
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(controLayout.getVisibility() == View.VISIBLE) {
					controLayout.setVisibility(View.INVISIBLE);
				} else {
					controLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		// Must run after all findViewById calls, because bindVideoListener attaches listeners to
		// these widgets.
		initParams();
	}

	/**初始化参数，添加监听器**/
	private void initParams() {

		currentPosition = 0;
		uid = getIntent().getStringExtra("uid");
		// Any address containing "http" anywhere is played; any other value only shows a toast and
		// leaves the player idle.
		if(uid.contains("http")){
			Uri uri = Uri.parse(uid);
			videoPlayer.setVideoURI(uri);
			videoPlayer.requestFocus();
			bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
			// start is called here and again in onPrepared, which is also where the progress loop
			// begins.
			videoPlayer.start();
		} else{
			// The literal 0 is Toast.LENGTH_SHORT.
			Toast.makeText(this, "视频地址错误", 0).show();
		}
		
		
		
	}

	/**为控制按钮，以及视频播放过程注册监听事件**/
	private void bindVideoListener(final boolean isOnline,final int msgWhat) {
		/**播放控制**/
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		// Both buttons get the same listener type, so either one toggles playback according to
		// isPlaying, not according to which button was tapped.
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Clearing isPrepared means later seek-bar changes update the time label only when
				// they come from the user; the dialog's button then finishes the activity.
				videoPlayer.stopPlayback();
				isPrepared = false;
				LogUtil.d(TAG, "videoPlayer   onError   what:"+what+", extra:"+extra);
				new AlertDialog.Builder(VideoPlayActivity.this)
				.setTitle("对不起")
				.setMessage("视频播放失败，请稍候重试!")
				.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						videoPlayer.stopPlayback();
						VideoPlayActivity.this.finish();
					}
				})
				.setCancelable(true).show();
				// Returns false, reporting the error as not handled by this listener.
				return false;
			}
		});
		
		/**监听视频准备事件**/
		if(isOnline){
			// For online playback a spinner is centred over the video; onPrepared finds it again
			// by its "progressbar" tag and hides it.
			ProgressBar pBar = new ProgressBar(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( 
	                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
	        // -1 is RelativeLayout.TRUE, which turns the centring rule on.
	        params.addRule(RelativeLayout.CENTER_IN_PARENT,-1);  
	        pBar.setTag("progressbar");
			videoLayout.addView(pBar, params);
		}
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					if(isOnline){
						View pBar = videoLayout.findViewWithTag("progressbar");
						if(pBar!=null){
							pBar.setVisibility(View.INVISIBLE);
						}
					}
					
					
					
					pauseBtn.setVisibility(View.GONE);
					// duration is set only here, so both the handler loop and the seek conversion
					// stay inert until the player is prepared.
					duration = (int)videoPlayer.getDuration();
					durationTv.setText(getFormatTime(duration));
					videoPlayer.start();
					isPrepared = true;
					playBtn.setImageResource(R.drawable.srudy_video_suspend);
					// The loop always starts with the online message here, whatever msgWhat the
					// buttons and seek bar were given.
					myHandler.sendEmptyMessage(PROGRESS_CHANGED_ONLINE);
					if(isOnline) {
						LogUtil.d(TAG, "片花视频在线准备好了~~~~~ ");
					}
				}
			});
		/**监听视频播放完毕事件**/
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
					// The position is set to the end and the player rewinds to 0; the centre pause
					// button is shown again so playback can be restarted.
					currentPosition = duration;
					playBtn.setImageResource(R.drawable.srudy_video_play);
					videoPlayer.seekTo(0);
					pauseBtn.setVisibility(View.VISIBLE);
			}
		});
		
		/**进度条停止拖动时事件处理**/
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks to the position the last onProgressChanged computed from the drag, then
				// restarts the loop that onStartTrackingTouch stopped.
				videoPlayer.seekTo(currentPosition);
				myHandler.sendEmptyMessage(msgWhat);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				// Stops the loop so it does not move the thumb while the user is dragging.
				myHandler.removeMessages(msgWhat);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Updates from myHandler count only while isPrepared is true. Example: duration
				// 180000 ms and progress 250 give 180000*250/1000 = 45000 ms, shown as 00:45; the
				// long cast keeps the product from overflowing int for long videos.
				if (fromUser || isPrepared) {
					currentPosition = (int) ((long) duration * progress / 1000);
					hasplayedTv.setText(getFormatTime(currentPosition));
				}
			}
		});
		
	}
	
	/**更新UI控制**/
	Handler myHandler = new Handler() {
		// Each message refreshes the bar from the player's position, then reposts itself after
		// FLUSH_PROGRESS_GAP while the position lies in 0..duration, so a single pending message
		// keeps the loop alive until it is removed.
		public void handleMessage(Message msg) {
			// With duration 0 the message is dropped, which ends the loop and avoids dividing by
			// zero below.
			if(duration != 0){
				switch (msg.what) {
				case PROGRESS_CHANGED_ONLINE:
					int position = (int)videoPlayer.getCurrentPosition();
					// Example: position 45000 of 180000 ms gives 45000*1000/180000 = 250 on the 0
					// to 1000 scale.
					int seekProgress = (int) ((long) position*1000/duration);
					seekBar.setProgress(seekProgress);
					int bufferPercent = videoPlayer.getBufferPercentage();
					// The buffer percentage (0 to 100) is multiplied by 10 to fit the same 0 to
					// 1000 scale.
					seekBar.setSecondaryProgress(bufferPercent*10);
					hasplayedTv.setText(getFormatTime(position));
					if (duration > 0 && position <= duration && position >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE,FLUSH_PROGRESS_GAP);// 更新播放进度
					}
					break;
					
				case PROGRESS_CHANGED_OFFLINE:
					int offlinePosition = (int)videoPlayer.getCurrentPosition();
					int offlineSeekProgress = (int) ((long) offlinePosition*1000/duration);
					seekBar.setProgress(offlineSeekProgress);
					hasplayedTv.setText(getFormatTime(offlinePosition));
					if (duration > 0 && offlinePosition <= duration && offlinePosition >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE,FLUSH_PROGRESS_GAP);// 更新播放进度
					}
					break;
				}
			}
		}
		
	};
	int last = 0;

	
	/**
	 * Toggles between play and pause, and removes or sends the msgWhat message so the progress
	 * loop runs only while playing; the hasMessages checks keep at most one such message pending.
	 */
	class PlayControlListener implements View.OnClickListener {
		private int msgWhat;
		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}

		@Override
		public void onClick(View view) {
			currentPosition =(int)videoPlayer.getCurrentPosition();
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				/**移除正在发消息的handler**/
				if(myHandler.hasMessages(msgWhat)){
					myHandler.removeMessages(msgWhat);
				}
				
				playBtn.setImageResource(R.drawable.srudy_video_play);
			} else {
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();
				if(!myHandler.hasMessages(msgWhat)){
					myHandler.sendEmptyMessage(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				if(!videoPlayer.hasFocus()) {
					videoPlayer.requestFocus();
				}
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isReturn = false;
		// 4 is KeyEvent.KEYCODE_BACK. Back stops playback and finishes the activity, and it is
		// reported as consumed even when videoPlayer is null.
		if(keyCode == 4){
			LogUtil.d(TAG, "用户点击了返回键");
				/**视频播放KeyDown*/
			if(videoPlayer!=null){
				videoPlayer.pause();
   				videoPlayer.stopPlayback();
   				LogUtil.d(TAG, "videoPlayer.stopPlayback();");
   				this.finish();
			}
			isReturn = true;
		}else{
			isReturn = super.onKeyDown(keyCode, event);
		}
		return isReturn;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending progress message so the loop does not call into the player after the
		// activity is destroyed.
		myHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the Baidu Mobile Stat service; onPause sends the matching pause.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		videoPlayer.pause();
		StatService.onPause(this);
	}
	
	/**
	 * Formats milliseconds as minutes:seconds, dropping fractions, and does not wrap minutes into
	 * hours; for example, 45999 gives 00:45 and 3725000 gives 62:05.
	 */
	protected String getFormatTime(int mils) {
		int seconds = mils/1000;
		int inter = seconds / 60;
		int next = seconds % 60;
		return String.format("%02d:%02d", inter,next);
	}
}
