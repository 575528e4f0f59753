package io.vov.vitamio.widget;

import android.content.Context;

/** Stand-in for Vitamio's playback controls: Android's MediaController. */
public class MediaController extends android.widget.MediaController {
	/**
	 * Vitamio's controller is its own view; this one extends Android's MediaController.
	 */
	public MediaController(Context context) {
		super(context);
	}
}
