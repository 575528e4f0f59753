/*
 * Downloads lecture files from the rows of the course screen and checks download states, files on
 * disk, lecture records and row icons. openOnWifi logs in, sets an active Wi-Fi connection, opens
 * the screen through CourseMainActivityTest.open and waits for stored subtitles, so each download
 * starts with the course already saved. main and list are set by whichever opening step a test
 * runs, and row, info and menu all read them. Download state comes from the screen's
 * downloadManager and is polled through waitForState.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lidroid.xutils.http.HttpHandler;
import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.DownloadInfo;
import com.rentalor.zhitu.phone.entity.course.Lecture;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Lecture downloads from the lecture rows (job 10). */
public class LectureDownloadTest extends AppHost {

	private CourseMainActivity main;
	private ListView list;

	private void openOnWifi() throws Exception {
		logIn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting both the active network and the TYPE_WIFI entry makes either lookup report a
		// connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, cm.getActiveNetworkInfo());
		main = CourseMainActivityTest.open(app);
		list = (ListView) main.findViewById(R.id.content_list);
		final DbManager db = new DbManager(app);
		waitFor("stored", new Callable<Boolean>() {
			public Boolean call() {
				return db.getSubtitle(USER_ID, "i111").size() == 2;
			}
		});
	}

	private View row(int position) {
		return row(list, position);
	}

	/**
	 * Returns null when the manager has no record for the lecture. The tests use this to check
	 * that nothing was queued, or that a delete removed the record.
	 */
	private DownloadInfo info(String lectureId) {
		return main.downloadManager.getDownloadInfo(USER_ID, lectureId);
	}

	private void waitForState(final String lectureId, final HttpHandler.State state) throws Exception {
		waitFor(lectureId + " " + state, new Callable<Boolean>() {
			public Boolean call() {
				// A null record counts as not yet in the state, so polling can start before the
				// download is queued.
				return info(lectureId) != null && info(lectureId).getState() == state;
			}
		});
	}

	/**
	 * Clicks an entry in the latest popup opened on a row. Entry 1 pauses a loading download and
	 * resumes a stopped one.
	 */
	private void menu(int position) {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		shadowOf((ListView) popup.getContentView().findViewById(R.id.listView)).performItemClick(position);
	}

	@Test
	public void downloadPauseResumeAndDelete() throws Exception {
		openOnWifi();
		// Row 2 is lecture i111. Tapping its file area on Wi-Fi queues the download and shows the
		// round progress bar.
		tap(row(2).findViewById(R.id.file_layout));
		waitForState("i111", HttpHandler.State.LOADING);
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.roundProgressBar1).getVisibility());
		tap(row(2).findViewById(R.id.file_layout));
		menu(1);
		waitForState("i111", HttpHandler.State.STOPPED);
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.pause_wait_img).getVisibility());
		DownloadInfo info = info("i111");
		File file = new File(info.getFileSavePath());
		// Stopping midway leaves a partial file shorter than the server's media, which the resume
		// must then complete.
		assertTrue(file.length() < server.media("media/video/i111.mp4").length);

		tap(row(2).findViewById(R.id.file_layout));
		menu(1);
		waitForState("i111", HttpHandler.State.SUCCESS);
		pass(100);
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.lecture_del_img).getVisibility());
		// The resumed file matches the server's bytes exactly. The lecture record then has
		// downStatus 3 and the saved path, and the subtitles are fetched afterwards, polled until
		// the English one is non-empty.
		assertArrayEquals(server.media("media/video/i111.mp4"), Files.readAllBytes(file.toPath()));
		Lecture stored = new DbManager(app).getLecture(USER_ID, "i111");
		assertEquals(3, stored.downStatus);
		assertEquals(file.getPath(), stored.filePath);
		final DbManager db = new DbManager(app);
		waitFor("subtitles", new Callable<Boolean>() {
			public Boolean call() {
				return !"".equals(db.getSubtitle(USER_ID, "i111", "en"));
			}
		});
		assertTrue(new String(Files.readAllBytes(new File(db.getSubtitle(USER_ID, "i111", "zh")).toPath()), "UTF-8")
				.contains("函数是数集之间的对应"));

		// Tapping a finished row asks for confirmation. Confirming deletes the file and the
		// download record, restores the download icon and sets downStatus back to 0.
		tap(row(2).findViewById(R.id.file_layout));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		assertFalse(file.exists());
		assertEquals(null, info("i111"));
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.lecture_down_img).getVisibility());
		assertEquals(0, new DbManager(app).getLecture(USER_ID, "i111").downStatus);
	}

	@Test
	public void downloadAllThenDeleteAll() throws Exception {
		openOnWifi();
		click(main, R.id.button1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		// Builds every row from 0 to ROWS - 1 once before the states are polled.
		for (int i = 0; i < CourseMainActivityTest.ROWS; i++) {
			row(i);
		}
		waitForState("i111", HttpHandler.State.SUCCESS);
		waitForState("i112", HttpHandler.State.SUCCESS);
		waitForState("i212", HttpHandler.State.SUCCESS);
		// i112 is a pdf lecture, and its saved file must match the server's pdf byte for byte.
		File pdf = new File(info("i112").getFileSavePath());
		assertArrayEquals(server.media("media/pdf/i112.pdf"), Files.readAllBytes(pdf.toPath()));

		click(main, R.id.coursemain_deleteall);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		assertFalse(pdf.exists());
		assertEquals(null, info("i111"));
		// -1 is Activity.RESULT_OK, the result set once everything is deleted.
		assertEquals(-1, shadowOf(main).getResultCode());
	}

	@Test
	public void offWifiDownloadsAreRefusedUnlessAllowed() throws Exception {
		// No Wi-Fi is set here, so the first tap is refused with a toast and nothing is queued.
		// Setting app.settingwifi lets the same tap queue the download and run it to success.
		logIn();
		main = CourseMainActivityTest.open(app);
		list = (ListView) main.findViewById(R.id.content_list);
		tap(row(2).findViewById(R.id.file_layout));
		assertEquals("当前不是WiFi网络，如需蜂窝下载请到设置界面打开开关", ShadowToast.getTextOfLatestToast());
		assertEquals(null, info("i111"));
		app.settingwifi = true;
		tap(row(2).findViewById(R.id.file_layout));
		assertNotEquals(null, info("i111"));
		waitForState("i111", HttpHandler.State.SUCCESS);
	}
}
