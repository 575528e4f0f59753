/*
 * Drives the home screen's course list. One test opens a downloaded PDF lecture with no active
 * network, so its progress and logs stay in the local database. It then restores a mobile
 * connection and starts HomeActivity, and expects those records on the fake server and cleared
 * locally. The other test waits for the course list, clicks course c1 and hands a RESULT_OK back
 * to HomeActivity. It checks that the same Course object's download count changes in place. Both
 * tests call logIn, courseOnWifi and download before touching the network.
 */
package com.rentalor.zhitu.phone.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
import com.rentalor.zhitu.phone.ui.study.PDFActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.Callable;

/** Progress and logs kept offline are sent when My courses opens (job 15); a course's result reaches the list. */
public class MyCourseFragmentTest extends AppHost {

	@Test
	public void offlineProgressAndLogsAreSentAndMarked() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		download(main, 3, "i112");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so the records from the visit
		// below cannot be sent yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(row((ListView) main.findViewById(R.id.content_list), 3).findViewById(R.id.lecture_layout));
		PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The back key ends the PDF session. After it the database must hold one lecture with
		// unsent progress and two unsent logs, and the server no actions for i112.
		pdf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final DbManager db = new DbManager(app);
		assertEquals(1, db.getNeedUpdateStudyProgressLectures(USER_ID).size());
		assertEquals(2, db.getNeedUpdateLog(USER_ID).size());
		assertTrue(actions("i112").isEmpty());

		// The connection comes back as mobile, not Wi-Fi, and a fresh HomeActivity is started. The
		// pending records are expected on the server after this.
		shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		Robolectric.buildActivity(HomeActivity.class).setup();
		// Polls until both pending lists are empty, which is how the records show they were marked
		// sent.
		waitFor("marked sent", new Callable<Boolean>() {
			public Boolean call() {
				return db.getNeedUpdateStudyProgressLectures(USER_ID).isEmpty() && db.getNeedUpdateLog(USER_ID).isEmpty();
			}
		});
		assertTrue(server.position(USER_ID, "i112") != null);
		// The server must hold exactly the two action codes in this order, one for each of the two
		// logs counted offline.
		assertEquals(java.util.Arrays.asList("10", "50"), actions("i112"));
		Map<String, String> sent = null;
		// Keeps the last i112 log the server received. If none arrived it stays null, and the next
		// assert fails with a NullPointerException.
		for (Map<String, String> log : server.logs()) {
			if ("i112".equals(log.get("item"))) {
				sent = log;
			}
		}
		assertEquals("s101", sent.get("si"));
		assertEquals("20", sent.get("it"));
		assertEquals("50", sent.get("at"));
		assertFalse(sent.get("ln").isEmpty());
	}

	@Test
	public void aCoursesResultRefreshesItsDownloadCount() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		download(main, 3, "i112");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView conduct = (ListView) home.findViewById(R.id.my_course_listview);
		// The list fills asynchronously; five is the number of courses this test expects the
		// server to return.
		waitFor("courses", new Callable<Boolean>() {
			public Boolean call() {
				return conduct.getAdapter().getCount() == 5;
			}
		});
		pass(100);
		Course c1 = null;
		// Finds c1 by id and clicks its row, which starts the study screen for a result read
		// below.
		for (int i = 0; i < 5; i++) {
			if ("c1".equals(((Course) conduct.getAdapter().getItem(i)).id)) {
				c1 = (Course) conduct.getAdapter().getItem(i);
				shadowOf(conduct).performItemClick(i);
			}
		}
		// The count is still zero although i112 was downloaded, so the rise to one must come from
		// handling the result.
		assertEquals(0, c1.downloadNum);
		Intent study = shadowOf(home).getNextStartedActivityForResult().intent;
		// Delivers RESULT_OK for the intent HomeActivity started, as if that screen had finished.
		shadowOf(home).receiveResult(study, Activity.RESULT_OK, null);
		assertEquals(1, c1.downloadNum);
	}
}
