/*
 * Covers the screen shown after login: the course lists by status, the sliding menu, the
 * more-courses views, logout, the update download and an expired session. home logs in before
 * building the activity, because every screen here loads data for the logged-in user. Asynchronous
 * replies are awaited with waitFor, and pass(100) is called before checking state that follows a
 * click. Offline checks remove the active network and rebuild the screen so that it reads stored
 * data. customDialog picks the app's own dialog out of all dialogs shown.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.service.UpdateApkService;
import com.rentalor.zhitu.phone.util.CustomDialog;
import com.rentalor.zhitu.phone.ui.home.MoreCourseFragment;
import com.rentalor.zhitu.phone.ui.home.SettingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Home: my courses, the menu, more courses, the update check and a timed-out session (job 7). */
public class HomeActivityTest extends AppHost {

	private HomeActivity home() throws Exception {
		logIn();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	@Test
	public void myCoursesByStatusPagedAndOpened() throws Exception {
		HomeActivity home = home();
		ListView conduct = (ListView) home.findViewById(R.id.my_course_listview);
		// The in-progress list loads 5 rows, and 6 after a pull-up that follows a failure. The
		// upcoming and ended lists then hold one course each.
		waitForRows(conduct, 5);
		pullUpAfterAFailure(home.findViewById(R.id.mycourse_pull_refresh_view), conduct);
		waitForRows(conduct, 6);
		click(home, R.id.courseinfo_upcoming_btn);
		assertEquals(View.VISIBLE, home.findViewById(R.id.tab_upcoming).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.tab_conduct).getVisibility());
		ListView upcoming = (ListView) home.findViewById(R.id.my_course_listview_upcoming);
		waitForRows(upcoming, 1);
		waitForRows((ListView) home.findViewById(R.id.my_course_listview_end), 1);

		pass(100);
		// The two tabs open courses differently. An upcoming course starts course info with type
		// "0" and session s301, while an in-progress course is started for a result into the
		// course screen, so its intent is read from getNextStartedActivityForResult.
		shadowOf(upcoming).performItemClick(0);
		Intent info = shadowOf(home).getNextStartedActivity();
		assertEquals(CourseInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("0", info.getStringExtra("type"));
		assertEquals("s301", info.getStringExtra("sessionId"));
		click(home, R.id.courseinfo_conduct_btn);
		pass(100);
		shadowOf(conduct).performItemClick(0);
		Intent study = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(CourseMainActivity.class.getName(), study.getComponent().getClassName());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the stored list shows 5 rows at once, and a pull-up still reaches 6, so the
		// second page was stored as well.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity offline = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView stored = (ListView) offline.findViewById(R.id.my_course_listview);
		assertEquals(5, stored.getAdapter().getCount());
		assertTrue("offline mask", row(stored, 0).findViewById(R.id.coverlayout).getHeight() > 0);
		pullUp(offline.findViewById(R.id.mycourse_pull_refresh_view), stored);
		assertEquals(6, stored.getAdapter().getCount());
	}

	@Test
	public void menuSwitchesToMoreCoursesAndSettingsAndLogsOut() throws Exception {
		HomeActivity home = home();
		assertEquals("张同学", ((TextView) home.findViewById(R.id.menu_head_name)).getText().toString());
		click(home, R.id.menu);
		assertTrue(home.getSlidingMenu().isMenuShowing());
		// Choosing a menu entry closes the menu and swaps mContent to the matching fragment.
		click(home, R.id.menu_morecourse);
		pass(100);
		assertFalse(home.getSlidingMenu().isMenuShowing());
		assertTrue(home.mContent instanceof MoreCourseFragment);
		TextView title = (TextView) home.findViewById(R.id.title);
		assertEquals("本校课程", title.getText().toString());
		waitForRows((ListView) home.findViewById(R.id.my_course_listview), 1);

		// Tapping the title reveals a second title option. Choosing it changes the title and loads
		// a separate list, 5 rows at first and 6 after a pull-up.
		click(home, R.id.titlelayout);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_title2).getVisibility());
		click(home, R.id.layout_title2);
		pass(100);
		assertEquals("好大学课程", title.getText().toString());
		ListView recommended = (ListView) home.findViewById(R.id.my_course_listview);
		waitForRows(recommended, 5);
		pullUp(home.findViewById(R.id.mycourse_pull_refresh_view), recommended);
		waitForRows(recommended, 6);

