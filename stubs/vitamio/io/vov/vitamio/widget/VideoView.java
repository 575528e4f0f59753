package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Vitamio's video view (a renderer, not rebuilt). It is an Android VideoView, so the
 * same layout view serves Vitamio's callers and Android's, and both play through one Android
 * MediaPlayer that this view owns. Timed text comes from .srt files and reaches the timed-text
 * listener as playback passes each cue. Playback starts when a caller or the controls start it.
 */
public class VideoView extends android.widget.VideoView {

	private static final long TEXT_TICK_MS = 200;

	private android.media.MediaPlayer player;
	private MediaPlayer vitamioPlayer;
	private boolean prepared;
	private boolean startWhenPrepared;
	private int seekWhenPrepared;

	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private MediaPlayer.OnSeekCompleteListener onSeekComplete;
	private MediaPlayer.OnTimedTextListener onTimedText;
	private android.media.MediaPlayer.OnPreparedListener androidOnPrepared;
	private android.media.MediaPlayer.OnCompletionListener androidOnCompletion;
	private android.media.MediaPlayer.OnErrorListener androidOnError;

	private android.widget.MediaController controller;

	private final List<long[]> cueTimes = new ArrayList<long[]>();
	private final List<String> cueTexts = new ArrayList<String>();
	private boolean timedTextShown;
	private String shownText;

