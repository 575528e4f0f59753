/*
 * Runs TextActivity under Robolectric with two subtitle files written to external storage, touches
 * the video view and taps pause in its controller, then checks the subtitle text at two times and
 * the orientation requested after button2.
 */
package io.vov.vitamio.activity;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;

import io.vov.vitamio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The subtitled video player (job 19). */
public class TextActivityTest extends AppHost {

	/**
	 * Writes an SRT file with two cues, the first from 1 s to 4 s and the second from 4 s to 8 s,
	 * into the rentalor folder on external storage.
	 */
	private static void srt(String name, String first, String second) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "rentalor");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(("1\n00:00:01,000 --> 00:00:04,000\n" + first + "\n\n2\n00:00:04,000 --> 00:00:08,000\n" + second + "\n\n")
				.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void playsWithChineseSubtitlesAndGoesFullScreen() throws Exception {
		// Only the Chinese text is expected below, so the activity shows zi.srt and not zi1.srt.
		srt("zi.srt", "你好", "再见");
		srt("zi1.srt", "Hello", "Goodbye");
		TextActivity player = Robolectric.buildActivity(TextActivity.class).setup().get();
		TextView subtitle = (TextView) player.findViewById(R.id.textView1);
		View video = player.findViewById(R.id.surface_view);
		pass(100);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		MediaController controls = ReflectionHelpers.getField(video, "controller");
		// The pause button's id is not in the public android.R.id, so it is looked up by name
		// among the system resources.
		tap(controls.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")));
		pass(2000);
		// The 100 ms and 2000 ms passes add up to 2.1 s, inside the 1–4 s cue; 3000 ms more gives
		// 5.1 s, inside the 4–8 s cue.
		assertEquals("你好", subtitle.getText().toString());
		pass(3000);
		assertEquals("再见", subtitle.getText().toString());
		click(player, R.id.button2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
	}
}
