/*
 * Drives NewVideoOnLineActivity, NewVideoOffLineActivity, VideoOnLineActivity,
 * VideoOffLineActivity and AudioActivity. It uses Robolectric's shadow MediaPlayer, the fake
 * server and the local database. Players are either built from the course list's start intent, or
 * built with no intent after app.sd.make stores a lecture. The tests cover: subtitles, speed,
 * seeking and source on an online lecture; offline progress and moving to neighbouring lectures;
 * the place kept at a playback error; a 50-minute position shown and sought; and the older
 * players. drag, playButton, offline and placeShownAndSought are shared. Most tests end by
 * destroying a controller and asserting ticking is false.
 */
package com.rentalor.zhitu.phone.ui.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Video study (job 11). */
public class VideoStudyTest extends AppHost {

	/** Drags the seek bar's thumb to a share of its length. */
	static void drag(SeekBar bar, float share) {
		// All three events share one down time and one x, so the thumb goes straight to x and is
		// released there.
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		// x is the left padding plus share of the track between paddings. With width 500 and
		// padding 20 on each side, share 0.1 gives 20 + 0.1 × 460 = 66.
		float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void onlineLecturePlaysWithSubtitlesSpeedSeekAndSendsProgressAndLogs() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		// Row 2 of the course list is the i111 video lecture.
		tap(row((ListView) main.findViewById(R.id.content_list), 2).findViewById(R.id.lecture_layout));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewVideoOnLineActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<NewVideoOnLineActivity> controller = Robolectric.buildActivity(NewVideoOnLineActivity.class, intent).setup();
		final NewVideoOnLineActivity video = controller.get();
		assertEquals("第1章", text(video, R.id.chapter_no_txt));
		assertEquals("第1讲", text(video, R.id.lecture_no_txt));
		assertEquals("函数的概念", text(video, R.id.lecture_name_txt));
		// Each poll advances the clock 100 ms so the subtitle load can finish between checks.
		waitFor("subtitles", new Callable<Boolean>() {
			public Boolean call() {
				pass(100);
				return "中文".equals(text(video, R.id.mediacontroller_zimu));
			}
		});
		assertEquals("/01:00", text(video, R.id.video_duration));
		pass(2000);
		assertTrue(text(video, R.id.textsub).contains("函数是数集之间的对应"));

		// The speed menu's third entry sets 1.5X.
		click(video, R.id.mediacontroller_multiplelayout);
		click(video, R.id.layout_multiple3);
		assertEquals("1.5X", text(video, R.id.mediacontroller_multiple));

		// After 9 s more, the server position in milliseconds is expected past 8000.
		pass(9000);
		waitFor("progress", new Callable<Boolean>() {
			public Boolean call() {
				long[] p = server.position(USER_ID, "i111");
				return p != null && p[0] > 8000;
			}
		});
		// The controls have hidden after idling, so the video area is tapped to show them before
		// the drag.
		assertEquals(View.INVISIBLE, video.findViewById(R.id.video_control_lt).getVisibility());
		click(video, R.id.video_layout);
		// A tenth of the one-minute clip is 6 s, behind the place reached by now, so this is a
		// backward seek.
		drag((SeekBar) video.findViewById(R.id.video_pb_seekbar), 0.1f);
		pass(100);
		click(video, R.id.video_play_btn);
		click(video, R.id.net_source_btn);
		click(video, R.id.gongwang);
		assertEquals("公网", text(video, R.id.net_source_btn));
		// Back must finish the activity. The logs below are then expected on the server, one
		// action code for each step.
		video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(video.isFinishing());
		waitFor("logs of play, seek back, pause and leave", new Callable<Boolean>() {
			public Boolean call() {
				return actions("i111").containsAll(Arrays.asList("10", "30", "20", "50"));
			}
		});
		controller.pause().stop().destroy();
		assertFalse(ticking(video));
	}

	/** Pauses or plays as a user taps the player's button. */
	static void playButton(android.app.Activity player) {
		// The controls may have hidden themselves; tapping the video area first makes the button
		// visible so the click lands.
		if (!player.findViewById(R.id.video_play_btn).isShown()) {
			click(player, R.id.video_layout);
		}
		click(player, R.id.video_play_btn);
	}

