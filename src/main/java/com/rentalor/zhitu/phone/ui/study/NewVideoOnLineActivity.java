/*
 * Plays one lecture video, from the downloaded file when downStatus is 3 and the file exists,
 * otherwise from lecture.url, with a seek bar, a play/pause toggle, a speed menu, a subtitle track
 * menu and a source switch. The call order is onCreate, then initView, then initParams, then
 * bindVideoListener; the player's onPrepared then starts a self-posting tick on myHandler. Each
 * tick moves the seek bar, shows the matching cue from srt_map, tracks lastPos and maxPos, and
 * saves progress once the position has moved more than 8 s. PROGRESS_LOG_LINE messages report the
 * current actionType and position under VSUUID. On completion the activity either loads the next
 * item through toNextLectures, which runs initView again, or marks the lecture finished.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.rentalor.zhitu.phone.widget.PreferenceUtil;
import com.rentalor.zhitu.phone.widget.SRT;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 新视频类
 */
@SuppressLint("HandlerLeak")
public class NewVideoOnLineActivity extends StudyBaseActivity {
	
	private final String TAG = "VideoActivity";
	/**
	 * Message codes for myHandler: the two tick codes choose the online or offline progress
	 * refresh, PROGRESS_LOG_LINE sends one action log, and SUBTITLE_LINE is handled by subHandler
	 * instead.
	 */
	private final static int PROGRESS_CHANGED_ONLINE = 1;		//在线播放进度条
	private final static int PROGRESS_CHANGED_OFFLINE = 2;		//离线播放进度条
	private final static int INVALIDATE = 99;
	private final static int PROGRESS_LOG_LINE = 3;   			//记录日志
	private final static int SUBTITLE_LINE = 4;   				//字幕更新
	private VideoView videoPlayer;
	private TextView durationTv;
	private TextView hasplayedTv;
	private SeekBar seekBar;
	private ImageButton playBtn;
	private Button pauseBtn;
	private RelativeLayout controLayout;
	/**
	 * Position in ms shared by the play/pause listener, the seek bar and the completion handler;
	 * the seek bar recomputes it from progress, and onStopTrackingTouch seeks to it.
	 */
	private int currentPosition;
	/**
	 * Video length in ms, read in onPrepared; while it is 0, myHandler ignores every message, so
	 * no tick, log or save runs before preparation.
	 */
	private int duration;
	/**
	 * True from touch start to touch stop on the seek bar; while set, the periodic progress save
	 * in myHandler is skipped.
	 */
	private boolean mDragging;
	/**
	 * Set in onPrepared and cleared in onError; once true, onProgressChanged also reacts to
	 * progress set by the tick, not only to user drags.
	 */
	private boolean isPrepared = false;
	//-----------new------------------
	private RelativeLayout videoLayout;
	private LinearLayout netLayout;
	private Button netSourceBtn;
	private Button xiaonei;
	private Button gongwang;
	private RelativeLayout relayout_sub;
	private TextView text_sub;
	private TextView textsub;
	private RelativeLayout relayout_mul;
	private TextView text_mul;
	private final int FLUSH_PROGRESS_GAP = 100;		// 设置每100毫秒更新一次进度条 
	private boolean videoError = false;				//判断视频是否有错
	private boolean isCC=false;						//判断是在线是公网还是校内
	/**
	 * Codes set in this class: 10 on start, 20 on pause, 30 for a backward seek, 40 otherwise
	 * after a seek, 50 on completion or the back key; read when PROGRESS_LOG_LINE is handled.
	 */
	private String actionType = "";					//视频动作记录
	private RelativeLayout relayout_6;
	private RelativeLayout relayout_7;
	private RelativeLayout relayout_5;
	private RelativeLayout relayout_4;
	private RelativeLayout relayout_3;
	private RelativeLayout relayout_2;
	private RelativeLayout relayout_1;
	private LinearLayout linear_sub_pop;
	private LinearLayout linear_mul_pop;
	private ListView subListView;
	/**
	 * Regenerated in each initView, so each lecture loaded gets a new value, which is sent with
	 * every log record.
	 */
	private String VSUUID = "";						//视频唯一标识id
	private boolean isOpen =false;
	/**
	 * Cues from the last parsed subtitle file, keyed 0, 1, 2… in file order; replaced by each
	 * parseSrt call and cleared in initView.
	 */
	private TreeMap<Integer, SRT> srt_map;
	/**
	 * Holds currentPosition as it was before the latest progress change; onStopTrackingTouch
	 * compares it with the final position to choose 30 or 40.
	 */
	private int seekPos = 0;						//记录拖动起始位置
	/**
	 * Subtitle tracks fetched from dbManager, each map read for "label" and "path"; SubAdapter
	 * inserts a close entry at index 0 of this same list, so list positions index it directly.
	 */
	private List<Map<String, String>> newList;
	private SubAdapter adapter;
	
	
	private String uid;
	private String vid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 检查Vitamio环境配置
		 */
        if (!LibsChecker.checkVitamioLibs(this))
            return;
        // Reached only when LibsChecker accepted the Vitamio libraries; the screen is kept on for
        // the whole playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video);
        
