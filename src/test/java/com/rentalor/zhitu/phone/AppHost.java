package com.rentalor.zhitu.phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.lidroid.xutils.http.HttpHandler;
import com.rentalor.zhitu.phone.db.DbHelper;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.DownloadInfo;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;
import com.rentalor.zhitu.phone.service.DownloadService;

import courseserver.CourseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host the app runs in for the tests: the course server's stand-in, the device (mounted
 * storage, media that plays for a minute) and the app's process-wide singletons set back between
 * tests, as a fresh process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	public static final String EMAIL = "student@example.com";
	public static final String PASSWORD = "study123";
	public static final long USER_ID = 1001;

	protected static CourseServer server;
	private static boolean networkIsDown;
	protected ZhituApplication app;

	@Before
	public void startHost() throws Exception {
		// Started once per run on a free port and shared by all tests; it is reset before each
		// one.
		if (server == null) {
			server = CourseServer.start(0);
			System.setProperty("zhitu.server", server.base());
			System.setProperty("zhitu.videohost", server.base());
			// The proxy settings send plain HTTP for any host through CourseServer.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		server.reset();
		// These singletons outlive a test; clearing them makes the app build fresh ones, as a new
		// process would.
		setStatic(DbHelper.class, "db", null);
		setStatic(DownloadService.class, "downloadManager", null);
		ShadowEnvironment.setExternalStorageState("mounted");
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		// Emptied before each test so that files from earlier tests do not count.
		delete(sdcard);
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every source lasts 60000 ms and is prepared with no delay.
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		app = (ZhituApplication) RuntimeEnvironment.getApplication();
		ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Tests start on connected mobile data with WiFi off; courseOnWifi switches to WiFi.
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true);
		networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
		networks.setActiveNetworkInfo(mobile);
	}

	/** A network as a phone reports it, with its type name. */
	protected static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
		// The shadow's NetworkInfo has no type name of its own; this makes getTypeName() return
		// name.
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@After
	public void stopHost() throws Exception {
		// Destroyed so the next test's app can configure the loader afresh.
		ImageLoader.getInstance().destroy();
		if (networkIsDown) {
			// A test that ends with the network down must not leave the next test without a
			// server.
			networkBack();
		}
	}

	/** The phone's network drops: the server answers nothing until networkBack(). */
	protected static void networkDown() {
		server.stop();
		networkIsDown = true;
	}

	protected static void networkBack() throws Exception {
		server.up();
		networkIsDown = false;
	}

	/** Pulls up for the next page while the network is down, sees the failure, then pulls again once it is back. */
	public static void pullUpAfterAFailure(View refreshView, ListView list) throws Exception {
		networkDown();
		pullUp(refreshView, list);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				// The app reports the failed page as this toast.
				return "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		networkBack();
		pullUp(refreshView, list);
	}

	/** Starts a screen and closes it, as a user leaves, before the server's reply; the reply then comes. */
	public static void leaveBeforeTheReply(Intent intent, Class<? extends Activity> screen) throws Exception {
		// The whole lifecycle runs while this thread holds the server's monitor.
		synchronized (server) {
			Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
		}
		// Two seconds of main-thread work then let the replies reach the destroyed screen.
		lateReplies();
	}

	/** Whether a player still has a progress tick (what 1 online, 2 offline) queued on its handler. */
	public static boolean ticking(Activity player) {
		Handler handler = ReflectionHelpers.getField(player, "myHandler");
		return handler.hasMessages(1) || handler.hasMessages(2);
	}

	/** Runs the main thread while late replies arrive. */
	public static void lateReplies() throws Exception {
		// Wall-clock time, idling the main looper every 20 ms.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The device's storage card stays in one place; each test starts with it empty. */
	private static void delete(File file) {
		// Children first, since a directory must be empty to delete; a missing file is skipped.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		// Works on private fields too; the field must be static, as null is the target.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main thread until the condition holds, as replies from the server arrive. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 15 seconds of wall-clock time; replies come on other threads and post to the main
		// looper, which each round runs.
		long end = System.currentTimeMillis() + 15000;
		RuntimeException last = null;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (RuntimeException e) {
				// Such an exception, e.g. from data not there yet, counts as not yet and becomes
				// the timeout's cause.
				last = e;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what, last);
	}

	/** Lets time pass on the main thread (delayed messages, animations, playback). */
	public static void pass(long millis) {
		// Advances Robolectric's clock and runs what falls due; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the view and lets the app handle the tap; a view that takes no taps fails the test. */
	public static void click(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	public static void tap(View view) {
		// A view a finger could not tap fails the test rather than being clicked anyway.
		if (!view.isClickable() || !view.isEnabled() || !view.isShown()) {
			fail("cannot tap " + view);
		}
		view.performClick();
		// Runs what the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's row at position, scrolled into sight. */
	public static View row(ListView list, int position) {
		list.setSelection(position);
		// Lets the list lay out its rows; the child index counts from the first visible row.
		pass(100);
		// Null when the row is not on screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Scrolls the list to its end and pulls it up there, as a user asks for more. */
	public static void pullUp(View refreshView, ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		pass(100);
		long t = SystemClock.uptimeMillis();
		float x = refreshView.getWidth() / 2f;
		float y = refreshView.getHeight() / 2f;
		// DOWN at the centre, then five MOVEs, each 60 px further up.
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 60 * i, 0));
		}
		// UP 300 px above the start, which meets PullToRefreshView's 60 dp pull at densities up to
		// 5.
		refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 300, 0));
		// Lets the load for the next page start.
		pass(300);
	}

	/** The activity the given one started last, created and shown. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the intent off Robolectric's record, so each started screen is seen once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The course screen of 高等数学 on WiFi, its content stored. */
	public static CourseMainActivity courseOnWifi(Context context) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the WiFi entry change, so either read gives connected WiFi.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, cm.getActiveNetworkInfo());
		final CourseMainActivity main = Robolectric.buildActivity(CourseMainActivity.class,
				new Intent(context, CourseMainActivity.class).putExtra("courseName", "高等数学（2026秋）").putExtra("courseId", "c1")
						.putExtra("sessionId", "s101").putExtra("coverUrl", "img/course/c1.png").putExtra("videoUrl", "")).setup().get();
		final DbManager db = new DbManager(context);
		// Content is stored in the background; returning sooner would give a half-stored course.
		waitFor("stored content", new Callable<Boolean>() {
			public Boolean call() {
				return main.app.sd.list.size() == 12 && db.getSubtitle(USER_ID, "i211").size() == 0
						&& db.getLecture(USER_ID, "i212") != null && db.getSubtitle(USER_ID, "i111").size() == 2;
			}
		});
		return main;
	}

	public static List<String> actions(String itemId) {
		List<String> actions = new ArrayList<String>();
		for (Map<String, String> log : server.logs()) {
			// The "at" value of each log for that item, in log order.
			if (itemId.equals(log.get("item"))) {
				actions.add(log.get("at"));
			}
		}
		return actions;
	}

	/** Downloads a lecture from its row on the course screen, as a user taps it. */
	public static void download(final CourseMainActivity main, int row, final String lectureId) throws Exception {
		// Taps the row's file_layout as a user does, rather than starting the download directly.
		tap(row((ListView) main.findViewById(R.id.content_list), row).findViewById(R.id.file_layout));
		waitFor(lectureId + " downloaded", new Callable<Boolean>() {
			public Boolean call() {
				DownloadInfo info = main.downloadManager.getDownloadInfo(USER_ID, lectureId);
				return info != null && info.getState() == HttpHandler.State.SUCCESS;
			}
		});
	}

	/** Waits until the list shows so many rows. */
	public static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// A list without an adapter counts as not ready.
				return list.getAdapter() != null && list.getAdapter().getCount() == rows;
			}
		});
	}

	/** The launcher, once its login card is shown. */
	public static LaucherActivity launcher() {
		LaucherActivity launcher = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		// Clock time for the login card's delayed appearance.
		pass(1100);
		return launcher;
	}

	/** Logs in on the launcher as a user does; the app keeps the user and the session cookie. */
	protected void logIn() throws Exception {
		// Takes the started screen off the record so that later next() calls do not see it.
		shadowOf(logInOn(launcher())).getNextStartedActivity();
	}

	/** Types the test account into the launcher's card and logs in; returns when the launcher closes. */
	public static LaucherActivity logInOn(final LaucherActivity launcher) throws Exception {
		type(launcher, R.id.emial_edit, EMAIL);
		type(launcher, R.id.email_password_edit, PASSWORD);
		click(launcher, R.id.stu_login_btn);
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				// Login counts as done once the launcher finishes.
				return launcher.isFinishing();
			}
		});
		return launcher;
	}
}
