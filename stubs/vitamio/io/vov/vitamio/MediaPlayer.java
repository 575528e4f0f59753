package io.vov.vitamio;

import android.media.PlaybackParams;

/**
 * Stand-in for Vitamio's player (a renderer, not rebuilt): a thin face over Android's MediaPlayer,
 * which does the playing, with Vitamio's listener types.
 */
public class MediaPlayer {

	private final android.media.MediaPlayer player;

	/**
	 * Vitamio's constructor takes a Context; this one wraps an Android player.
	 */
	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void setPlaybackSpeed(float speed) {
		try {
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		} catch (RuntimeException e) {
			// The player refuses a speed before it is prepared or when it cannot change speed.
		}
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	public interface OnTimedTextListener {
		void onTimedText(String text);

		void onTimedTextUpdate(byte[] pixels, int width, int height);
	}
}
