/*
 * Streams one lecture's video in a VideoView from either the campus URL in lecture.url or a public
 * URL built from uid and vid, and records how far the learner got. onCreate builds the views in
 * initView, which calls initParams only when lecture.status is not 3; initParams picks the source
 * and calls bindVideoListener, whose prepared callback starts playback at lecture.lastPos.
 * myHandler then reposts a progress message every FLUSH_PROGRESS_GAP ms to move the seek bar and
 * update lecture.lastPos and lecture.maxPos, saving progress at least 8 s apart. User actions
 * (play, pause, seek, back, completion) set the shared field at and post PROGRESS_LOG_LINE, which
 * sends the log online or stores it offline.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.StringUtil;

import java.util.UUID;

/***
 * 在线观看视频
 */
@SuppressLint("HandlerLeak")
public class VideoOnLineActivity extends StudyBaseActivity{

	private final String TAG = "VideoActivity";
	
	/**
	 * Set true only in onPrepared and cleared on error; the seek bar listener uses it to accept
	 * progress changes that come from the handler and not from the user.
	 */
	private boolean isPrepared = false;

	private VideoView videoPlayer;
	private RelativeLayout videoLayout;
	private RelativeLayout controLayout;// 控件布局
	private ImageButton playBtn;//播放和暂停
	private Button pauseBtn;//暂停
	private SeekBar seekBar;// 进度条
	private TextView durationTv;// 总时长
	private TextView hasplayedTv;// 已播放时长

	private LinearLayout netLayout;
	private Button netSourceBtn;

	private Button xiaonei;
	private Button gongwang;

	/**
	 * Stays 0 until onPrepared, and myHandler ignores every message while it is 0, which also
	 * keeps its divisions by duration from dividing by zero.
	 */
	private int duration;// 视频总时长， ms
	/**
	 * Target position in ms, shared by the seek bar listener, the completion callback and
	 * PlayControlListener; onStopTrackingTouch seeks to it.
	 */
	private int currentPosition;

	private static final int PROGRESS_CHANGED_ONLINE = 1;
	private static final int PROGRESS_CHANGED_OFFLINE = 2;
	private static final int PROGRESS_LOG_LINE = 3;

	// 本次观看的会话标识，用于日志
	private static final String VSUUID = UUID.randomUUID().toString();
	
	private final int FLUSH_PROGRESS_GAP = 200;// 更新进度条的时间间隔

	/**
	 * While true, the seek listener logs each move as rewind or fast forward, and myHandler skips
	 * its periodic progress save.
	 */
	private boolean mDragging;// 拖动期间为ture，否则为false

	// CC视频平台的用户id和视频id
	private String uid;
	private String vid;
	
	/**
	 * True while the public source is loaded; each source button checks it so that tapping the
	 * source already playing does not reload the video.
	 */
	private boolean isCC;
	
	/**
	 * Set by the error listener and read in onCompletion to keep lastPos and skip marking the
	 * lecture finished.
	 */
	private boolean videoError = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown, so it does not dim during
		// playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		setContentView(R.layout.video);
		initView();
		
