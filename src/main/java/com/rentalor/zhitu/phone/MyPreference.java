/*
 * Static helpers that each read or write keys in the SharedPreferences passed to them, and every
 * writer commits at once. When nothing is stored, the getters fall back to defaults: -1 for the
 * user id, "-1" for goon, 0 for type, in-school and spoc, and "" for the strings.
 */
package com.rentalor.zhitu.phone;

import android.content.SharedPreferences;

/**
 * The logged-in user, kept in the default SharedPreferences. goon is "-1" until a login succeeds
 * and "0" after it; logout sets it back to "-1" and keeps the login name for the form.
 */
public class MyPreference {

	private static final String Login_Type = "login_type";
	private static final String Login_No = "login_no";
	private static final String Login_Pwd = "login_pwd";
	private static final String Login_User_Id = "login_user_id";
	private static final String Login_User_Name = "login_user_name";
	private static final String Login_Head_Img = "login_head_img";
	private static final String Login_In_School = "login_in_school";
	private static final String Login_Goon = "login_goon";
	private static final String School_Name = "school_name";
	private static final String School_Url = "school_url";
	private static final String Login_Spoc = "login_spoc";
	private static final String Http_Cookey = "http_cookey";

	/** type: 0 email login, 1 school login. */
	public static void setLoginInfos(SharedPreferences prefs, int type, String loginNo, String pwd, long userId,
			String userName, String headImg, Long inSchool, String goon, String schoolName, String schoolUrl,
			int spoc) {
		// All fields go into one edit, so they are committed together. A null inSchool is stored
		// as 0, which getLoginInSchool also returns when nothing is stored.
		prefs.edit().putInt(Login_Type, type).putString(Login_No, loginNo).putString(Login_Pwd, pwd)
				.putLong(Login_User_Id, userId).putString(Login_User_Name, userName)
				.putString(Login_Head_Img, headImg).putLong(Login_In_School, inSchool == null ? 0 : inSchool)
				.putString(Login_Goon, goon).putString(School_Name, schoolName).putString(School_Url, schoolUrl)
				.putInt(Login_Spoc, spoc).commit();
	}

	public static void setLogout(SharedPreferences prefs) {
		// Only goon changes, so the name, password, user id and school stay stored.
		prefs.edit().putString(Login_Goon, "-1").commit();
	}

	/** Drops the kept session cookie. */
	public static void setKeyout(SharedPreferences prefs) {
		// Once the key is removed, getHttpCookey returns "".
		prefs.edit().remove(Http_Cookey).commit();
	}

	public static long getLoginUserId(SharedPreferences prefs) {
		// -1 means no login has ever been stored.
		return prefs.getLong(Login_User_Id, -1);
	}

	public static String getLoginGoon(SharedPreferences prefs) {
		return prefs.getString(Login_Goon, "-1");
	}

	public static int getLoginType(SharedPreferences prefs) {
		return prefs.getInt(Login_Type, 0);
	}

	public static String getLoginEmail(SharedPreferences prefs) {
		return prefs.getString(Login_No, "");
	}

	public static String getEmailPwd(SharedPreferences prefs) {
		return prefs.getString(Login_Pwd, "");
	}

	public static String getLoginUserName(SharedPreferences prefs) {
		return prefs.getString(Login_User_Name, "");
	}

	public static String getLoginUserHeadImg(SharedPreferences prefs) {
		String headImg = prefs.getString(Login_Head_Img, "");
		// Callers get a non-null string whatever was stored.
		return headImg == null ? "" : headImg;
	}

	public static long getLoginInSchool(SharedPreferences prefs) {
		return prefs.getLong(Login_In_School, 0);
	}

	/**
	 * 0 when setLoginInfos has never run.
	 */
	public static int getLoginSpoc(SharedPreferences prefs) {
		return prefs.getInt(Login_Spoc, 0);
	}

	public static String getSchoolName(SharedPreferences prefs) {
		return prefs.getString(School_Name, "");
	}

	public static String getSchoolUrl(SharedPreferences prefs) {
		return prefs.getString(School_Url, "");
	}

	/**
	 * "" when no cookie is kept, including after setKeyout.
	 */
	public static String getHttpCookey(SharedPreferences prefs) {
		return prefs.getString(Http_Cookey, "");
	}

	public static void setHttpCookey(SharedPreferences prefs, String cookey) {
		prefs.edit().putString(Http_Cookey, cookey).commit();
	}
}