        initView();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		// Per-lecture state is reset here because toNextLectures calls initView again inside the
		// same activity.
		isOpen = false;
		actionType = "";
		VSUUID = UUID.randomUUID().toString();
		if(srt_map!=null){
			srt_map.clear();
		}
		
		initBaseView();		//公共部分初始化
		
		// Previous and next start out unclickable; only the offline branch of initParams makes
		// them clickable.
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);
		
		relayout_sub = (RelativeLayout) findViewById(R.id.mediacontroller_zimulayout);
		relayout_sub.setOnClickListener(relayout_sub_click);
		relayout_sub.setFocusable(false);
		
		relayout_mul = (RelativeLayout) findViewById(R.id.mediacontroller_multiplelayout);
		relayout_mul.setOnClickListener(relayout_mul_click);
		
		textsub = (TextView) findViewById(R.id.textsub);
		textsub.setVisibility(View.VISIBLE);
		
		linear_sub_pop = (LinearLayout) findViewById(R.id.popup_view_cont);
		subListView = (ListView) findViewById(R.id.sublistView);
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Position 0 is the close entry SubAdapter inserts, so it hides the subtitle text;
				// other positions index newList directly.
				if(position==0){
					textsub.setVisibility(View.GONE);
					text_sub.setText("关闭");
				}else{
					if(newList!=null&&newList.size()!=0){
						textsub.setVisibility(View.VISIBLE);
						// Parses only when a different label is picked, so choosing the current
						// track again keeps srt_map as it is.
						if(!text_sub.getText().equals(newList.get(position).get("label"))){
							parseSrt(newList.get(position).get("path"));
							text_sub.setText(newList.get(position).get("label"));
						}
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
		text_mul.setText("倍速");
		
		text_sub = (TextView) findViewById(R.id.mediacontroller_zimu);
		
		// 初始化控件
		pauseBtn = (Button) findViewById(R.id.video_pause_btn);
		videoPlayer = (VideoView) findViewById(R.id.onlie_videoview);
		// Timed text from the player is written to textsub as well as the cues myHandler shows
		// from srt_map.
		videoPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedTextUpdate(byte[] pixels, int width, int height) {
            }

            @Override
            public void onTimedText(final String text) {
                textsub.setText(text);
            }
        });
		controLayout = (RelativeLayout) findViewById(R.id.video_control_lt);
		playBtn = (ImageButton) findViewById(R.id.video_play_btn);
		seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
		durationTv = (TextView) findViewById(R.id.video_duration);
		hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
		// The bar runs 0..1000; myHandler and onProgressChanged convert between it and
		// milliseconds through duration.
		seekBar.setMax(1000);
		videoLayout = (RelativeLayout) findViewById(R.id.video_layout);
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the video toggles the control bar and indicator; hiding also hides the
				// source menu, and both popups close on every tap.
				if(controLayout.getVisibility()==View.VISIBLE){
					controLayout.setVisibility(View.INVISIBLE);
					indicateLayout.setVisibility(View.INVISIBLE);
					netLayout.setVisibility(View.INVISIBLE);
				}else{
					controLayout.setVisibility(View.VISIBLE);
					indicateLayout.setVisibility(View.VISIBLE);	
				}
				linear_sub_pop.setVisibility(View.GONE);
				linear_mul_pop.setVisibility(View.GONE);
			}
		});
		netSourceBtn = (Button) findViewById(R.id.net_source_btn);
		netLayout = (LinearLayout) findViewById(R.id.net_layout);
		xiaonei = (Button) findViewById(R.id.xiaonei);
		gongwang = (Button) findViewById(R.id.gongwang);
		netSourceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netLayout.setVisibility(View.VISIBLE);
			}
		});
		
		xiaonei.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no lecture.url there is nothing to switch to, so the menu closes with a
				// toast and the current source stays.
				if (StringUtil.isEmpty(lecture.url)) {
					Toast.makeText(NewVideoOnLineActivity.this, "对不起，该视频没有部署在校内网络", Toast.LENGTH_SHORT).show();
					netLayout.setVisibility(View.INVISIBLE);
					return;
				}
				// isCC is true only after gongwang switched to the third-party URL, so this branch
				// switches back to lecture.url only then; tapping the current source does nothing.
				if(isCC){
					videoPlayer.pause();
					netSourceBtn.setText("校内");
					netLayout.setVisibility(View.INVISIBLE);
					Uri uri = Uri.parse(lecture.url);
					LogUtil.d(TAG, "切换到校内    Uri: "+uri);
					videoPlayer.setVideoURI(uri);
					isCC = false;
				}
			}
		});
		
		
		gongwang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isCC){
					videoPlayer.pause();
					netSourceBtn.setText("公网");
					netLayout.setVisibility(View.INVISIBLE);
					// 第三方视频
					Uri uri = Uri.parse("http://union.bokecc.com/file/"+uid+"/"+vid+".mp4");
					LogUtil.d(TAG, "公网    Uri: "+uri);
					videoPlayer.setVideoURI(uri);
					isCC = true;
				}
			}
		});
		
		// Playback setup runs only when lecture.status is not 3; otherwise the views are wired but
		// no video or subtitle is loaded.
		if(lecture.status!=3){
			initParams();
		}
	}// end of 	initView()
	
	
	/**初始化参数
	 * 
	 */
	private void initParams(){
		currentPosition = 0;
		// The local file is used only when downStatus is 3 and lecture.filePath still exists;
		// otherwise the method falls through to online playback.
		if(lecture.downStatus==3){
			File file = new File(lecture.filePath);
			if(file.exists()){
				LogUtil.d(TAG, "视频 走 离线 -----------------");
				findViewById(R.id.last_btn).setClickable(true);
				findViewById(R.id.next_btn).setClickable(true);
				// For each subtitle entry, the stored path is looked up by its code; only index 0
				// is parsed, and each stored hit refetches newList and builds a new adapter. An
				// entry with no stored path sets the label to no subtitles and makes the selector
				// unclickable.
				if(lecture.subList!=null&&lecture.subList.size()!=0){
					for(int i=0;i<lecture.subList.size();i++){
						final int tag = i;	
						
						String path_tag = lecture.subList.get(i).get("code");
						String oldspath = dbManager.getSubtitle(lecture.userId,lecture.lectureId,path_tag);
						if(!"".equals(oldspath)){
							if(tag==0){
								parseSrt(oldspath);
							}
							newList = dbManager.getSubtitle(lecture.userId,lecture.lectureId);
							if(newList!=null&&newList.size()!=0){
								adapter = new SubAdapter(NewVideoOnLineActivity.this);
								subListView.setAdapter(adapter);
								relayout_sub.setFocusable(true);
								// After SubAdapter puts the close entry at index 0, index 1 is the
								// first track returned by dbManager.
								text_sub.setText(newList.get(1).get("label"));
							}
						}else{
							text_sub.setText("无字幕");
							relayout_sub.setClickable(false);
						}
					}
				}else{
					text_sub.setText("无字幕");
					relayout_sub.setClickable(false);
				}
				// Offline start: the path is set, the listeners are bound with the offline tick
				// code, and start is called here as well as in onPrepared.
				videoPlayer.setVideoPath(lecture.filePath);
				videoPlayer.requestFocus();
				bindVideoListener(false, PROGRESS_CHANGED_OFFLINE);
				videoPlayer.start();
				return;
			}
		}
		
		// Online subtitles: tracks without a stored path are downloaded to
		// sdCachePath/lectureId/code/name, and stored ones are handled as in the offline branch.
		if(lecture.subList!=null&&lecture.subList.size()!=0){
			for(int i=0;i<lecture.subList.size();i++){
				final int tag = i;		
				final String path_tag = lecture.subList.get(i).get("code");
				String name = lecture.subList.get(i).get("name");
				final String path = Constants.sdCachePath + lecture.lectureId+"/"+ path_tag+"/"+ name;
				
				String oldspath = dbManager.getSubtitle(lecture.userId,lecture.lectureId,path_tag);
				if("".equals(oldspath)){
					HttpUtils http = new HttpUtils();
					// onSuccess stores the file path with dbManager, parses it when it is entry 0,
					// and posts SUBTITLE_LINE 500 ms later so subHandler rebuilds the track list.
					http.download(lecture.subList.get(i).get("url"), path, false, false, new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							//插入字幕历史
							dbManager.updateSub(lecture.userId, lecture, path_tag, responseInfo.result.getPath());
							
							Message msg = new Message();
							if(tag==0){
								parseSrt(responseInfo.result.getPath());
							}
							msg.what = SUBTITLE_LINE;
							subHandler.sendMessageDelayed(msg, 500);
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {
							Log.e("1111", "1111");
						}
					});
				}else{
					if(tag==0){
						parseSrt(oldspath);
					}
					newList = dbManager.getSubtitle(lecture.userId,lecture.lectureId);
					if(newList!=null&&newList.size()!=0){
						adapter = new SubAdapter(NewVideoOnLineActivity.this);
						subListView.setAdapter(adapter);
						relayout_sub.setFocusable(true);
						text_sub.setText(newList.get(1).get("label"));
					}
				}
			}
		}else{
			text_sub.setText("无字幕");
			relayout_sub.setClickable(false);
		}
		
		// Listeners and the spinner are bound before setVideoPath; the online player is started in
		// onPrepared, not here.
		if(!StringUtil.isEmpty(lecture.url)){
			bindVideoListener(true, PROGRESS_CHANGED_ONLINE);
			videoPlayer.setVideoPath(lecture.url);
			videoPlayer.requestFocus();
		}else{
			Toast.makeText(this, "视频地址有误", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**初始化播放器监听方法
	 * @param isOnline
	 * @param msgWhat
	 */
	private void bindVideoListener(final boolean isOnline, final int msgWhat){
		// Both buttons share one toggle listener that carries the tick code of the current source.
		playBtn.setOnClickListener(new PlayControlListener(msgWhat));
		pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));
		
		// Stops playback, marks the video as failed so onCompletion keeps lastPos and isOver, and
		// removes the spinner; returning false leaves the error to the player's default handling.
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoPlayer.stopPlayback();
				isPrepared = false;
				
				videoError = true;
				
				LogUtil.d(TAG, "videoPlayer   onError   what:"+what+", extra:"+extra);
				if(isOnline){
					View pBar = videoLayout.findViewWithTag("progressbar");
					if(pBar!=null){
						videoLayout.removeView(pBar);
					}
				}
				return false;
			}
		});
		
		//设置进度条
		if (isOnline) {
			// Online loads show an indeterminate spinner tagged "progressbar", centred in
			// videoLayout, until onPrepared, onError or onCompletion removes it by that tag.
			ProgressBar pBar = new ProgressBar(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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
						videoLayout.removeView(pBar);
					}
				}
				pauseBtn.setVisibility(View.GONE);
				
				duration = (int) videoPlayer.getDuration();
				durationTv.setText("/"+ getFormatTime(duration));
				
				// A resume point within 1500 ms of the end restarts from 0; for example, duration
				// 600000 with lastPos 599000 leaves 1000, so playback starts over.
				if((duration-lecture.lastPos)<1500){
					lecture.lastPos = 0;
				}
				// start comes before seekTo(lecture.lastPos), and isPrepared is set between them
				// so that later progress changes are tracked.
				videoPlayer.start();
				isPrepared = true;
				videoPlayer.seekTo(lecture.lastPos);
				
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				// The tick of this source, as the play and pause listener and the seek listener use.
				myHandler.sendEmptyMessage(msgWhat);
				
				// Logs a start action once the player is ready.
				actionType = "10"; 
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
				
				if(isOnline){
					LogUtil.d(TAG, "在线准备好了~~~~~ ");
				}else{
					LogUtil.d(TAG, "离线准备好了~~~~~ ");
				}
				
				LogUtil.d(TAG, "duration:"+duration+", lastPos:"+lecture.lastPos+", maxPos:"+lecture.maxPos);
				LogUtil.d(TAG, "isOver:"+lecture.isOver);
				
			}// end of onPrepared(MediaPlayer mp)
			
		});
		
		videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (isOnline) {
					View pBar = videoLayout.findViewWithTag("progressbar");
					if (pBar != null) {						
						videoLayout.removeView(pBar);
					}
				}
				
				if(isOnline){
					LogUtil.d(TAG, "在线   播放完成 ~~~");
				}else{
					LogUtil.d(TAG, "离线   播放完成 ~~~");
				}
				
				// With the "nextTag" setting at "1", completion moves straight to the next item;
				// otherwise the lecture is closed out below.
				if(PreferenceUtil.getValue(NewVideoOnLineActivity.this, "Setting", "nextTag", "0").equals("1")){
					toNextLectures();
				} else {
					// On a clean finish, lastPos is cleared, isOver becomes 1 and a 50 log is
					// sent; after an error, the saved lastPos and isOver are sent unchanged and no
					// 50 log is sent.
					currentPosition = duration;
					
					playBtn.setImageResource(R.drawable.srudy_video_play);
					//将播放记录清空
					if (!videoError) lecture.lastPos = 0;
					//播放完成后，显示播放按钮
					pauseBtn.setVisibility(View.VISIBLE);
					if(videoError){
						if(app.isNetworkAvalible(NewVideoOnLineActivity.this)){
							realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.lastPos,lecture.maxPos,lecture.isOver);
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
						}
					} else {
						//将播放记录更新完成
						lecture.isOver = 1;
						//发送学习纪录
						if(app.isNetworkAvalible(NewVideoOnLineActivity.this)){
							realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.lastPos,lecture.maxPos,lecture.isOver);
							actionType = "50";
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
						} else {
							offlineProgressUpdate(lecture.lectureId, lecture.lastPos, lecture.maxPos, lecture.isOver);
							actionType = "50";
							myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
						}
					}
					
					//播放完成后，恢复进度条可拖动
					if(!seekBar.isEnabled()){
						seekBar.setEnabled(true);
					}
				}
			}// end of onCompletion(MediaPlayer mp)
			
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Fires on drags and, once prepared, also on the tick's setProgress, recomputing
				// currentPosition from the bar. While isOver is 0 it is capped at maxPos: duration
				// 120000 with progress 500 gives 60000, but with maxPos 45000 the value becomes
				// 45000.
				if (fromUser || isPrepared) {
					
					seekPos = currentPosition;
					
					currentPosition = (int) ((long) duration * progress / 1000);
					if(lecture.isOver==0&&currentPosition>lecture.maxPos){
						currentPosition = lecture.maxPos;
					}
					hasplayedTv.setText(getFormatTime(currentPosition));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Pending ticks are removed during a drag so that they do not move the bar under
				// the finger.
				mDragging = true;
				myHandler.removeMessages(msgWhat);
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				// The tick restarts after the seek; the direction compares seekPos with the final
				// position, giving 30 when it went back and 40 otherwise.
				videoPlayer.seekTo(currentPosition);
				//后退          30
				//前进          40
				myHandler.sendEmptyMessage(msgWhat);
				if(seekPos>currentPosition){
					actionType = "30";
				} else {
					actionType = "40";
				}
				
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
			}
		});
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean drop = false;
		// Back logs a 50 action at the current position, online through realTimeLogUpdate or
		// offline by filling the shared log object, then stops the player and finishes; the key is
		// consumed, and other keys go to super.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			LogUtil.d(TAG, "用户点击了返回键");
			if(videoPlayer != null){
				LogUtil.d(TAG, "videoPlayer.stopPlayback();");
				if(app.isNetworkAvalible(NewVideoOnLineActivity.this)){
					actionType = "50";
					realTimeLogUpdate(lecture.lectureId,lecture.courseSessionId, VSUUID,lecture.itemType+"", videoPlayer.getCurrentPosition() + "",actionType); 
				} else {
					log.setSi(lecture.courseSessionId);
					log.setVs(VSUUID);
					log.setItemId(lecture.lectureId);
					log.setIt(lecture.itemType+"");
					log.setSp(videoPlayer.getCurrentPosition() + "");
					log.setAt(actionType);
					log.setAd(app.getMillTime());
					offlineLogUpdate(log);
				}
				videoPlayer.pause();
				videoPlayer.stopPlayback();
				finish();
			}
			drop = true;
		}else{
			drop = super.onKeyDown(keyCode, event);
		}
		
		return drop;
	}
	
	
	@Override
	protected void onDestroy(){
		// All pending ticks and log messages are dropped before the player stops, so no queued
		// message reads the player afterwards.
		myHandler.removeCallbacksAndMessages(null);
		if(videoPlayer != null){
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
		// Only the player is paused here; queued ticks keep running but report the same position.
		videoPlayer.pause();
		StatService.onPause(this);
	}

	
	/**跳转到下一节
	 * 
	 */
	protected void toNextLectures(){
		// Steps the shared item index; past the end it shows a toast and moves the index back by
		// two.
		app.sd.point++;
		if(app.sd.point>=app.sd.list.size()){
			Toast.makeText(this, "下面没有数据了~~", Toast.LENGTH_SHORT).show();
			app.sd.point = app.sd.point - 2;
		} else {
			// Only entries whose current key contains "lecture" are considered, and lecture is
			// replaced before itemType is checked. Type 10 reloads this activity through initView
			// in either download state, type 20 finishes and opens PDFActivity, and any other type
			// recurses to the next entry until one of these or the end is reached.
			if(app.sd.getCur().contains("lecture")){		//如果是lecture则可以继续
				lecture = app.sd.getCurLecture();
				Lecture lec = app.sd.getCurLecture();
				
				if(lec.itemType==10){
					if(lec.downStatus==3){
						//跳转至离线播放视频
						initView();
					}else{
						//跳转至在线播放视频
						initView();
					}
				} else if(lec.itemType==20){
					Intent intent = new Intent(this, PDFActivity.class);
					finish();
					startActivity(intent);
				} else {
					toNextLectures();
				}
			}else{
				toNextLectures();
			}
		}
	}
	
	
	/**解析字幕
	 * @param srtPath
	 */
	private void parseSrt(String srtPath){
		FileInputStream inputStream;
    	try {
			inputStream = new FileInputStream(srtPath);
    	} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
    	}
    	
    	BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
    	String line = null;
    	srt_map = new TreeMap<Integer, SRT>();
		int key = 0;
    	StringBuffer sb = new StringBuffer();
    	
    	try {
            while ((line = br.readLine()) != null) {
            	if(!line.equals("")){
            		sb.append(line).append("@");
            	} else {
            		
            		String[] parseStrs = sb.toString().split("@");
            		if(parseStrs.length<2){
            			sb.delete(0,sb.length());
            			continue;
            		}
            		
            		SRT srt = new SRT();
            		
            		String timeTotime = "";
            		
            		// The timing line is part 0 when it contains "-->", else part 1; either way
            		// the body is built from part 2 onward.
            		if (parseStrs[0].contains("-->")) {
            			timeTotime = parseStrs[0];
            		} else {
            			timeTotime = parseStrs[1];
            		}
            		
            		// Spaces are removed, the start and end are split on "-->", and the
            		// milliseconds are split off at "," or ".".
            		String[] alltime = timeTotime.replace(" ",	"").toString().split("-->");
            		String[] begin_times = null;
            		String[] end_times = null;
            		
            		if(alltime[0].contains(",")){
            			begin_times = alltime[0].split(",");
            			end_times = alltime[1].split(",");
            		} else if(alltime[0].contains(".")){
            			begin_times = alltime[0].split("\\.");
            			end_times = alltime[1].split("\\.");
            		}
            		
            		String[] begin_timess = begin_times[0].split(":");
            		String[] end_timess = end_times[0].split(":");
            		
            		int begin_hour = Integer.parseInt(begin_timess[0]);
            		int begin_mintue = Integer.parseInt(begin_timess[1]);
            		int begin_scend = Integer.parseInt(begin_timess[2]);
            		int begin_milli = Integer.parseInt(begin_times[1]);
            		
            		int end_hour = Integer.parseInt(end_timess[0]);
            		int end_mintue = Integer.parseInt(end_timess[1]);
            		int end_scend = Integer.parseInt(end_timess[2]);
            		int end_milli = Integer.parseInt(end_times[1]);
            		
            		// Example: "00:01:02,500 --> 00:01:05,000" gives begin
            		// (0*3600+1*60+2)*1000+500 = 62500 and end 65000.
            		int beginTime = (begin_hour * 3600 + begin_mintue * 60
            				+ begin_scend) * 1000 + begin_milli;
            		
            		int endTime = (end_hour * 3600 + end_mintue * 60 + end_scend) * 1000 + end_milli;
            		String srtBody = "";
            		
            		for (int i = 2; i < parseStrs.length; i++) {
            			srtBody += parseStrs[i] + "\n";
            		}
            		
            		// Body lines are joined with newlines, and the trailing newline is trimmed.
            		srtBody = srtBody.substring(0,srtBody.length() - 1);
            		srt.setBeginTime(beginTime);
            		srt.setEndTime(endTime);
            		srt.setSrtBody(new String(srtBody.getBytes(), "UTF-8"));
            		
            		// Keys count up from 0 per stored cue, so the TreeMap iterates in file order.
            		srt_map.put(key, srt);
            		key++;
            		
            		sb.delete(0, sb.length());
            	}
            }
    	} catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
        		br.close();
        	} catch (IOException e) {
        	}
        }
	}
	
	
	//播放/暂停按钮监听
	class PlayControlListener implements View.OnClickListener {
		private int msgWhat;
		public PlayControlListener(int msgWhat) {
			this.msgWhat = msgWhat;
		}
		
		@Override
		public void onClick(View view) {
			// Reads the actual position first, so the seek bar and completion handling start from
			// where the player is.
			currentPosition = (int) videoPlayer.getCurrentPosition();
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
				pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
				pauseBtn.setVisibility(View.VISIBLE);
				// Pausing removes the pending tick so the bar and the periodic save stop.
				if (myHandler.hasMessages(msgWhat)) {
					myHandler.removeMessages(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_play);
				
				actionType = "20";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
			} else {
				pauseBtn.setVisibility(View.GONE);
				videoPlayer.start();
				
				actionType = "10";
				myHandler.sendEmptyMessage(PROGRESS_LOG_LINE);   	//记录日志
				
				// Restarts the tick only when none is pending, since each tick reposts itself
				// every 100 ms and a second chain would double the rate.
				if (!myHandler.hasMessages(msgWhat)) {
					myHandler.sendEmptyMessage(msgWhat);
				}
				playBtn.setImageResource(R.drawable.srudy_video_suspend);
				if (!videoPlayer.hasFocus()) {
					videoPlayer.requestFocus();
				}
			}
		}
	}// end of PlayControlListener
	
	
	/**
	 * Handles SUBTITLE_LINE posted after a download: refetches newList from dbManager, builds a
	 * new adapter (which inserts the close entry), and labels the selector with index 1.
	 */
	Handler subHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBTITLE_LINE:
				@SuppressWarnings("unused")
				String updateStr = (String) msg.obj;
				newList = dbManager.getSubtitle(lecture.userId,lecture.lectureId);
				if(newList!=null&newList.size()!=0){
					adapter = new SubAdapter(NewVideoOnLineActivity.this);
					subListView .setAdapter(adapter);
					adapter.notifyDataSetChanged();
					text_sub.setText(newList.get(1).get("label"));
				}
				relayout_sub.setFocusable(true);
				break;
			}
		}
	};
	
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position = 0;
			if(duration!=0){
				switch (msg.what) {
				case PROGRESS_CHANGED_ONLINE:
					position = (int) videoPlayer.getCurrentPosition();
					// Maps the position in ms onto the 0..1000 seek bar scale; for example, position =
					// 30000 with duration = 120000 gives 250.
					int pos = (int) ((long) position * 1000 / duration);
					seekBar.setProgress(pos);
					int bufferPercent = videoPlayer.getBufferPercentage();
					// Buffer percentage 0..100 is multiplied by 10 to match the 0..1000 bar.
					seekBar.setSecondaryProgress(bufferPercent * 10);
					
					hasplayedTv.setText(getFormatTime(position));
					// The tick reposts itself every FLUSH_PROGRESS_GAP ms only while the position
					// is within 0..duration; lastPos follows any positive position.
					if (duration > 0 && position <= duration	&& position >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE,FLUSH_PROGRESS_GAP);
						if (position > 0) {
							lecture.lastPos = position;
						}
					}
					
					// Cues are scanned in key order, and the first with begin < position < end is
					// shown; for example, 63000 matches 62500..65000. With no match, the last text
					// stays.
					if (srt_map != null) {
						Iterator<Integer> keys = srt_map.keySet().iterator();
						while (keys.hasNext()) {
							Integer key = keys.next();
							SRT srtbean = srt_map.get(key);
							if (position > srtbean.getBeginTime()&& position < srtbean.getEndTime()) {
								textsub.setText(srtbean.getSrtBody());
								break;
							}
						}
					}
					break;
					
				// Same as the online tick except that no buffered progress is shown.
				case PROGRESS_CHANGED_OFFLINE: //离线 走这里
					position = (int) videoPlayer.getCurrentPosition();
					pos = (int) ((long) position * 1000 / duration);
					seekBar.setProgress(pos);
					
					hasplayedTv.setText(getFormatTime(position));	
					if (duration > 0 && position <= duration	&& position >= 0) {
						sendEmptyMessageDelayed(PROGRESS_CHANGED_OFFLINE,FLUSH_PROGRESS_GAP);
						if (position > 0) {
							lecture.lastPos = position;
						}
					}
					
					if (srt_map != null) {
						Iterator<Integer> keys = srt_map.keySet().iterator();
						while (keys.hasNext()) {
							Integer key = keys.next();
							SRT srtbean = srt_map.get(key);
							if (position > srtbean.getBeginTime()&& position < srtbean.getEndTime()) {
								textsub.setText(srtbean.getSrtBody());
								break;
							}
						}
					}
					break;
					
				// Sends actionType and the current position under VSUUID, directly when the
				// network is available, or through the shared log object stamped with
				// app.getMillTime otherwise.
				case PROGRESS_LOG_LINE:
					position = (int) videoPlayer.getCurrentPosition();
					if(app.isNetworkAvalible(NewVideoOnLineActivity.this)){
						realTimeLogUpdate(lecture.lectureId,lecture.courseSessionId, VSUUID,lecture.itemType+"", position + "",actionType);
					}else{
						log.setSi(lecture.courseSessionId);
						log.setVs(VSUUID);
						log.setItemId(lecture.lectureId);
						log.setIt(lecture.itemType+"");
						log.setSp(position + "");
						log.setAt(actionType);
						log.setAd(app.getMillTime());
						offlineLogUpdate(log);
					}
					break;
				default:
					break;
				}
				
				//记录最大播放位置
				if(position>lecture.maxPos){
					lecture.maxPos = position;
				}
				
				// Progress is saved and the controls are hidden only when the position has moved
				// more than 8000 ms from the last save and no drag is in progress. For example,
				// with last = 10000, the next save happens once position passes 18000 or drops below
				// 2000. last is updated with it, so successive saves are at least 8 s apart in
				// position.
				if(!mDragging&&Math.abs(last-position)>8000&&position>0){
					lecture.lastPos = position;
					last = position;
					if(app.isNetworkAvalible(NewVideoOnLineActivity.this)){
						// Periodic saves send lecture.meta in the position where completion sends
						// isOver.
						realTimeProgressUpdate(lecture.courseId,lecture.lectureId,lecture.lastPos,lecture.maxPos,lecture.meta);
					}else{
						offlineProgressUpdate(lecture.lectureId,lecture.lastPos,lecture.maxPos,lecture.meta);
					}
					//隐藏功能按钮
					controLayout.setVisibility(View.INVISIBLE); 
					indicateLayout.setVisibility(View.INVISIBLE);
					if(linear_sub_pop.isShown()){
						linear_sub_pop.setVisibility(View.GONE);
					}
					if(linear_mul_pop.isShown()){
						linear_mul_pop.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	/**
	 * Position of the last periodic save, starting at 0; myHandler compares each new position
	 * against it.
	 */
	int last = 0;
	
	/**
	 * Toggles the subtitle popup and always closes the speed popup, so at most one of them shows.
	 */
	private View.OnClickListener relayout_sub_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
			if(linear_sub_pop.isShown()){
				linear_sub_pop.setVisibility(View.GONE);
			}else{
				linear_sub_pop.setVisibility(View.VISIBLE);
			}
		}
		
	};
	private View.OnClickListener relayout_mul_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(linear_sub_pop.isShown()){
				linear_sub_pop.setVisibility(View.GONE);
			}
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}else{
				linear_mul_pop.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Each speed row sets the playback speed and its label, then closes the popup: row 5 is 0.5x,
	 * 6 is 0.75x, 4 is normal, 7 is 1.25x, 3 is 1.5x, 2 is 1.75x and 1 is 2.0x.
	 */
	private View.OnClickListener relayout_5_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(0.5f);
			text_mul.setText("0.5X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_6_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(0.75f);
			text_mul.setText("0.75X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_4_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.0f);
			text_mul.setText("正常");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_7_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.25f);
			text_mul.setText("1.25X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_3_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.5f);
			text_mul.setText("1.5X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_2_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(1.75f);
			text_mul.setText("1.75X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	private View.OnClickListener relayout_1_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			videoPlayer.setPlaybackSpeed(2.0f);
			text_mul.setText("2.0X");
			if(linear_mul_pop.isShown()){
				linear_mul_pop.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Supplies the track labels for subListView; item positions match newList, with the close
	 * entry at 0.
	 */
	class SubAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, String>> list;

		/**
		 * Inserts the close entry at index 0 of newList itself and keeps that same list, so each
		 * construction adds one entry to whatever list newList holds; every caller here fetches a
		 * fresh list from dbManager first.
		 */
		private SubAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			Map<String, String> map = new HashMap<String, String>();
			map.put("label", "关闭");
			newList.add(0, map);
			list = newList;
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
			ViewHolder vh;
			// A new row is inflated only when none is recycled; the holder is stored as the row
			// tag and read back on reuse.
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
	}// end of SubAdapter{}
}
