/*
 * Opens the course detail screens, both the logged-in one and the one without login. It checks
 * joining a course, entering study, the teacher and lesson lists, the trailer player and the
 * countdown shown before enrolment opens. The open helper builds each screen from an intent with
 * the course extras and waits until the bottom bar appears. The button helper reads the main
 * action button, whose text carries the screen's state.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Course detail, trailer and enrolment (job 6). */
public class CourseInfoActivityTest extends AppHost {

	/**
	 * Opens with type "1", the value every test uses except the countdown one.
	 */
	private <T extends Activity> T open(Class<T> screen, String courseId, String sessionId) throws Exception {
		return open(screen, courseId, sessionId, "1");
	}

	private <T extends Activity> T open(Class<T> screen, String courseId, String sessionId, String type) throws Exception {
		Intent intent = new Intent(app, screen).putExtra("courseId", courseId).putExtra("sessionId", sessionId)
				.putExtra("courseName", "").putExtra("coverUrl", "img/course/" + courseId + ".png")
				.putExtra("videoUrl", "").putExtra("type", type);
		// The bottom layout becomes visible once the detail has loaded, so each test starts from a
		// filled screen.
		final T info = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor("detail", new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.buttomlayout).getVisibility() == View.VISIBLE;
			}
		});
		return info;
	}

	private static String button(Activity info) {
		return ((Button) info.findViewById(R.id.button1)).getText().toString();
	}

	@Test
	public void joinWithAPurposeThenEnterStudy() throws Exception {
		logIn();
		final CourseInfoActivity info = open(CourseInfoActivity.class, "c10", "s1001");
		ListView list = (ListView) info.findViewById(R.id.listView1);
		// The list's first row carries the course name with its term.
		TextView header = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView1);
		assertEquals("复变函数（2026秋）", header.getText().toString());
		assertEquals("加入课程", button(info));
		click(info, R.id.button1);
		Dialog purpose = ShadowDialog.getLatestDialog();
		RadioGroup purposes = (RadioGroup) purpose.findViewById(R.id.dialog_type);
		// The purpose dialog offers three choices; picking the second sends type "2" with the join
		// request, as read from the last record on the server.
		assertEquals(3, purposes.getChildCount());
		purposes.getChildAt(1).performClick();
		purpose.findViewById(R.id.dialog_positive).performClick();
		// Joining is asynchronous; the button becomes the enter-study button once the server
		// accepts.
		waitFor("joined", new Callable<Boolean>() {
			public Boolean call() {
				return "进入学习".equals(button(info));
			}
		});
		assertEquals("选课成功,可以进入学习", ShadowToast.getTextOfLatestToast());
		assertTrue(server.joinedSessions(USER_ID).contains("s1001"));
		Map<String, String> join = server.records().get(server.records().size() - 1);
		assertEquals("2", join.get("type"));

		// The same button now starts the course main screen for the joined session.
		click(info, R.id.button1);
		Intent study = shadowOf(info).getNextStartedActivity();
		assertEquals(CourseMainActivity.class.getName(), study.getComponent().getClassName());
		assertEquals("s1001", study.getStringExtra("sessionId"));
	}

	@Test
	public void joiningAgainIsRefusedAndLoggedOutJoinAsksForLogin() throws Exception {
		CourseInfoActivity loggedOut = open(CourseInfoActivity.class, "c1", "s101");
		// Without a login, confirming the join opens the launcher for a result, flagged with
		// coursedetails "1".
		click(loggedOut, R.id.button1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent login = shadowOf(loggedOut).getNextStartedActivityForResult().intent;
		assertEquals(LaucherActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("coursedetails"));

		logIn();
		// This user has already joined course c1, so the server refuses, and the button still ends
		// up offering to enter study.
		final CourseInfoActivity info = open(CourseInfoActivity.class, "c1", "s101");
		click(info, R.id.button1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "您已加入该课程".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("进入学习", button(info));
	}

	@Test
	public void detailWithoutLoginShowsTeachersAndPlaysTheTrailer() throws Exception {
		CourseInfo_NoLoginActivity info = open(CourseInfo_NoLoginActivity.class, "c1", "s101");
		ListView teachers = (ListView) info.findViewById(R.id.listteacher);
		assertEquals(2, teachers.getAdapter().getCount());
		// The lesson list shows three entries plus one more row.
		assertEquals(3 + 1, ((ListView) info.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("高等数学", ((TextView) info.findViewById(R.id.textView1)).getText().toString());
		// The play button hands the trailer url to the player in the "uid" extra.
		click(info, R.id.video_pause_btn);
		Intent trailer = shadowOf(info).getNextStartedActivity();
		assertEquals(server.base() + "media/video/trailer-c1.mp4", trailer.getStringExtra("uid"));
		ActivityController<VideoPlayActivity> controller = Robolectric.buildActivity(VideoPlayActivity.class, trailer).setup();
		VideoPlayActivity player = controller.get();
		// After a second and a half the player shows the one-minute length and one second played.
		pass(1500);
		assertEquals("01:00", ((TextView) player.findViewById(R.id.video_duration)).getText().toString());
		assertEquals("00:01", ((TextView) player.findViewById(R.id.video_hasplayed_time)).getText().toString());
		// Destroying the player must stop its progress ticker.
		controller.pause().stop().destroy();
		assertFalse(ticking(player));

		// On the screen without login, the action button opens the launcher.
		click(info, R.id.button1);
		next(info, LaucherActivity.class);
	}

	@Test
	public void timesLeftThatHoldAZeroAreCountedDown() throws Exception {
		logIn();
		// With type "0", a course whose enrolment has not opened shows the days left and its
		// button cannot be clicked: 10 days here, and 2 days for c8 on the screen without login.
		CourseInfoActivity mine = open(CourseInfoActivity.class, "c3", "s301", "0");
		assertEquals("距离报名时间还有:10天", button(mine));
		assertFalse(mine.findViewById(R.id.button1).isClickable());
		CourseInfo_NoLoginActivity later = open(CourseInfo_NoLoginActivity.class, "c8", "s801");
		assertEquals("距离报名时间还有:2天", button(later));
		assertFalse(later.findViewById(R.id.button1).isClickable());
	}
}
