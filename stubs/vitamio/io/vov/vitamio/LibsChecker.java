package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for Vitamio's native-library check. Vitamio is a media renderer that no registry serves;
 * this stand-in plays through Android's own MediaPlayer, which needs no extra libraries.
 */
public class LibsChecker {
	/**
	 * Always true in this stub; Vitamio returns false until its native libraries are ready.
	 */
	public static boolean checkVitamioLibs(Activity ctx) {
		return true;
	}
}
