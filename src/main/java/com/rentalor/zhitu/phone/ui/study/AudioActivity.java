/*
 * Plays a lecture's audio through a VideoView, using the downloaded file when the download status
 * is 3 and the file exists, and streaming the URL otherwise. bindAudioListener attaches the
 * play/pause, error, prepared, completion and seek bar listeners, each tied to the message code
 * for the online or offline mode. After preparation, a handler loop re-posts itself every 200 ms.
 * Each tick moves the 0–1000 seek bar and the time label, writes lastPos and maxPos on the shared
 * lecture, and reports progress after each move of more than 8 seconds. Dragging the seek bar
 * stops the loop and seeks on release; play and pause add or remove the loop message.
 */
package com.rentalor.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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

@SuppressLint("HandlerLeak")
public class AudioActivity extends StudyBaseActivity {

    private final String TAG = "AudioActivity";
    private Button pauseBtn;

    /**
     * Positions are in milliseconds; duration stays 0 until onPrepared and blocks handler ticks
     * until then, and currentPosition holds the target chosen by the seek bar or the play toggle.
     */
    private int currentPosition, duration;

    private RelativeLayout videoLayout, controLayout;
    private VideoView videoView;
    private SeekBar seekBar;
    private TextView durationTv, hasplayedTv;
    private ImageButton playBtn;
    private boolean isPrepared = false;

    /**
     * Delay in milliseconds between two progress ticks.
     */
    private final int FLUSH_PROGRESS_GAP = 200;
    /**
     * Position at the last progress report, used to space reports about 8 seconds apart.
     */
    private int last;
    /**
     * True while the user holds the seek bar thumb; progress reports are skipped meanwhile.
     */
    private boolean mDragging;
    private static final int PROGRESS_CHANGED_ONLINE = 1;
    private static final int PROGRESS_CHANGED_OFFLINE = 2;
    Handler myHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Ticks before preparation do nothing and are not re-posted, which also keeps the
            // division below from using a zero duration.
            if (duration == 0)
                return;

            int cur = 0;
            switch (msg.what) {
                case PROGRESS_CHANGED_ONLINE:
                    cur = videoView.getCurrentPosition();
                    // Maps the position to the 1000-step bar, e.g. 30,000 of 120,000 ms gives
                    // 30,000*1000/120,000 = 250; the long cast avoids int overflow once cur*1000
                    // passes 2^31, which is about 35.8 minutes in.
                    int pos = (int) ((long) cur * 1000 / duration);
                    seekBar.setProgress(pos);
                    int bufferPercent = videoView.getBufferPercentage();
                    // Buffering percent 0–100 is scaled to the 1000 scale, e.g. 45% becomes 450.
                    seekBar.setSecondaryProgress(10 * bufferPercent);
                    hasplayedTv.setText(getFormatTime(cur));

                    // The loop re-posts only while the position lies within 0..duration; otherwise
                    // it stops until play or a seek release posts it again.
                    if (duration > 0 && cur <= duration && cur >= 0) {
                        sendEmptyMessageDelayed(PROGRESS_CHANGED_ONLINE, FLUSH_PROGRESS_GAP);
                        if (cur > 0) {
                            lecture.lastPos = cur;
                        }
                    }
                    break;
                // Same as the online case without the secondary bar, since a local file has no
                // buffering.
                case PROGRESS_CHANGED_OFFLINE:
                    cur = videoView.getCurrentPosition();
                    pos = (int) ((long) cur * 1000 / duration);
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

            // maxPos keeps the furthest position ever reached; the seek bar uses it to limit
            // seeking while isOver is 1.
            if (cur > lecture.maxPos) {
                lecture.maxPos = cur;
            }

            if (!mDragging) {
                // Reports when the position is more than 8000 ms away from the last report in
                // either direction, e.g. last 0 and cur 8,200 gives a report and last becomes
                // 8,200; an unknown message code leaves cur at 0, so nothing is reported.
                if (Math.abs(last - cur) > 8000 && cur > 0) {
                    lecture.lastPos = cur;
                    last = cur;

                    // The network check is made on every report, so the choice between the online
                    // and offline update can change during playback.
                    if (app.isNetworkAvalible(AudioActivity.this)) {
                        realTimeProgressUpdate(lecture.courseId,
                                lecture.lectureId, lecture.lastPos,
                                lecture.maxPos, lecture.isOver);
                    } else {
                        offlineProgressUpdate(lecture.lectureId,
                                lecture.lastPos, lecture.maxPos,
                                lecture.isOver);
                    }

                    // Each report also hides the controls and indicator, so they disappear roughly
                    // every 8 seconds while playing.
                    controLayout.setVisibility(View.INVISIBLE);
                    indicateLayout.setVisibility(View.INVISIBLE);
                }
            }
        }