		click(home, R.id.menu);
		click(home, R.id.menu_setting);
		pass(100);
		assertTrue(home.mContent instanceof SettingFragment);
		click(home, R.id.menu);
		// Logout asks for confirmation. Confirming finishes home, resets the login flag to "-1",
		// empties the stored cookie and leads back to the launcher.
		click(home, R.id.menu_out);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		assertTrue(home.isFinishing());
		assertEquals("-1", MyPreference.getLoginGoon(PreferenceManager.getDefaultSharedPreferences(app)));
		assertEquals("", MyPreference.getHttpCookey(PreferenceManager.getDefaultSharedPreferences(app)));
		next(home, LaucherActivity.class);
	}

	@Test
	public void homeRecreatedWhileMoreCoursesLoad() throws Exception {
		logIn();
		// Recreates the activity while the more-courses request is still pending. Replies that
		// arrive later must leave the new instance still showing the user's name in the menu
		// header.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		click(controller.get(), R.id.menu);
		click(controller.get(), R.id.menu_morecourse);
		pass(100);
		controller.recreate();
		lateReplies();
		assertEquals("张同学", text(controller.get(), R.id.menu_head_name));
	}

	@Test
	public void theUpdateCheckDownloadsTheNewApk() throws Exception {
		HomeActivity home = home();
		waitFor("update dialog", new Callable<Boolean>() {
			public Boolean call() {
				return customDialog() != null;
			}
		});
		// The dialog body is the update's description text, and its positive button starts the
		// download service.
		Dialog update = customDialog();
		assertEquals("修复已知问题，提升播放稳定性", ((TextView) update.findViewById(R.id.dialog_message)).getText().toString());
		update.findViewById(R.id.dialog_positive).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		// Other services may be started before the update service, so this skips captured service
		// intents until it reaches UpdateApkService.
		while (!start.getComponent().getClassName().equals(UpdateApkService.class.getName())) {
			start = shadowOf(app).getNextStartedService();
		}
		assertEquals(server.base() + "apk/zhitu-1.9.8.apk", UpdateApkService.newApkurl);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Robolectric only records started services, so the service is built from the captured
		// intent and its start command is run directly.
		Robolectric.buildService(UpdateApkService.class, start).create().startCommand(0, 1);
		waitFor("download end", new Callable<Boolean>() {
			public Boolean call() {
				Notification n = shadowOf(nm).getNotification(0);
				// Polls notification 0 until it exists without a custom contentView, which the
				// test takes as the end of the download.
				return n != null && n.contentView == null;
			}
		});
		// The stand-in's apk is not signed like this app, so the app's own check deletes it after the download.
		Notification done = shadowOf(nm).getNotification(0);
		assertEquals("下载失败，请重新尝试。", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(new File(Constants.sdCachePath, "好大学在线.apk").exists());
		// The cache directory itself stays in place after the apk file is removed.
		assertTrue(new File(Constants.sdCachePath).isDirectory());
	}

	/**
	 * Returns the first shown dialog that is a CustomDialog, or null if there is none. Callers
	 * poll it because the update check replies asynchronously.
	 */
	static CustomDialog customDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof CustomDialog) {
				return (CustomDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void aTimedOutSessionGoesBackToLogin() throws Exception {
		logIn();
		// Sessions are expired on the server after login, so the home screen's first request is
		// refused. The app then shows "登录过时！", resets the login flag to "-1" and returns to the
		// launcher.
		server.expireSessions();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor("time-out", new Callable<Boolean>() {
			public Boolean call() {
				return "登录过时！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		pass(100);
		assertTrue(home.isFinishing());
		assertEquals("-1", MyPreference.getLoginGoon(PreferenceManager.getDefaultSharedPreferences(app)));
		next(home, LaucherActivity.class);
	}
}
