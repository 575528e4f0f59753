/*
 * Drives the course screen from an intent with fixed course and session ids, and checks the
 * content rows, the data saved to the database, the continue button, the trailer dialog and the
 * share chooser. open builds the activity and blocks until the list adapter holds ROWS rows, so
 * each test starts from a fully loaded list; LectureDownloadTest reuses both open and ROWS. The
 * first test then removes the active network and rebuilds the screen, checking that the same rows
 * come back from storage with an offline mask on the lecture row.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.ui.study.NewVideoOnLineActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/** The course's content: tree, storage, continue, trailer and share (job 9). */
public class CourseMainActivityTest extends AppHost {

	/**
	 * There are 2 + 3 + 7 = 12 rows in all. Rows 0 and 1 report totals of 2 and 3, matching the
	 * first two terms, and the first lecture row sits at position 2.
	 */
	static final int ROWS = 2 + 3 + 7;

	/**
	 * Carries every extra the screen reads: course c1, session s101, a cover path and a trailer
	 * URL under server.base(). The intent is rebuilt the same way for the online launch and the
	 * offline launch.
	 */
	static Intent course(Context context) {
		return new Intent(context, CourseMainActivity.class).putExtra("courseName", "高等数学（2026秋）")
				.putExtra("courseId", "c1").putExtra("sessionId", "s101").putExtra("coverUrl", "img/course/c1.png")
				.putExtra("videoUrl", server.base() + "media/video/trailer-c1.mp4");
	}

	static CourseMainActivity open(Context context) throws Exception {
		final CourseMainActivity main = Robolectric.buildActivity(CourseMainActivity.class, course(context)).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.content_list);
		// Polls until the adapter is set and holds exactly ROWS rows. The null check comes first
		// so that getCount is never called before an adapter exists.
		waitFor("content", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == ROWS;
			}
		});
		return main;
	}

	@Test
	public void theTreeIsShownStoredAndContinued() throws Exception {
		logIn();
		CourseMainActivity main = open(app);
		ListView list = (ListView) main.findViewById(R.id.content_list);
		assertEquals("共2讲", ((TextView) row(list, 0).findViewById(R.id.course_chapter_txt)).getText().toString());
		assertEquals("共3节", ((TextView) row(list, 1).findViewById(R.id.course_chapter_txt)).getText().toString());
		View lecture = row(list, 2);
		assertEquals("第1讲", ((TextView) lecture.findViewById(R.id.course_speak_list_txt)).getText().toString());
		assertEquals("函数的概念", ((TextView) lecture.findViewById(R.id.course_speak_name_txt)).getText().toString());
		assertEquals("01:30", ((TextView) lecture.findViewById(R.id.lecture_duration_txt)).getText().toString());
		// The continue prompt names "函数的概念", the same title shown on lecture row 2.
		assertEquals("从函数的概念继续学习", ((TextView) main.findViewById(R.id.position_txt)).getText().toString());

		final DbManager db = new DbManager(app);
		// The data is saved asynchronously, so this polls the database until all of these hold:
		// both chapters are stored, the first section of chapter index 1 has two lectures, and
		// lecture i111 has two subtitle entries.
		waitFor("stored", new Callable<Boolean>() {
			public Boolean call() {
				List<Chapter> chapters = db.getChapters(USER_ID, "c1", "s101");
				return chapters.size() == 2 && chapters.get(1).section.get(0).lectures.size() == 2
						&& db.getSubtitle(USER_ID, "i111").size() == 2;
			}
		});

		// Continue starts the online video player and records i111, the lecture on row 2, as the
		// app's current lecture.
		click(main, R.id.coursemain_continue);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(NewVideoOnLineActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("i111", app.sd.getCurLecture().lectureId);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the rebuilt screen must fill all ROWS rows from the database at
		// once, which is why there is no waitFor before the count check.
		shadowOf(cm).setActiveNetworkInfo(null);
		CourseMainActivity offline = Robolectric.buildActivity(CourseMainActivity.class, course(app)).setup().get();
		ListView stored = (ListView) offline.findViewById(R.id.content_list);
		assertEquals(ROWS, stored.getAdapter().getCount());
		View cover = row(stored, 2).findViewById(R.id.offline_cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Checking the height as well as the visibility confirms that the mask was actually laid
		// out, not only flagged visible.
		assertTrue("offline mask", cover.getHeight() > 0);
	}

	@Test
	public void trailerAndShare() throws Exception {
		logIn();
		CourseMainActivity main = open(app);
		// The trailer button first shows a dialog. Its positive button starts VideoPlayActivity
		// with the trailer URL in the "uid" extra.
		click(main, R.id.video_pause_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent trailer = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), trailer.getComponent().getClassName());
		assertEquals(server.base() + "media/video/trailer-c1.mp4", trailer.getStringExtra("uid"));

		// Sharing goes through a system chooser that wraps an ACTION_SEND intent, so the test
		// unwraps EXTRA_INTENT to reach the send action.
		click(main, R.id.sharelayout);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}
}