        ;
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.audio);
        initview();
        app.addActivity(this);
    }

    private void initview() {
        initBaseView();

        // Previous/next stay disabled until a source is ready: the offline path enables them at
        // once, the online path in onPrepared.
        findViewById(R.id.last_btn).setClickable(false);
        findViewById(R.id.next_btn).setClickable(false);
        this.pauseBtn = (Button) findViewById(R.id.audio_pause_btn);
        this.videoView = (VideoView) this.findViewById(R.id.video_view);
        this.controLayout = (RelativeLayout) this
                .findViewById(R.id.video_control_lt);
        this.seekBar = (SeekBar) findViewById(R.id.video_pb_seekbar);
        this.durationTv = (TextView) findViewById(R.id.video_duration);
        this.hasplayedTv = (TextView) findViewById(R.id.video_hasplayed_time);
        playBtn = (ImageButton) findViewById(R.id.video_play_btn);
        seekBar.setMax(1000);
        videoLayout = (RelativeLayout) this.findViewById(R.id.video_layout);

        // Tapping the video area shows or hides the controls and the indicator together.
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

        // When lecture.status is 3, no source is set and no listeners are bound.
        if (lecture.status != 3) {
            initParams();
        }
    }

    private void initParams() {
        currentPosition = 0;
        // 3: download finished
        if (lecture.downStatus == 3) {
            File file = new File(lecture.filePath);
            if (file.exists()) {
                LogUtil.d(TAG, "音频 走 离线 -----------------");
                // 播放离线的音频
                findViewById(R.id.last_btn).setClickable(true);
                findViewById(R.id.next_btn).setClickable(true);
                videoView.setVideoPath(lecture.filePath);
                videoView.requestFocus();
                bindAudioListener(false, PROGRESS_CHANGED_OFFLINE);
                // Start is asked for at once on the offline path; onPrepared later starts again
                // and seeks to lecture.lastPos.
                videoView.start();
                return;
            }
        }
        LogUtil.d("mjh----->", lecture.url); // 播放网络音频
        videoView.setVideoURI(Uri.parse(lecture.url));
        videoView.requestFocus();
        bindAudioListener(true, PROGRESS_CHANGED_ONLINE);
    }

    private void bindAudioListener(final boolean isOnline, final int msgWhat) {
        // The play button and the pause overlay get separate listeners with the same message code,
        // so both toggle the same loop.
        playBtn.setOnClickListener(new PlayControlListener(msgWhat));
        pauseBtn.setOnClickListener(new PlayControlListener(msgWhat));

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                // On error, the loop and playback stop and isPrepared is cleared; returning true
                // marks the error as handled, so only this dialog, whose button closes the
                // activity, is shown.
                myHandler.removeMessages(msgWhat);
                videoView.stopPlayback();
                isPrepared = false;
                new AlertDialog.Builder(AudioActivity.this)
                        .setTitle("对不起")
                        .setMessage("音频播放失败，请稍候重试")
                        .setPositiveButton("知道了",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        videoView.stopPlayback();
                                        finish();
                                    }
                                }).setCancelable(true).show();
                return true;
            }
        });

        if (isOnline) {
            // A spinner is centred in the video area while the stream prepares; -1 is the value
            // RelativeLayout uses for a true rule.
            ProgressBar pBar = new ProgressBar(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            videoLayout.addView(pBar, params);
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isOnline) {
                    // The spinner is looked up as child index 6 of the video area; previous/next
                    // are enabled only if such a child exists.
                    View view = videoLayout.getChildAt(6);
                    if (view != null) {
                        view.setVisibility(View.INVISIBLE);
                        findViewById(R.id.last_btn).setClickable(true);
                        findViewById(R.id.next_btn).setClickable(true);
                    }
                }

                duration = videoView.getDuration();
                durationTv.setText(getFormatTime(duration));

                // When less than 1.5 s would remain, playback restarts from 0, e.g. duration
                // 300,000 and lastPos 299,000 leave 1,000 < 1,500.
                if (duration - lecture.lastPos < 1500) {
                    lecture.lastPos = 0;
                }

                videoView.start();
                isPrepared = true;
                videoView.seekTo(lecture.lastPos);
                playBtn.setImageResource(R.drawable.srudy_video_suspend);
                // Starts the progress loop now that duration is known.
                myHandler.sendEmptyMessage(msgWhat);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // With auto-next on, completion goes straight to the next lecture without a report
                // here.
                if (app.settingnext) {
                    toNextLecture();
                } else {
                    // Otherwise playback rewinds to 0, the lecture is marked finished (isOver 2),
                    // and progress is reported at once, which also lifts the maxPos seek limit.
                    currentPosition = duration;
                    playBtn.setImageResource(R.drawable.srudy_video_play);
                    videoView.seekTo(0);
                    lecture.lastPos = 0;
                    pauseBtn.setVisibility(View.VISIBLE);
                    // 2: lecture finished
                    lecture.isOver = 2;
                    if (app.isNetworkAvalible(AudioActivity.this)) {
                        realTimeProgressUpdate(lecture.courseId,
                                lecture.lectureId, lecture.lastPos,
                                lecture.maxPos, lecture.isOver);
                    } else {
                        offlineProgressUpdate(lecture.lectureId,
                                lecture.lastPos, lecture.maxPos,
                                lecture.isOver);
                    }
                    if (seekBar.isEnabled() == false)
                        seekBar.setEnabled(true);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {

                // Handler updates (fromUser false) also pass once prepared, so currentPosition and
                // the label follow playback; e.g. progress 500 of 200,000 ms gives 100,000.
                if (fromUser || isPrepared) {
                    currentPosition = (int) ((long) duration * progress / 1000);

                    // 1: still learning, no seeking past the furthest point reached
                    if (lecture.isOver == 1) {
                        // Example: with maxPos 60,000, dragging to 100,000 is clamped to 60,000;
                        // only the label shows the clamp, and the thumb stays where it was dragged
                        // until the next tick.
                        if (currentPosition > lecture.maxPos) {
                            currentPosition = lecture.maxPos;
                        }
                    }

                    hasplayedTv.setText(getFormatTime(currentPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stopping the loop keeps ticks from moving the thumb under the finger.
                mDragging = true;
                myHandler.removeMessages(msgWhat);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // Seeks to the possibly clamped position and then restarts the loop.
                videoView.seekTo(currentPosition);
                myHandler.sendEmptyMessage(msgWhat);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so the handler no longer touches this activity's views.
        myHandler.removeCallbacksAndMessages(null);
        finish();
    }

    protected void onResume() {
        super.onResume();
        StatService.onResume(this);

    }

    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and shows the play icon, so the user must tap to
        // resume.
        playBtn.setImageResource(R.drawable.srudy_video_play);
        videoView.pause();
        StatService.onPause(this);
    }

    /**
     * Toggles playback from the player's current state and keeps the progress loop in step:
     * pausing removes the pending tick, and resuming posts one only if none is pending, so two
     * loops never run at once.
     */
    class PlayControlListener implements View.OnClickListener {
        private int msgWhat;

        public PlayControlListener(int msgWhat) {
            this.msgWhat = msgWhat;
        }

        @Override
        public void onClick(View view) {
            // The position is captured on every toggle, before pausing or resuming.
            currentPosition = videoView.getCurrentPosition();
            if (videoView.isPlaying()) {
                videoView.pause();
                pauseBtn.setBackgroundResource(R.xml.video_pause_btn_selector);
                pauseBtn.setVisibility(View.VISIBLE);
                if (myHandler.hasMessages(msgWhat)) {
                    myHandler.removeMessages(msgWhat);
                }
                playBtn.setImageResource(R.drawable.srudy_video_play);
            } else {
                pauseBtn.setVisibility(View.GONE);
                videoView.start();
                if (!myHandler.hasMessages(msgWhat)) {
                    myHandler.sendEmptyMessage(msgWhat);
                }
                playBtn.setImageResource(R.drawable.srudy_video_suspend);
                if (!videoView.hasFocus()) {
                    videoView.requestFocus();
                }
            }
        }
    }
}
