/*
 * Drives the launcher screen through its email login paths: a fresh login, a refused password, the
 * input checks and password controls, a silent re-login from saved preferences both online and
 * offline, and the card shown after logout. Each test builds the activity through the host's
 * launcher helper. It reads the outcome from the default shared preferences, the latest toast or
 * the next started activity, and waits wherever the screen answers from a server reply.
 */
package com.rentalor.zhitu.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.rentalor.zhitu.phone.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Start and email login (jobs 1 and 2). */
public class LaucherActivityTest extends AppHost {

	@Test
	public void emailLoginSavesTheUserAndOpensHome() throws Exception {
		final LaucherActivity launcher = launcher();
		// The login form is used only after the subject list has loaded four categories, so the
		// launcher's start-up requests are done before the credentials are sent.
		waitFor("subjects", new Callable<Boolean>() {
			public Boolean call() {
				return app.categoryList.size() == 4;
			}
		});
		logInOn(launcher);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(USER_ID, MyPreference.getLoginUserId(prefs));
		// A successful login leaves the continue flag at "0"; the wrong-password test below
		// expects "-1" after a refused one.
		assertEquals("0", MyPreference.getLoginGoon(prefs));
		assertEquals("张同学", MyPreference.getLoginUserName(prefs));
		// Only the start of the stored session cookie is checked, not its whole value.
		assertTrue(MyPreference.getHttpCookey(prefs).startsWith("moocvk="));
		next(launcher, HomeActivity.class);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		final LaucherActivity launcher = launcher();
		type(launcher, R.id.emial_edit, EMAIL);
		type(launcher, R.id.email_password_edit, "wrong");
		click(launcher, R.id.stu_login_btn);
		// The reply arrives asynchronously, so the test waits for any toast before comparing its
		// text with the message the server sent.
		waitFor("reply", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("-1", MyPreference.getLoginGoon(PreferenceManager.getDefaultSharedPreferences(app)));
	}

	@Test
	public void emptyEmailIsWarnedAndPasswordControlsWork() {
		LaucherActivity launcher = launcher();
		// Clicking login with both fields empty warns about the email first; the password warning
		// appears only once an email has been typed.
		click(launcher, R.id.stu_login_btn);
		assertEquals("请输入邮箱地址！", ShadowToast.getTextOfLatestToast());
		type(launcher, R.id.emial_edit, EMAIL);
		click(launcher, R.id.stu_login_btn);
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());

		EditText password = (EditText) launcher.findViewById(R.id.email_password_edit);
		// The clear button stays hidden while the password is empty and appears as soon as text is
		// entered.
		assertEquals(View.GONE, launcher.findViewById(R.id.delepw).getVisibility());
		password.setText("abc");
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.delepw).getVisibility());
		click(launcher, R.id.displaypw);
		// Showing the password switches the field to visible-password text input.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		click(launcher, R.id.delepw);
		// Clearing empties the field and hides the show-password button again.
		assertEquals("", password.getText().toString());
		assertEquals(View.GONE, launcher.findViewById(R.id.displaypw).getVisibility());
	}

	@Test
	public void savedLoginLogsInAgainAtStart() throws Exception {
		logIn();
		final LaucherActivity launcher = launcher();
		// With a saved login the launcher logs in on its own and finishes itself, which is the
		// sign that the home screen has been started.
		waitFor("login at start", new Callable<Boolean>() {
			public Boolean call() {
				return launcher.isFinishing();
			}
		});
		next(launcher, HomeActivity.class);
	}

	@Test
	public void offlineStartOpensHomeFromTheSavedLogin() throws Exception {
		logIn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// With no active network the launcher opens home from the saved login at once, so it is
		// already finishing with no wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		LaucherActivity launcher = launcher();
		assertTrue(launcher.isFinishing());
		next(launcher, HomeActivity.class);
	}

	@Test
	public void afterLogoutTheCardShowsTheSavedEmail() throws Exception {
		logIn();
		MyPreference.setLogout(PreferenceManager.getDefaultSharedPreferences(app));
		LaucherActivity launcher = launcher();
		// The launcher is given a second and a half to show its login card, and the saved email is
		// back in the email field after logout.
		pass(1500);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_layout).getVisibility());
		assertEquals(EMAIL, ((EditText) launcher.findViewById(R.id.emial_edit)).getText().toString());
	}
}
