/*
 * Covers login with a school account, reached from the launcher. openWithSchool waits for the app
 * to load two schools, opens the school picker for a result, picks the first school and feeds the
 * picker's result back, so the login screen shows "示范大学". The tests then type a student number and
 * password, and check either the saved preferences or the refusal.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** School login (job 3). */
public class UnifyLucherActivityTest extends AppHost {

	private UnifyLucherActivity openWithSchool() throws Exception {
		LaucherActivity launcher = launcher();
		click(launcher, R.id.relatvie_ty);
		final UnifyLucherActivity unify = next(launcher, UnifyLucherActivity.class);
		waitFor("schools", new Callable<Boolean>() {
			public Boolean call() {
				return app.schools.size() == 2;
			}
		});
		click(unify, R.id.textView2);
		// The picker is started for a result, so the test builds it from the captured intent and
		// passes its result code 99 and data back with receiveResult.
		Intent pick = shadowOf(unify).getNextStartedActivityForResult().intent;
		SchoolActivity schools = Robolectric.buildActivity(SchoolActivity.class, pick).setup().get();
		ListView list = (ListView) schools.findViewById(R.id.school);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		assertEquals(99, shadowOf(schools).getResultCode());
		shadowOf(unify).receiveResult(pick, 99, shadowOf(schools).getResultIntent());
		assertEquals("示范大学", ((TextView) unify.findViewById(R.id.textView2)).getText().toString());
		return unify;
	}

	@Test
	public void schoolLoginSavesASchoolUserAndOpensHome() throws Exception {
		final UnifyLucherActivity unify = openWithSchool();
		// A correct login finishes the screen and stores login type 1, user id 1002, the school
		// name and a school URL under server.base(). It then opens home.
		type(unify, R.id.editText2, "20260001");
		type(unify, R.id.editText3, "campus1");
		click(unify, R.id.stu_login_btn);
		waitFor("school login", new Callable<Boolean>() {
			public Boolean call() {
				return unify.isFinishing();
			}
		});
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(1, MyPreference.getLoginType(prefs));
		assertEquals(1002, MyPreference.getLoginUserId(prefs));
		assertEquals("示范大学", MyPreference.getSchoolName(prefs));
		assertEquals(server.base() + "school/2001/", MyPreference.getSchoolUrl(prefs));
		next(unify, HomeActivity.class);
	}

	@Test
	public void wrongSchoolPasswordAndMissingSchoolAreRefused() throws Exception {
		LaucherActivity launcher = launcher();
		click(launcher, R.id.relatvie_ty);
		UnifyLucherActivity noSchool = next(launcher, UnifyLucherActivity.class);
		// With no school chosen, the login button only shows "请选择学校".
		click(noSchool, R.id.stu_login_btn);
		assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());

		UnifyLucherActivity unify = openWithSchool();
		type(unify, R.id.editText2, "20260001");
		// A wrong password is refused with "学号或密码错误", and the login flag stays at "-1".
		type(unify, R.id.editText3, "wrong");
		click(unify, R.id.stu_login_btn);
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "学号或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("-1", MyPreference.getLoginGoon(PreferenceManager.getDefaultSharedPreferences(app)));
	}
}
