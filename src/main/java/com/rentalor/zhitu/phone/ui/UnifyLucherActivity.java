/*
 * Signs a user in through a school account, in three chained HTTP POSTs. On create it fetches the
 * school list into the application's shared schools list (cmd sys.org). Picking a school in
 * SchoolActivity sets the school's login URL. The login button sends auth.login to that URL, and
 * its data, from and key feed a sys.auth request to the main server. Every request sends the
 * stored cookie, saves the response cookie, and adds a lowercased MD5 sign of its values. Success
 * saves the login to preferences, then either returns result 27 or opens HomeActivity, depending
 * on courseTag.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the selected school and the login form; logUrl and schoolName are set either by the school
 * picker or by a saved school login.
 */
@SuppressWarnings("deprecation")
public class UnifyLucherActivity extends Activity implements View.OnClickListener{

	private SharedPreferences prefs;
	private EditText nameEditText, passwordEditText;
	private Button backBtn, logBtn;
	private ZhituApplication app;
	private TextView schoolView;
	/**
	 * An empty logUrl means no school is chosen yet; the login button refuses to submit until it
	 * is set.
	 */
	private String logUrl = "", schoolName = "";
	/**
	 * 1 marks a saved school login, which onAttachedToWindow uses to prefill the form.
	 */
	private int	loginType = 0;
	private String loginNo = "";
	/**
	 * "1" makes a successful login return a result to the caller instead of opening HomeActivity;
	 * it is also passed back to LaucherActivity on back navigation.
	 */
	private String courseTag="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unifylucher);
		app = (ZhituApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Replaces the default "0" with the caller's extra, so the later checks use the caller's
		// value.
		courseTag = getIntent().getExtras().getString("courseTag");
		initView();
		// Starts the school fetch right away so the picker can open on the first tap.
		initSchoolData();
	}
	
