/*
 * Demo activity that plays a fixed network video in a Vitamio VideoView and shows its subtitle
 * text in a TextView. onCreate stops early if the Vitamio library check fails; otherwise it binds
 * the views, sets the video path and registers listeners, of which only the prepared and
 * timed-text ones do any work. A button calls quanpin, which switches the video between filling
 * the layout and a fixed-height strip at the top and requests a matching screen orientation.
 * startPlay and openVideo take a View argument, the signature used for XML onClick handlers.
 */
package io.vov.vitamio.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.R;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class TextActivity extends Activity {
	private VideoView mVideoView;
	private EditText mEditText;
	private String path = "http://v.chuanke.com/vedio/a/4b/0f/a4b0fe2767b97678d31db4c0f038af6c.mp4";
	private TextView textView1;
	private RelativeLayout relayout1;
	private boolean fullscreen = false;
	private Button btn;
	private WebView webView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the check fails, onCreate returns before setContentView, so no layout is shown and
		// none of the view fields are assigned.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		setContentView(R.layout.videoview1);
		mVideoView = (VideoView) findViewById(R.id.surface_view);
		textView1 = (TextView) findViewById(R.id.textView1);
		btn = (Button) findViewById(R.id.button2);
		relayout1 = (RelativeLayout) findViewById(R.id.relayout1);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quanpin();
			}
		});

		if (path == "") {
			// Tell the user to provide a media file URL.
			Toast.makeText(
					TextActivity.this,
					"Please edit VideoViewDemo Activity, "
							+ "and set path variable to your media file URL/path",
					Toast.LENGTH_LONG).show();

		} else {
			// Create a MediaController to allow user can pause, play, seek the
			// media
			mVideoView.setVideoPath(path);

			mVideoView.setMediaController(new MediaController(this));
			mVideoView.requestFocus();

			mVideoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							// Subtitle paths are set only after preparation. Both files are read
							// from the rentalor folder on external storage.
							mediaPlayer.setPlaybackSpeed(1.0f);
							mVideoView.setEnglish_path(Environment
									.getExternalStorageDirectory().getPath()
									+ "/rentalor/zi1.srt");
							mVideoView.setChina_path(Environment
									.getExternalStorageDirectory().getPath()
									+ "/rentalor/zi.srt");
							// Enables timed text, so onTimedText below starts receiving subtitle
							// lines.
							mVideoView.setTimedTextShown(true);
						}
					});

			mVideoView
					.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
						}
					});

			mVideoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});

			mVideoView
					.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
						// Bitmap subtitles are ignored; only text subtitles reach the screen.
						@Override
						public void onTimedTextUpdate(byte[] pixels, int width,
								int height) {
						}

						@Override
						public void onTimedText(String text) {
							// Each callback replaces the whole TextView text with the current
							// subtitle line.
							textView1.setText(text);
						}
					});
		}
	}

	/**
	 * Start to play the media path on text box
	 * 
	 * @param view
	 */
	public void startPlay(View view) {
		String url = mEditText.getText().toString();
		// path is overwritten even with an empty string, but playback only changes for a non-empty
		// URL; openVideo later reuses whatever path holds.
		path = url;
		if (!TextUtils.isEmpty(url)) {
			mVideoView.setVideoPath(url);
		}
	}

	public void openVideo(View view) {
		// Reloads the current path, which is the fixed default unless startPlay has replaced it.
		mVideoView.setVideoPath(path);
	}

	public void quanpin() {
		// fullscreen records which layout is current; each call applies the other layout and flips
		// the flag.
		if (fullscreen == false) {
			// MATCH_PARENT in both directions plus all four parent alignments makes the video fill
			// the RelativeLayout.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mVideoView.setLayoutParams(lp);
			fullscreen = true;
			// Orientation is requested only when it differs, so a device already in landscape is
			// left as it is.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 230);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mVideoView.setLayoutParams(lp);
			fullscreen = false;

			// Returning to the strip asks for portrait only when the screen is currently
			// landscape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
