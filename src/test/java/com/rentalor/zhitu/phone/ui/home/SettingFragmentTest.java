/*
 * Checks the settings page reached from the home menu and the feedback screen it opens. settings
 * logs in, builds HomeActivity, opens the menu and its settings entry, and runs 100 ms of queued
 * work so both tests start on that page. The first test toggles the two switches and reads them
 * back through PreferenceUtil and the app's flags. It then rebuilds the page to see the state
 * kept, opens the about and rate rows, and confirms logout in its dialog. The second submits empty
 * and filled feedback, reads what the fake server received, and submits again with the network
 * down.
 */
package com.rentalor.zhitu.phone.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ui.AboutActivity;
import com.rentalor.zhitu.phone.ui.FeedbackActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
import com.rentalor.zhitu.phone.widget.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** Settings and feedback (job 8). */
public class SettingFragmentTest extends AppHost {

	private HomeActivity settings() throws Exception {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, R.id.menu);
		click(home, R.id.menu_setting);
		// Lets the fragment change and its posted work finish before views are looked up.
		pass(100);
		return home;
	}

	@Test
	public void switchesAreKeptAndTheRowsOpenTheirScreens() throws Exception {
		HomeActivity home = settings();
		CompoundButton next = (CompoundButton) home.findViewById(R.id.nextswitchbtn);
		CompoundButton wifi = (CompoundButton) home.findViewById(R.id.wifiswitchbtn);
		// One click turns each switch on. Each is stored as the string "1" under Setting, and read
		// back with "0" as the default when the key is absent.
		next.performClick();
		wifi.performClick();
		assertEquals("1", PreferenceUtil.getValue(app, "Setting", "nextTag", "0"));
		assertEquals("1", PreferenceUtil.getValue(app, "Setting", "wifiTag", "0"));
		assertTrue(app.settingnext && app.settingwifi);
		// A second click turns Wi-Fi off again, so its value drops back to "0" while the
		// next-switch stays on for the check below.
		wifi.performClick();
		assertEquals("0", PreferenceUtil.getValue(app, "Setting", "wifiTag", "0"));

		// A new HomeActivity builds its switches from the stored values, so the next-switch must
		// come up checked.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(again, R.id.menu);
		click(again, R.id.menu_setting);
		pass(100);
		assertTrue(((CompoundButton) again.findViewById(R.id.nextswitchbtn)).isChecked());

		click(home, R.id.about_layout);
		AboutActivity about = next(home, AboutActivity.class);
		assertEquals("好大学在线 V1.9.7", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		// The rate row starts an ACTION_VIEW intent; only the action is checked, not its target.
		click(home, R.id.dianzanlayout);
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());

		// button1 opens a confirmation dialog. Its positive button must finish HomeActivity and
		// start LaucherActivity.
		click(home, R.id.button1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		assertTrue(home.isFinishing());
		next(home, LaucherActivity.class);
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneWarned() throws Exception {
		HomeActivity home = settings();
		click(home, R.id.advice_layout);
		FeedbackActivity feedback = next(home, FeedbackActivity.class);
		// With the box empty, submitting only warns with a toast.
		click(feedback, R.id.advice_submit_btn);
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.advice_edit, "希望增加夜间模式");
		click(feedback, R.id.advice_submit_btn);
		waitFor("sent", new Callable<Boolean>() {
			public Boolean call() {
				return "提交成功！！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Takes the newest feedback entry the server holds and checks its text and the from_os
		// field.
		Map<String, String> sent = server.feedback().get(server.feedback().size() - 1);
		assertEquals("希望增加夜间模式", sent.get("content"));
		assertEquals("android_phone", sent.get("from_os"));

		// With the network down the submission fails. The progress dialog must then be closed, not
		// left showing.
		networkDown();
		type(feedback, R.id.advice_edit, "再试一次");
		click(feedback, R.id.advice_submit_btn);
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return "提交失败!!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