	static void offline(Context context) {
		// Clears the active network so the app sees no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void downloadedLectureOfflineKeepsProgressAndLogsAndMovesToItsNeighbours() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		// i111 is downloaded first so the player can run from the local file once offline.
		download(main, 2, "i111");
		offline(app);
		tap(row((ListView) main.findViewById(R.id.content_list), 2).findViewById(R.id.lecture_layout));
		NewVideoOnLineActivity video = Robolectric.buildActivity(NewVideoOnLineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		pass(9500);
		assertEquals("中文", text(video, R.id.mediacontroller_zimu));
		DbManager db = new DbManager(app);
		// Offline, progress stays in the database as unsent and the server has no position for
		// i111.
		Lecture kept = db.getNeedUpdateStudyProgressLectures(USER_ID).get(0);
		assertEquals("i111", kept.lectureId);
		assertTrue(kept.lastPos > 8000);
		assertEquals("10", db.getNeedUpdateLog(USER_ID).get(0).at);
		assertEquals(null, server.position(USER_ID, "i111"));
		// Pauses; ticking must then report no timer running.
		playButton(video);
		assertFalse(ticking(video));

		// From the video, next opens the PDF lecture. Its last button must lead back to the
		// offline video player because the network is down.
		click(video, R.id.next_btn);
		Intent pdf = shadowOf(video).getNextStartedActivity();
		assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
		final PDFActivity document = Robolectric.buildActivity(PDFActivity.class, pdf).setup().get();
		// The last button becomes clickable once the document is ready.
		waitFor("document", new Callable<Boolean>() {
			public Boolean call() {
				return document.findViewById(R.id.last_btn).isClickable();
			}
		});
		click(document, R.id.last_btn);
		Intent back = shadowOf(document).getNextStartedActivity();
		assertEquals(NewVideoOffLineActivity.class.getName(), back.getComponent().getClassName());
		ActivityController<NewVideoOffLineActivity> offlineController = Robolectric.buildActivity(NewVideoOffLineActivity.class, back).setup();
		NewVideoOffLineActivity offlineVideo = offlineController.get();
		pass(1500);
		assertEquals("/01:00", text(offlineVideo, R.id.video_duration));
		assertEquals("中文", text(offlineVideo, R.id.mediacontroller_zimu));
		// A plain string compare works because both sides are zero-padded mm:ss. At least 00:09
		// means playback resumed near the 9.5 s played before.
		assertTrue("resumed where it was left", text(offlineVideo, R.id.video_hasplayed_time).compareTo("00:09") >= 0);
		playButton(offlineVideo);
		assertFalse(ticking(offlineVideo));
		playButton(offlineVideo);
		offlineController.pause().stop().destroy();
		assertFalse(ticking(offlineVideo));
	}

	@Test
	public void aPlaybackErrorKeepsTheSavedPlace() throws Exception {
		// Every source lasts 60 s and raises an unknown error at 12 s, so after 13 s the error
		// dialog is up.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
				info.scheduleErrorAtOffset(12000, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return info;
			}
		});
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		main.app.sd.make(main.app.sd.getLecture("lecture-i121"));
		Robolectric.buildActivity(VideoOnLineActivity.class).setup();
		pass(13000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog must send a place just before the 12 s error, above 11000 ms.
		waitFor("the place at the error", new Callable<Boolean>() {
			public Boolean call() {
				long[] p = server.position(USER_ID, "i121");
				return p != null && p[0] > 11000;
			}
		});
	}

