/*
 * Checks the login values that MyPreference keeps in the default shared preferences through a
 * login and a logout, and the hex output of SecurityUtils' MD5 helper for a two-value list.
 */
package com.rentalor.zhitu.phone.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.MyPreference;

import org.junit.Test;

import java.util.Arrays;

/** The kept login and the request signature. */
public class LoginStateTest extends AppHost {

	@Test
	public void loginIsKeptUntilLogoutWhichKeepsTheEmailForTheForm() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("-1", MyPreference.getLoginGoon(prefs));
		assertEquals(-1, MyPreference.getLoginUserId(prefs));
		assertEquals("", MyPreference.getLoginUserHeadImg(prefs));
		// The head image is passed as null, and the later read returns an empty string for it.
		MyPreference.setLoginInfos(prefs, 1, "20260001", "pw", 1002, "王同学", null, 2001L, "0", "示范大学",
				"http://school/", 1);
		MyPreference.setHttpCookey(prefs, "moocvk=t");
		assertEquals("0", MyPreference.getLoginGoon(prefs));
		assertEquals(1, MyPreference.getLoginType(prefs));
		assertEquals(1002, MyPreference.getLoginUserId(prefs));
		assertEquals("", MyPreference.getLoginUserHeadImg(prefs));
		assertEquals(1, MyPreference.getLoginSpoc(prefs));
		// Both calls run before the checks, so the test does not show which of them resets the
		// login state or clears the cookie; the email survives both.
		MyPreference.setLogout(prefs);
		MyPreference.setKeyout(prefs);
		assertEquals("-1", MyPreference.getLoginGoon(prefs));
		assertEquals("20260001", MyPreference.getLoginEmail(prefs));
		assertEquals("", MyPreference.getHttpCookey(prefs));
	}

	@Test
	public void theSignIsTheMd5OfTheValuesInOrder() throws Exception {
		// "a" and "bc" are passed as separate values in list order, and the result is compared
		// with one fixed lowercase hex digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.setHashMD5List(Arrays.asList("a", "bc")));
	}
}