		app.addActivity(this);
	}
	
	/**
	 * Action code that the PROGRESS_LOG_LINE message sends; it is read when the message is
	 * handled, so it must be assigned before that message is posted.
	 */
	private String at = "";
	
	/*****
	 * 初始化界面
	 */
	private void initView(){
		initBaseView();
		//视频准备好之前禁用切换按钮
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		
		pauseBtn = (Button) findViewById(R.id.video_pause_btn);
		videoPlayer = (VideoView) findViewById(R.id.onlie_videoview);

		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);//播放/暂停
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView) findViewById(R.id.video_duration);
		hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);

		// Progress is kept in thousandths of duration: for a 600000 ms video, progress 500 maps to
		// 300000 ms.
		seekBar.setMax(1000);//设置进度条的最大值
		//点击视频布局，隐藏/显示控件部分
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		videoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(controLayout.getVisibility() == View.VISIBLE){
					controLayout.setVisibility(View.INVISIBLE);
					indicateLayout.setVisibility(View.INVISIBLE);
					// The source menu is hidden here but not shown again when the controls return;
					// only netSourceBtn opens it.
					netLayout.setVisibility(View.INVISIBLE);
				}else{
					controLayout.setVisibility(View.VISIBLE);
					indicateLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		//网络源控件
		netSourceBtn = (Button) findViewById(R.id.net_source_btn);
		netLayout = (LinearLayout) findViewById(R.id.net_layout);
		xiaonei = (Button) findViewById(R.id.xiaonei);
		gongwang = (Button) findViewById(R.id.gongwang);
		
		netSourceBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				netLayout.setVisibility(View.VISIBLE);
			}
		});
		//切换校内资源
		xiaonei.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no campus URL there is nothing to switch to, so the user gets a toast and
				// the menu closes.
				if(StringUtil.isEmpty(lecture.url )){
					Toast.makeText(VideoOnLineActivity.this, "对不起，该视频没有部署在校内网络", Toast.LENGTH_SHORT).show();
					netLayout.setVisibility(View.INVISIBLE);
				}else{
					if(isCC == true){
						videoPlayer.pause();
						netSourceBtn.setText("校内");
						netLayout.setVisibility(View.INVISIBLE);
						Uri uri = Uri.parse(lecture.url);
						LogUtil.d(TAG, "切换到校内    Uri: " + uri);
						// Setting a new URI restarts from preparation, so onPrepared runs again
						// and seeks to lecture.lastPos.
						videoPlayer.setVideoURI(uri);
						isCC = false;
					}
				}
				
			}
		});
		//切换CC公网资源
		gongwang.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isCC == false){
					videoPlayer.pause();
					netSourceBtn.setText("公网");
					netLayout.setVisibility(View.INVISIBLE);
					Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid + ".mp4");
					LogUtil.d(TAG, "公网    Uri: " + uri);
					videoPlayer.setVideoURI(uri);
					isCC = true;
				}
				
			}
		});
		
		// For status 3 no URI is set and no listeners are bound, so nothing plays.
		if(lecture.status != 3){
			initParams();// 初始化本类成员变量，开启播放
		}
	}

	/***
	 * 初始化成员变量，设置监听
	 */
	private void initParams() {
		currentPosition = 0;
		// The campus URL takes priority; the public URL is used only when lecture.url is empty.
		if(!StringUtil.isEmpty(lecture.url)){
			Uri uri = Uri.parse(lecture.url);
			LogUtil.d(TAG, "校内    Uri: " + uri);
			videoPlayer.setVideoURI(uri);
			netSourceBtn.setText("校内");
			isCC= false;
		}else{
			Uri uri = Uri.parse("http://union.bokecc.com/file/" + uid + "/" + vid + ".mp4");
			LogUtil.d(TAG, "公网    Uri: " + uri);
			videoPlayer.setVideoURI(uri);
			netSourceBtn.setText("公网");
			isCC=true;
			
		}

		videoPlayer.requestFocus();

		bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
		// VideoView defers this start until preparation finishes; onPrepared calls start again
		// anyway.
		videoPlayer.start();

	}

	/*****
	 * 绑定播放监听器
	 * @param isOnline 是否是在线播放
	 * @param msgWhat 在线/离线消息
	 */
	private void bindVideoListener(final boolean isOnline, final int msgWhat) {
		// 设置播放按钮事件监听
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));

		videoPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets VideoView show its error dialog, after which it calls the
				// completion listener, where videoError picks the error branch.
				videoPlayer.stopPlayback();
				isPrepared = false;
				videoError = true;
				LogUtil.d(TAG, "videoPlayer   onError   what:" + what + ", extra:" + extra);
				return false;
			}
		});
		//如果是在线播放，视频环形loading图标
		if(isOnline){
			// Each online bind adds another spinner tagged "progressbar"; onPrepared hides the
			// first one findViewWithTag returns.
			ProgressBar pBar = new ProgressBar(this);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);  
	        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);  
	        pBar.setTag("progressbar");
	        videoLayout.addView(pBar, params);
		}
		videoPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if(isOnline){
					View pBar = videoLayout.findViewWithTag("progressbar");
					if(pBar != null){
						pBar.setVisibility(View.INVISIBLE);
						//启用切换按钮
						findViewById(R.id.last_btn).setClickable(true);
						findViewById(R.id.next_btn).setClickable(true);
					}
				}
				pauseBtn.setVisibility(View.GONE);
				duration = videoPlayer.getDuration();
				durationTv.setText(getFormatTime(duration));// 显示总时间
				// A saved position within 1.5 s of the end restarts from 0: duration 600000 and
				// lastPos 599000 differ by 1000, so lastPos becomes 0.
				if((duration - lecture.lastPos)<1500){
					lecture.lastPos = 0;
				}
				//开始播放视频
				videoPlayer.start();
				isPrepared = true;
				
				//跳转到以学习位置开始播放
				videoPlayer.seekTo(lecture.lastPos);
				playBtn.setImageResource(R.drawable.srudy_video_suspend);//  更换播放按钮UI
				myHandler.sendEmptyMessage(PROGRESS_CHANGED_ONLINE);// 更新seekbar
				//发送日志
				at = "10";//开始播放
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				
				if (isOnline) {
					LogUtil.d(TAG, "在线准备好了~~~~~ ");
				} else {
					LogUtil.d(TAG, "离线准备好了~~~~~ ");
				}
				LogUtil.d(TAG,
						"duration:" + duration + ", lastPos:"
								+ lecture.lastPos + ", maxPos:"
								+ lecture.maxPos);

				LogUtil.d(TAG, "isOver:" + lecture.isOver);
			}
		});

		videoPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (isOnline) {
					LogUtil.d(TAG, "在线   播放完成 ~~~");
				} else {
					LogUtil.d(TAG, "离线   播放完成 ~~~");
				}
				if(app.settingnext){
					//如果打开自动播放功能，循环按照大纲播放
					toNextLecture();
				}else{
					// Leaves the seek target at the end until the user plays again, when
					// PlayControlListener reads the real position.
					currentPosition = duration;
					playBtn.setImageResource(R.drawable.srudy_video_play);
					videoPlayer.seekTo(0);
					// After an error the last position is kept so that the next open resumes
					// there; a normal finish resets it to 0.
					if (!videoError) lecture.lastPos = 0;
					pauseBtn.setVisibility(View.VISIBLE);
					//如果播放出错
					if(videoError == true){
						if (app.isNetworkAvalible(VideoOnLineActivity.this)) {
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId,
									lecture.lastPos, lecture.maxPos, lecture.isOver);
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos,
									lecture.maxPos, lecture.isOver);
						}
					}else{//正常播放完成
						// Marks the lecture finished, which lifts the maxPos cap that the seek bar
						// listener applies.
						lecture.isOver = 1;
						if (app.isNetworkAvalible(VideoOnLineActivity.this)) {
							realTimeProgressUpdate(lecture.courseId, lecture.lectureId,
									lecture.lastPos, lecture.maxPos, lecture.isOver);
							//发送日志
							at = "10";//开始播放
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos,
									lecture.maxPos, lecture.isOver);
							at = "10";//开始播放
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
						}
					}
					if (!seekBar.isEnabled()) {
						seekBar.setEnabled(true);
					}
					
				}

			}
		});

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Runs for user drags and, once prepared, for handler updates too, so
				// currentPosition follows playback while not dragging.
				if (fromUser || isPrepared) {
					int seekPos = currentPosition;
					// Widened to long before multiplying: 3000000 ms * 1000 would overflow int.
					currentPosition = (int) ((long) duration * progress / 1000);
					//未学完时，进度不能超出最大播放位置
					if (lecture.isOver == 0
							&& currentPosition > lecture.maxPos) {
						currentPosition = lecture.maxPos;
					}
					if(mDragging){
						if(seekPos > currentPosition){
							at = "30";//回放
						}else{
							at = "40";//快进
						}
						// A log is posted on every progress change during a drag, not only once
						// when the drag ends.
						myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
					}

					hasplayedTv.setText(getFormatTime(currentPosition));

				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {// 拖动
				mDragging = true;
				// Stops the periodic updates so that they do not move the thumb back while the
				// user drags it.
				myHandler.removeMessages(msgWhat);//删除进度条更新消息

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				videoPlayer.seekTo(currentPosition);//跳转到进度条位置播放
				myHandler.sendEmptyMessage(msgWhat);//启动进度条更新
			}

		});

	}

	/*****
	 * 更新进度条 
	 */
	Handler myHandler = new Handler() {
		// Position of the last saved progress; the first save happens once playback passes 8000
		// ms.
		int last = 0;

		public void handleMessage(Message msg) {
			if (duration == 0) {
				return;
			}
			int cur = 0;

			switch (msg.what) {
			case PROGRESS_CHANGED_ONLINE:// 更新进度条消息， 更新当前播放时间
				cur = videoPlayer.getCurrentPosition();// 当前播放时长
				// With cur 30000 and duration 600000, pos is 50 of 1000.
				int pos = (int) ((long) cur * 1000 / duration);// 当前进度（千分比）
				seekBar.setProgress(pos);// 设置seekbar的位置
				int bufferPercent = videoPlayer.getBufferPercentage();// 得到缓存百分比(0-100)
				// Buffer percent 0-100 is scaled by 10 to the 0-1000 seek bar range.
				seekBar.setSecondaryProgress(bufferPercent * 10);// 设置seekbar第二进度条，
				hasplayedTv.setText(getFormatTime(cur));// 显示当前时间
				// The update chain only reposts itself while cur lies within 0..duration;
				// otherwise it stops until something posts msgWhat again.
				if (duration > 0 && cur <= duration && cur >= 0) {
					sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE, FLUSH_PROGRESS_GAP);

					if(cur > 0){
						lecture.lastPos = cur;
					}
				}
				break;
			case PROGRESS_CHANGED_OFFLINE:// 更新进度条消息， 更新当前播放时间
				cur = videoPlayer.getCurrentPosition();// 当前播放时长
				pos = (int) ((long) cur * 1000 / duration);// 当前进度（千分比）
				seekBar.setProgress(pos);
				hasplayedTv.setText(getFormatTime(cur));// 显示当前时间
				if (duration > 0 && cur <= duration && cur >= 0) {
					sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE, FLUSH_PROGRESS_GAP);
					
					if(cur > 0){
						lecture.lastPos = cur;
					}
				}
				break;
			// Sends the current at code with the position; cur from this case also feeds the
			// maxPos and save checks below.
			case PROGRESS_LOG_LINE:
				cur = videoPlayer.getCurrentPosition();// 当前播放时长
				if (app.isNetworkAvalible(VideoOnLineActivity.this)) {
					realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, 
							lecture.itemType+"", cur+"", at);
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
			default:
				break;
			}
			
			//将最大播放位置更新
			if(cur > lecture.maxPos){
				lecture.maxPos = cur;
			}
			//当用户没有拖动且播放位置变化超过8秒时，刷新进度
			if(!mDragging && Math.abs(last-cur) > 8*1000 && cur > 0){
				lecture.lastPos = cur;
				last = cur;

				if (app.isNetworkAvalible(VideoOnLineActivity.this)) {
					//当在线状态，实时更新最后学习位置
					realTimeProgressUpdate(lecture.courseId, lecture.lectureId,
							lecture.lastPos, lecture.maxPos, lecture.meta);
				}else{
					offlineProgressUpdate(lecture.lectureId, lecture.lastPos,
							lecture.maxPos, lecture.meta);
				}
				
				// Each save also hides the controls, so they disappear on their own during
				// playback.
				controLayout.setVisibility(View.INVISIBLE);
				indicateLayout.setVisibility(View.INVISIBLE);
				
			}
		}

	};
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			LogUtil.d(TAG, "用户点击了返回键");
			// The log is sent and the screen closed only when the player exists; the key is
			// consumed either way.
			if(videoPlayer != null){
				LogUtil.d(TAG, "videoPlayer.stopPlayback();");
				if (app.isNetworkAvalible(this)) {
					at = "50";//退出
					realTimeLogUpdate(lecture.lectureId, lecture.courseSessionId, VSUUID, 
							lecture.itemType+"", videoPlayer.getCurrentPosition()+"", at);
				}else{
					log.setSi(lecture.courseSessionId);
					log.setVs(VSUUID);
					log.setItemId(lecture.lectureId);
					log.setIt(lecture.itemType+"");
					log.setSp(videoPlayer.getCurrentPosition()+"");
					at = "50";//退出
					log.setAt(at);
					log.setAd(app.getMillTime());
					offlineLogUpdate(log);
				}
				
				videoPlayer.pause();
				videoPlayer.stopPlayback();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears pending progress and log messages so that none runs after the activity is
		// destroyed.
		myHandler.removeCallbacksAndMessages(null);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause for the statistics library's page tracking.
		StatService.onResume(this);
	}
	@Override 
	protected void onPause() { 
		super.onPause(); 
		// Pauses on leaving the screen; playback does not restart on its own in onResume.
		videoPlayer.pause();
		
		StatService.onPause(this);
	}
	
	/***
	 * 播放/暂停  功能实现类
	 * 
	 */
	class PlayControlListener implements OnClickListener {
		
		/**
		 * Which progress message this listener stops and restarts: online or offline.
		 */
		private int msgWhat;

		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}

		@Override
		public void onClick(View view) {
			// Records the position before toggling, so a later seek or completion starts from the
			// real position.
			currentPosition = videoPlayer.getCurrentPosition();
			if (videoPlayer.isPlaying()) {// 如果正在播放
				videoPlayer.pause();// 暂停
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				// Stops the progress chain while paused, so lastPos is not overwritten.
				if(myHandler.hasMessages(msgWhat)){
					myHandler.removeMessages(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_play);
				//发送暂停日志
				at = "20";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				
				
			} else {// 没有播放
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();// 播放
				//发送播放日志
				at = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);
				// Posts only when none is pending, because a second chain would double the update
				// rate.
				if (!myHandler.hasMessages(msgWhat)) {
					myHandler.sendEmptyMessage(msgWhat);// 开始更新进度条
				}
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				if (!videoPlayer.hasFocus()) {
					videoPlayer.requestFocus();
				}
			}
		}
	}

}