	/** Lectures past 35 minutes, where position times 1000 no longer fits an int. */
	@Test
	public void aFiftyMinuteLectureShowsAndSeeksItsPlace() throws Exception {
		// 3,000,000 ms is a 50-minute clip.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(3000000, 0);
			}
		});
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		download(main, 2, "i111");
		Lecture lecture = main.app.sd.getLecture("lecture-i111");
		// 2,400,000 ms is 40 minutes, beyond what fits in an int once multiplied by 1000.
		lecture.lastPos = 2400000;
		lecture.isOver = 1;
		main.app.sd.make(lecture);
		placeShownAndSought(Robolectric.buildActivity(NewVideoOnLineActivity.class).setup().get());
		Lecture audio = main.app.sd.getLecture("lecture-i122");
		audio.lastPos = 2400000;
		audio.isOver = 2;
		main.app.sd.make(audio);
		placeShownAndSought(Robolectric.buildActivity(AudioActivity.class).setup().get());

		offline(app);
		lecture.lastPos = 2400000;
		lecture.downStatus = 3;
		// The offline player needs the download status 3 and the saved file's path to play from
		// disk.
		lecture.filePath = main.downloadManager.getDownloadInfo(USER_ID, "i111").getFileSavePath();
		main.app.sd.make(lecture);
		placeShownAndSought(Robolectric.buildActivity(NewVideoOffLineActivity.class).setup().get());
	}

	/** The bar shows a saved place at 40 of 50 minutes, and a drag to nine tenths lands at 45. */
	static void placeShownAndSought(android.app.Activity player) throws Exception {
		final SeekBar bar = (SeekBar) player.findViewById(R.id.video_pb_seekbar);
		waitFor("the saved place", new Callable<Boolean>() {
			public Boolean call() {
				pass(100);
				// The bar runs on a scale of 1000: 40 of 50 minutes is 0.8, so progress 800 to
				// 809.
				return bar.getProgress() >= 800 && bar.getProgress() < 810;
			}
		});
		// Shows the controls first if they have hidden, so the drag reaches a visible bar.
		if (!bar.isShown()) {
			click(player, R.id.video_layout);
		}
		drag(bar, 0.9f);
		pass(300);
		// Nine tenths gives about 900. Each step of 50 minutes is 3 s, so 900 is 45:00 and 895 is
		// 44:45, hence the time may start 44 or 45.
		assertTrue("at " + bar.getProgress(), bar.getProgress() >= 895 && bar.getProgress() < 910);
		assertTrue(text(player, R.id.video_hasplayed_time).startsWith("44:") || text(player, R.id.video_hasplayed_time).startsWith("45:"));
	}

	@Test
	public void theOlderPlayersPlayAndRecord() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		download(main, 2, "i111");
		main.app.sd.make(main.app.sd.getLecture("lecture-i121"));
		ActivityController<VideoOnLineActivity> onlineController = Robolectric.buildActivity(VideoOnLineActivity.class).setup();
		VideoOnLineActivity online = onlineController.get();
		assertEquals("数列的极限", text(online, R.id.lecture_name_txt));
		pass(9500);
		waitFor("progress of i121", new Callable<Boolean>() {
			public Boolean call() {
				long[] p = server.position(USER_ID, "i121");
				return p != null && p[0] > 8000;
			}
		});

		offline(app);
		// Back while offline keeps the leave log locally; the first unsent log's action must be
		// 50.
		online.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("50", new DbManager(app).getNeedUpdateLog(USER_ID).get(0).at);
		onlineController.pause().stop().destroy();
		assertFalse(ticking(online));
		Lecture downloaded = main.app.sd.getLecture("lecture-i111");
		// Marks the download done and points at the saved file so VideoOffLineActivity can play
		// i111.
		downloaded.downStatus = 3;
		downloaded.filePath = main.downloadManager.getDownloadInfo(USER_ID, "i111").getFileSavePath();
		main.app.sd.make(downloaded);
		ActivityController<VideoOffLineActivity> offlineController = Robolectric.buildActivity(VideoOffLineActivity.class).setup();
		VideoOffLineActivity offlineVideo = offlineController.get();
		pass(9500);
		// After 9.5 s offline the progress of i111 is waiting unsent, and the player is still
		// running.
		assertEquals("i111", new DbManager(app).getNeedUpdateStudyProgressLectures(USER_ID).get(0).lectureId);
		assertFalse(offlineVideo.isFinishing());
		playButton(offlineVideo);
		assertFalse(ticking(offlineVideo));
		playButton(offlineVideo);
		offlineController.pause().stop().destroy();
		assertFalse(ticking(offlineVideo));
	}
}