	private final Runnable textTick = new Runnable() {
		public void run() {
			deliverTimedText();
			if (player != null) {
				// Timed text is polled here every 200 ms, so a cue can reach the listener up to
				// that much late, whereas Vitamio's player raises timed text itself.
				postDelayed(this, TEXT_TICK_MS);
			}
		}
	};

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	@Override
	public void setVideoURI(Uri uri) {
		release();
		player = new android.media.MediaPlayer();
		vitamioPlayer = new MediaPlayer(player);
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			public void onPrepared(android.media.MediaPlayer mp) {
				prepared = true;
				if (onPrepared != null) {
					onPrepared.onPrepared(vitamioPlayer);
				}
				if (androidOnPrepared != null) {
					androidOnPrepared.onPrepared(mp);
				}
				if (seekWhenPrepared != 0) {
					seekTo(seekWhenPrepared);
				}
				if (startWhenPrepared) {
					start();
				}
			}
		});
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				complete();
			}
		});
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				fail(what, extra);
				return true;
			}
		});
		player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(android.media.MediaPlayer mp) {
				if (onSeekComplete != null) {
					onSeekComplete.onSeekComplete(vitamioPlayer);
				}
			}
		});
		try {
			player.setDataSource(getContext(), uri);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			post(new Runnable() {
				public void run() {
					fail(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
		}
		post(textTick);
	}

	private void complete() {
		if (onCompletion != null) {
			onCompletion.onCompletion(vitamioPlayer);
		}
		if (androidOnCompletion != null) {
			androidOnCompletion.onCompletion(player);
		}
	}

	/** An error not handled by a listener also ends playback, as Vitamio does. */
	private void fail(int what, int extra) {
		boolean handled = false;
		if (onError != null) {
			handled = onError.onError(vitamioPlayer, what, extra);
		}
		if (androidOnError != null) {
			handled |= androidOnError.onError(player, what, extra);
		}
		if (!handled) {
			complete();
		}
	}

	@Override
	public void start() {
		if (prepared) {
			player.start();
		} else {
			startWhenPrepared = true;
		}
	}

	@Override
	public void pause() {
		startWhenPrepared = false;
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	@Override
	public boolean isPlaying() {
		return prepared && player.isPlaying();
	}

	@Override
	public void seekTo(int msec) {
		if (prepared) {
			player.seekTo(msec);
		} else {
			seekWhenPrepared = msec;
		}
	}

	public void seekTo(long msec) {
		seekTo((int) msec);
	}

	@Override
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	@Override
	public int getBufferPercentage() {
		// A fixed value here, 100 once prepared and 0 before, where Vitamio reports the buffered
		// share it gets from the player's buffering updates.
		return prepared ? 100 : 0;
	}

	@Override
	public void stopPlayback() {
		release();
	}

	private void release() {
		removeCallbacks(textTick);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		startWhenPrepared = false;
		seekWhenPrepared = 0;
	}

	/** The controls' play button starts playback when the caller does not. */
	@Override
	public void setMediaController(android.widget.MediaController controller) {
		this.controller = controller;
		controller.setMediaPlayer(this);
		controller.setAnchorView(this);
	}

	/** A touch on a prepared video shows or hides its controls. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && prepared && controller != null) {
			if (controller.isShowing()) {
				controller.hide();
			} else {
				controller.show();
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setPlaybackSpeed(float speed) {
		if (vitamioPlayer != null) {
			vitamioPlayer.setPlaybackSpeed(speed);
		}
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	@Override
	public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener l) {
		androidOnPrepared = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletion = l;
	}

	@Override
	public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener l) {
		androidOnCompletion = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onError = l;
	}

	@Override
	public void setOnErrorListener(android.media.MediaPlayer.OnErrorListener l) {
		androidOnError = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		onSeekComplete = l;
	}

	public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener l) {
		onTimedText = l;
	}

	/** Makes the .srt file at path the timed text; a file that cannot be read leaves none. */
	public void addTimedTextSource(String path) {
		cueTimes.clear();
		cueTexts.clear();
		shownText = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				long[] times = null;
				StringBuilder text = new StringBuilder();
				// Only SubRip text is read here: a line holding "-->" opens a cue, the lines after
				// it are its text, and a blank line or the end of the file closes it; Vitamio's
				// own subtitle reader also takes other formats.
				while ((line = reader.readLine()) != null) {
					if (line.contains("-->")) {
						String[] parts = line.split("-->");
						times = new long[] { millis(parts[0]), millis(parts[1]) };
					} else if (line.trim().length() == 0) {
						addCue(times, text);
						times = null;
						text.setLength(0);
					} else if (times != null) {
						text.append(text.length() > 0 ? "\n" : "").append(line.trim());
					}
				}
				addCue(times, text);
			} finally {
				reader.close();
			}
		} catch (IOException | RuntimeException e) {
			cueTimes.clear();
			cueTexts.clear();
		}
	}

	private void addCue(long[] times, StringBuilder text) {
		if (times != null) {
			cueTimes.add(times);
			cueTexts.add(text.toString());
		}
	}

	/** "00:01:02,500" as milliseconds. */
	private static long millis(String time) {
		String[] parts = time.trim().replace('.', ',').split(",");
		String[] hms = parts[0].split(":");
		long ms = parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0;
		return ((Long.parseLong(hms[0]) * 60 + Long.parseLong(hms[1])) * 60 + Long.parseLong(hms[2])) * 1000 + ms;
	}

	public void setTimedTextShown(boolean shown) {
		timedTextShown = shown;
		shownText = null;
		deliverTimedText();
	}

	/** Switches the timed text to the English subtitle file. */
	public void setEnglish_path(String path) {
		addTimedTextSource(path);
	}

	/** Switches the timed text to the Chinese subtitle file. */
	public void setChina_path(String path) {
		addTimedTextSource(path);
	}

	private void deliverTimedText() {
		if (!timedTextShown || onTimedText == null || !prepared) {
			return;
		}
		int position = getCurrentPosition();
		String text = "";
		for (int i = 0; i < cueTimes.size(); i++) {
			if (position >= cueTimes.get(i)[0] && position < cueTimes.get(i)[1]) {
				text = cueTexts.get(i);
				break;
			}
		}
		if (!text.equals(shownText)) {
			shownText = text;
			// Only onTimedText is ever called in this stub; onTimedTextUpdate, which Vitamio uses
			// for image subtitles, never fires.
			onTimedText.onTimedText(text);
		}
	}
}