	private void initView() {
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(this);
		schoolView = (TextView) findViewById(R.id.textView2);
		schoolView.setOnClickListener(this);
		nameEditText = (EditText) findViewById(R.id.editText2);
		passwordEditText = (EditText) findViewById(R.id.editText3);
		logBtn = (Button) findViewById(R.id.stu_login_btn);
		logBtn.setOnClickListener(this);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs after onCreate, so the views and prefs it uses are already set.
		loginType = MyPreference.getLoginType(prefs);
		// Prefill the form with the saved school login
		if(loginType == 1){
			loginNo = MyPreference.getLoginEmail(prefs);
			schoolName = MyPreference.getSchoolName(prefs);
			schoolView.setText(schoolName);
			logUrl = MyPreference.getSchoolUrl(prefs);
			nameEditText.setText(loginNo);
			passwordEditText.setText(MyPreference.getEmailPwd(prefs));
		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.back:
				Intent intent = new Intent();
				intent.setClass(UnifyLucherActivity.this, LaucherActivity.class);
				intent.putExtra("coursedetails",courseTag);
				startActivity(intent);
				this.finish();
				break;
			case R.id.textView2:
				// With no schools loaded yet, it retries the fetch instead of opening an empty
				// picker; the user must tap again once the list arrives.
				if(app.schools == null || app.schools.size() == 0){
					Toast.makeText(UnifyLucherActivity.this, "正在获取学校...", Toast.LENGTH_SHORT).show();
					initSchoolData();
				}else {
					Intent intent1 = new Intent();
					intent1.setClass(UnifyLucherActivity.this, SchoolActivity.class);
					// onActivityResult checks the result code 99, not this request code.
					startActivityForResult(intent1, 99);
				}
				break;
			case R.id.stu_login_btn:
				if(!logUrl.equals("")){
					// Blank fields are rejected locally, so no request is sent.
					if("".equals(nameEditText.getText().toString()) || "".equals(passwordEditText.getText().toString())){
						Toast.makeText(UnifyLucherActivity.this, "请输入帐号或密码", Toast.LENGTH_SHORT).show();
					}else {
						logSchool(logUrl);
					}
					
				}else {
					Toast.makeText(UnifyLucherActivity.this, "请选择学校", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepts a reply with result code 99 and data; the "name" and "url" extras become
		// the displayed school and the login endpoint.
		if(data != null && resultCode == 99){
			String result = data.getStringExtra("name");
			logUrl = data.getStringExtra("url");
			schoolView.setText(result);
			schoolName = result;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initSchoolData(){
		RequestParams params = new RequestParams();
		// Sends the session cookie kept by CookUtil, so all three requests share one session.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "sys.org");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("index", "1");
		params.addBodyParameter("authuser", "");
		params.addBodyParameter("size", "200");
		params.addBodyParameter("type", "40");
		// The sign covers the body values in the same order they are added, followed by a
		// constant: "sys.org", "cnmooc", "1", "", "200", "40". Adding or reordering a body
		// parameter needs the same change here.
		List<String> list = new ArrayList<String>();
		list.add("sys.org");	
		list.add("cnmooc");
		list.add("1");
		list.add("");
		list.add("200");
		list.add("40");
		list.add("SIGN_SALT_PLACEHOLDER");
		
		String ss = "";
		try {
			// If hashing throws, ss stays "" and an empty sign is sent.
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Stores cookies from this response before parsing, so later requests
						// carry them.
						CookUtil.setCook(responseInfo, app);
						String returnMsg = "服务器或网络出现错误，请稍候再试~";
						try {
							JSONObject root = new JSONObject(
									responseInfo.result);
							String returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							
							// "000000" is the success code; otherwise the server's message, or the
							// default text when the message is absent, is shown.
							if ("000000".equals(returnCode)) {
								JSONObject data = root
										.getJSONObject("result");
								JSONArray JsonSchools = data.optJSONArray("orgs");
								// Fills the application-level schools list, the same list the
								// textView2 handler checks before opening the picker.
								ParseHelper.parseSchools(JsonSchools, app.schools);
							} else {
								Toast.makeText(UnifyLucherActivity.this,
										returnMsg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(UnifyLucherActivity.this,
									"学校解析出错...", Toast.LENGTH_SHORT).show();
							
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(UnifyLucherActivity.this,
								"获取学校失败...", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	private void logSchool(final String url){
		final String userName = nameEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		// The encrypted password goes into both the body and the sign. The plain password is kept
		// so login can save it.
		String encPassword = SecurityUtils.encryptText(password);
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "auth.login");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("user", userName);
		params.addBodyParameter("password", encPassword);
		List<String> list = new ArrayList<String>();
		list.add("auth.login");	
		list.add("cnmooc");
		list.add(userName);
		list.add(encPassword);
		list.add("SIGN_SALT_PLACEHOLDER");
		
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		// Posts to the chosen school's URL, not the main server prefix.
		http.send(HttpRequest.HttpMethod.POST, url,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						app.showProgressDialog(UnifyLucherActivity.this,
								"正在认证，请稍候...");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						String returnMsg = "服务器或网络出现错误，请稍候再试~";
						try {
							JSONObject root = new JSONObject(
									responseInfo.result);
							String returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							
							if ("000000".equals(returnCode)) {
								JSONObject data = root
										.getJSONObject("result");
								String dataS = data.optString("data");
								String from = data.optString("from");
								String key = data.optString("key");
								// Forwards the school's data, from and key to the sys.auth step;
								// login's onStart shows its own progress dialog.
								login(userName,password,schoolName,url,dataS,from,key);
								
							} else {
								Toast.makeText(UnifyLucherActivity.this,
										returnMsg, Toast.LENGTH_SHORT).show();
								app.dismissProgressDialog();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(UnifyLucherActivity.this,
									"认证解析出错...", Toast.LENGTH_SHORT).show();
							app.dismissProgressDialog();
						}
						// Runs on every path after parsing, including just after the login request
						// is queued.
						app.dismissProgressDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(UnifyLucherActivity.this,
								"获取认证信息失败...", Toast.LENGTH_SHORT).show();
						app.dismissProgressDialog();
					}
				});
	}
	
	/**
	 * Exchanges the school's auth payload for a user session on the main server, then saves the
	 * whole login (form credentials, school, and user fields from the reply).
	 */
	private void login(final String name,final String password,final String schoolName,final String schoolUrl,final String data,final String from,final String key){
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "sys.auth");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("from", from);
		params.addBodyParameter("data", data);
		params.addBodyParameter("key", key);
		List<String> list = new ArrayList<String>();
		list.add("sys.auth");	
		list.add("cnmooc");
		list.add(from);
		list.add(data);
		list.add(key);
		// The sign covers "sys.auth", "cnmooc", from, data and key in body order, followed by the
		// constant.
		list.add("SIGN_SALT_PLACEHOLDER");
		
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						app.showProgressDialog(UnifyLucherActivity.this,
								"正在登录，请稍候...");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						String returnMsg = "服务器或网络出现错误，请稍候再试~";
						try {
							JSONObject root = new JSONObject(
									responseInfo.result);
							String returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							
							if ("000000".equals(returnCode)) {
								JSONObject result = root.optJSONObject("result");
								JSONObject data = result.optJSONObject("user");
								// optLong gives 0 when a field is missing, so a reply without
								// userId or spoc saves zeros.
								long userId = data.optLong("userId");
								String userName = data.optString("aliasName");
								String userHeadImg = data.optString("avatarUrl");
								Long inSchool = data.optLong("inSchool");
								int spoc = (int)data.optLong("spoc");

								// Saves login type 1 along with the school name and URL, which is
								// what lets onAttachedToWindow prefill this form next time.
								MyPreference.setLoginInfos(prefs, 1, name, password, userId, userName,
										userHeadImg,inSchool, "0", schoolName, schoolUrl,spoc);
								// courseTag "1" returns result 27 to the caller; any other value
								// closes this screen and opens HomeActivity, both with the same
								// transition.
								if (courseTag.equals("1")) {
									Intent myIntent = new Intent();
									setResult(27, myIntent);
									UnifyLucherActivity.this.finish();
									overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
								}else{
									Intent intent = new Intent(UnifyLucherActivity.this,
											HomeActivity.class);
									UnifyLucherActivity.this.finish();
									startActivity(intent);
									overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
								}
							} else {
								// Here a non-success code shows a fixed failure text rather than
								// the server's message.
								Toast.makeText(UnifyLucherActivity.this,
										"登录失败...", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(UnifyLucherActivity.this,
									"登录解析出错...", Toast.LENGTH_SHORT).show();
							app.dismissProgressDialog();
						}
						app.dismissProgressDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(UnifyLucherActivity.this,
								"获取登录信息失败...", Toast.LENGTH_SHORT).show();
						app.dismissProgressDialog();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key does the same as the back button: it reopens LaucherActivity with courseTag
		// under "coursedetails" and finishes.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent();
			intent.setClass(UnifyLucherActivity.this, LaucherActivity.class);
			intent.putExtra("coursedetails",courseTag);
			startActivity(intent);
			this.finish();
			break;
		}
		// Other keys, and the back key after finishing, still go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
