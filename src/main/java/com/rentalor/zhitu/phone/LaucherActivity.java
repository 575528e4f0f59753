/*
 * Runs the app's launch and login screen, which either signs in a remembered user or shows an
 * animated login form. onCreate reads saved preferences, stores the screen size and wires the
 * views. onAttachedToWindow then checks the saved goon flag: "-1" schedules the form animation
 * through mHandler, and any other value replays the saved login. Account logins use doLogin, and
 * school logins chain logSchool into login. Each request is a POST carrying the shared cookie and
 * an MD5 sign over its parameters. Success saves the user through MyPreference and opens
 * HomeActivity; failure clears the saved login, sets goon to "-1" and reveals the form.
 */
package com.rentalor.zhitu.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.entity.school.Province;
import com.rentalor.zhitu.phone.entity.school.School;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.FindCourseActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
import com.rentalor.zhitu.phone.ui.UnifyLucherActivity;
import com.rentalor.zhitu.phone.ui.adapter.ProvinceAdapter;
import com.rentalor.zhitu.phone.ui.adapter.SchoolAdapter;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.rentalor.zhitu.phone.widget.TurnAnimation;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the views wired in initView send their clicks to the one
 * onClick switch below.
 */
@SuppressLint("HandlerLeak")
public class LaucherActivity extends Activity implements View.OnClickListener {
	private final String TAG = LaucherActivity.class.getSimpleName();
	
	private RelativeLayout loginLayout;
	private LinearLayout regLayout;
	private LinearLayout stuLoginLayout;
	private Button stuLoginBtn;
	private TextView regTxt;
	private TextView schoolEdit;
	private EditText emailEdit;
	private EditText emailPwdEdit;
	private EditText conPwdEdit;
	private Button btn;
	
	private ImageView logoView;
	private Animation loginLayoutUp;
	private Animation logoViewUp;
	private SchoolDialog schoolDialog;

	/**
	 * Shared application object: it holds the screen size, the category list and the progress
	 * dialog, and CookUtil reads and writes its cookies.
	 */
	private ZhituApplication app;
	private List<Province> provinces = new ArrayList<Province>();
	/**
	 * Set only by SchoolDialog when a school row is tapped.
	 */
	private School school;
	/**
	 * 0 means an account login through doLogin, and any other value means a school login through
	 * logSchool. It is reloaded from prefs in onAttachedToWindow.
	 */
	private int loginType = 0;

	private boolean enableRefresh;
	
	public TextView textTy;
	public TextView textGyg;
	public TextView webtext;
	public RelativeLayout layout_ty;
	public ImageView imageView3;
	public Button delepw;
	public Bitmap bitmap;
	/**
	 * "-1" means no remembered session, so the form is shown. Any other value makes
	 * onAttachedToWindow log in automatically. Failure paths set it back to "-1" after scheduling
	 * the form, so a second failure does not schedule it again.
	 */
	public String goon;
	private SharedPreferences prefs;
	private long userId;
	/**
	 * Defaults to "0". onResume overwrites it with the "coursedetails" extra when present. When it
	 * is "1", a successful doLogin returns result 27 to the caller instead of opening
	 * HomeActivity.
	 */
	private String courseTag = "0";
	private CheckBox checkBox_displaypw;

	private static final int	Anim_Delay_What	= 1;
	private static final int	Anim_My_Course	= 2;
	/**
	 * Delay in milliseconds before the logo and login form animate in.
	 */
	private static final int	Anim_Delay_Time	= 1000;
	@SuppressWarnings("static-access")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Anim_Delay_What:
					// setFillAfter keeps the logo at the end position of its upward move instead
					// of snapping back.
					logoViewUp.setFillAfter(true);
					logoView.startAnimation(logoViewUp);
					// initView left the form INVISIBLE, so it must become visible before its
					// slide-in animation can be seen.
					loginLayout.setVisibility(View.VISIBLE);
					loginLayout.startAnimation(loginLayoutUp);
				break;
			case Anim_My_Course:
					Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
					// Finishing before starting HomeActivity removes the launcher from the back
					// stack; overridePendingTransition then sets the animation for this switch.
					finish();
					startActivity(intent);
					overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				break;
			default:
				break;
			}
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laucher);
		Log.e("999999999999999", "99999999999999999");

		app = (ZhituApplication) getApplication();

		// prefs must be loaded here because onAttachedToWindow and the login callbacks read and
		// write it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userId = MyPreference.getLoginUserId(prefs);
		goon = MyPreference.getLoginGoon(prefs);
		
		// The screen size is copied to the application object so other screens can read it without
		// measuring again.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		app.screenWidth = dm.widthPixels;
		app.screenHeight = dm.heightPixels;
		
		LogUtil.d(TAG, "LaucherActivity oncreate ------ 屏幕宽："+app.screenWidth+", 屏幕高："+app.screenHeight);

		// initView must run before onAttachedToWindow, which writes to emailEdit.
		initView();
		initBaidu();
	}


	@SuppressLint("NewApi")
	private void initView() {
		
		logoView = (ImageView) findViewById(R.id.loginLogoView);
		logoViewUp = AnimationUtils.loadAnimation(this, R.anim.logo_view_up);
		
		webtext=(TextView) this.findViewById(R.id.webtext);
		webtext.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		webtext.setOnClickListener(this);
		
		textGyg=(TextView) this.findViewById(R.id.textViewgyg);
		textGyg.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textGyg.setOnClickListener(this);
		
		textTy=(TextView) this.findViewById(R.id.textViewty);
		textTy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		layout_ty=(RelativeLayout) this.findViewById(R.id.relatvie_ty);
		layout_ty.setOnClickListener(this);;
		checkBox_displaypw=(CheckBox) this.findViewById(R.id.displaypw);
		// Toggles the password field between visible text and masked dots. TYPE_CLASS_TEXT is
		// combined with each variation because a variation alone carries no input class.
		checkBox_displaypw.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //如果选中，显示密码  
                if(isChecked){
                	emailPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);  
                }else{
                //否则隐藏密码
                	emailPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);    
                    
                }
            }

			
        });  

		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		// Kept hidden until the Anim_Delay_What message arrives, so auto-login never flashes the
		// form.
		loginLayout.setVisibility(View.INVISIBLE);
		loginLayoutUp = AnimationUtils.loadAnimation(this, R.anim.login_layout_up);
		loginLayoutUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}
		});
		stuLoginLayout = (LinearLayout) findViewById(R.id.stu_login_layout);
		stuLoginBtn = (Button) findViewById(R.id.stu_login_btn);
		stuLoginBtn.setOnClickListener(this);
		
		emailEdit = (EditText) findViewById(R.id.emial_edit);
		emailPwdEdit = (EditText) findViewById(R.id.email_password_edit);
		// The watcher shows or hides the show-password box and the clear button as the field fills
		// or empties.
		emailPwdEdit.addTextChangedListener(new EditChangedListener());
		delepw = (Button) this.findViewById(R.id.delepw);
		delepw.setOnClickListener(this);
	}

	
	

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		goon = MyPreference.getLoginGoon(prefs);
		userId = MyPreference.getLoginUserId(prefs);
		loginType = MyPreference.getLoginType(prefs);
		
		if (goon.equals("-1")) {
			mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
			// Only account logins prefill the saved login name; school logins start with an empty
			// field.
			if (loginType == 0) {
				emailEdit.setText(MyPreference.getLoginEmail(prefs));
			} else {
				emailEdit.setText("");
			}
			// Categories are fetched only while the shared list is empty. A failed fetch leaves it
			// empty, so the next attach tries again.
			if (CommonUtil.isNetworkAvilable(LaucherActivity.this)
					&& app.categoryList.size() == 0) {
				getCategoryList();
			}
		} else {
			// Auto-login path: the saved name, password and, for school logins, the school name
			// and URL are replayed.
			String loginNo = MyPreference.getLoginEmail(prefs);
			String password = MyPreference.getEmailPwd(prefs);
			String schoolName = MyPreference.getSchoolName(prefs);
			String schoolUrl = MyPreference.getSchoolUrl(prefs);
			if (CommonUtil.isNetworkAvilable(LaucherActivity.this)) {
				if (loginType == 0) {
					doLogin(loginNo, password);
				} else {
					logSchool(schoolUrl, loginNo, password, schoolName);
				}
				
				LogUtil.d(TAG, "程序启动帮用户登录 loginNo:"+loginNo);
			} else {
				Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
				finish();
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra is re-read on every resume, so a caller's "coursedetails" value reaches the
		// doLogin success branch.
		if((getIntent().getStringExtra("coursedetails"))!=null){
			courseTag = getIntent().getStringExtra("coursedetails");
		}
		// The statistics session is started here and closed in onPause, so the two calls stay
		// paired.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.delepw:
			// Clear button: empties the password, which makes EditChangedListener hide the button
			// again.
			emailPwdEdit.setText("");
			break;
		case R.id.stu_login_btn:
			emailLogin();
			break;
		case R.id.webtext:
			intent = new Intent();
			// Opens the registration page in whatever app handles VIEW for web links.
			intent.setAction("android.intent.action.VIEW");    
			Uri content_url = Uri.parse("http://www.course-site.example/home/register.mooc");   
			intent.setData(content_url);  
			startActivity(intent);
			break;
		case R.id.textViewgyg:
			// The course finder is opened only when the network is up; otherwise a dialog appears
			// whose button only closes it.
			if(CommonUtil.isNetworkAvilable(this)){
				intent=new Intent();
				intent.setClass(this, FindCourseActivity.class);
				startActivity(intent);
				finish();
			}else{
				new AlertDialog.Builder(this).setTitle("对不起").setMessage("网络不可用，请检查网络连接!")
					.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
						}

					}).setCancelable(false).show();
				
			}
			
			
			break;
		case R.id.relatvie_ty:
			intent=new Intent();
			// courseTag is passed on so the next screen receives the same value this launcher got.
			intent.setClass(this, UnifyLucherActivity.class);
			intent.putExtra("courseTag", courseTag);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Parses a reply that uses the "returnCode" and "msg" keys, not the "code"/"message" keys the
	 * login replies use. If the JSON is invalid or "msg" is missing, the default error text is
	 * shown. Either way a toast appears and the progress dialog is dismissed.
	 */
	public void registerAction(String result) {
		
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		
		try {
			JSONObject root = new JSONObject(result);
			returnCode = root.optString("returnCode");
			returnMsg = root.optString("msg", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("000000".equals(returnCode)) {

			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		app.dismissProgressDialog();

	}

	/*
	 * 帮助用户登录
	 */
	private void emailLogin() {
		// Checks the email first, then the password, and shows one toast for the first empty
		// field. Online, it calls doLogin. Offline, it only proceeds if both values equal the
		// saved credentials.
		String email = emailEdit.getText().toString();
		if (StringUtil.isEmpty(email)) {
			Toast.makeText(this, "请输入邮箱地址！", Toast.LENGTH_SHORT).show();
		} else {
			String emailPwd = emailPwdEdit.getText().toString();
			if (StringUtil.isEmpty(emailPwd)) {
				Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
			} else {
					if (CommonUtil.isNetworkAvilable(this)) {
						doLogin(email, emailPwd);
					} else {
						String loginNo = MyPreference.getLoginEmail(prefs);
						String password = MyPreference.getEmailPwd(prefs);
				
						if (email.equals(loginNo) && emailPwd.equals(password)) {
							
							MyPreference.getLoginUserName(prefs);
							MyPreference.getLoginUserHeadImg(prefs);
							Long.valueOf(MyPreference.getLoginInSchool(prefs));
							
							// Offline match: opens HomeActivity with the preferences already saved
							// from an earlier online login.
							Intent intent = new Intent(this, HomeActivity.class);
							finish();
							startActivity(intent);
							overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
						} else {
							new AlertDialog.Builder(this).setTitle("对不起").setMessage("网络不可用，请检查网络连接!")
							.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
								}

							}).setCancelable(false).show();
						}
					}
				
			}
		}
	}


	/*
	 * 帮用户登录
	 */
	private void doLogin(final String loginNo, final String password) {
		
		// Builds a signed POST for an account login. The password is encrypted before it is sent
		// and before it is signed, so the server sees only the encrypted form.
		RequestParams params = new RequestParams();
		String encPassword = SecurityUtils.encryptText(password);
		// Sends the cookie saved from earlier replies, so the server sees one session across
		// requests.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "sys.login");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("user", loginNo);
		params.addBodyParameter("password", encPassword);
		
		// The sign is an MD5 over cmd, client, user and the encrypted password in that order, with
		// a fixed last element. It follows the order of the body parameters above, and changing
		// any value or the order changes the hash.
		List<String> list = new ArrayList<String>();
		list.add("sys.login");
		list.add("cnmooc");
		list.add(loginNo);
		list.add(encPassword);
		list.add("SIGN_SALT_PLACEHOLDER");
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e1) {
		}
		// If hashing throws, ss stays empty and an empty sign is sent.
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						
						LogUtil.i(TAG, "登录 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.login.do");
						// Shown before the request. Both onSuccess and onFailure dismiss it.
						app.showProgressDialog(LaucherActivity.this, "正在登录...");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "登录 返回： " + responseInfo.result);
						String returnCode = "";
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try {
							JSONObject root = new JSONObject(responseInfo.result);
							// optString returns "" when "code" is missing, so a reply without a
							// code counts as a failure below.
							returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							
							if ("000000".equals(returnCode)) {
								
								JSONObject result = root.optJSONObject("result");
								JSONObject data = result.optJSONObject("user");
								// optLong yields 0 for missing fields, so an absent userId or
								// inSchool is saved as 0.
								long userId = data.optLong("userId");
								String userName = data.optString("aliasName");
								String userHeadImg = data.optString("avatarUrl");
								Long inSchool = data.optLong("inSchool");
								int spoc = (int) data.optLong("spoc");
								
								// Saves login type 0 with the plain password passed in, not
								// encPassword. The next auto-login passes that value back into
								// doLogin, which encrypts it again.
								MyPreference.setLoginInfos(prefs, 0, loginNo,
										password, userId, userName, userHeadImg, inSchool,
										"0", "", "", spoc);
								
							} else {
								LogUtil.d(TAG, "登录失败 user:  ");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The reply's cookie is stored whether or not the login succeeded.
						CookUtil.setCook(responseInfo, app);
						app.dismissProgressDialog();
						if (!"000000".equals(returnCode)) {
							
							Toast.makeText(LaucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
							// Only an automatic login needs rollback here: the saved session is
							// cleared and the form is revealed. A manual login already has goon at
							// "-1" and the form on screen.
							if (!goon.equals("-1")) {
								MyPreference.setLogout(prefs);
								goon = "-1";
								mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
							}
						} else {
							// When courseTag is "1", this screen was opened to log in for another
							// screen, so it returns result 27 to that caller and finishes.
							if (courseTag.equals("1")) {
								Intent intent = new Intent();
								setResult(27, intent);
								finish();
								overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
							} else {
								Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
								finish();
								startActivity(intent);
								overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);

							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure follows the same rollback as a rejected login, then
						// shows a generic warning.
						app.dismissProgressDialog();
						if (!goon.equals("-1")) {
							MyPreference.setLogout(prefs);
							goon = "-1";
							mHandler.sendEmptyMessageDelayed(Anim_Delay_What,Anim_Delay_Time);
						}

						Toast.makeText(LaucherActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();

					}
				});
	}

	/*
	 * 动画
	 */
	private void turnCard() {
		// Flips the login layout around the center of stuLoginLayout. The boolean passed to
		// TurnAnimation is true when stuLoginLayout is visible and false otherwise.
		enableRefresh = true;
		float cX = stuLoginLayout.getWidth() / 2f;
		float cY = stuLoginLayout.getHeight() / 2f;
		TurnAnimation turnAnim;
		if (stuLoginLayout.getVisibility() == View.VISIBLE) {
			turnAnim = new TurnAnimation(cX, cY, true);
		} else {
			turnAnim = new TurnAnimation(cX, cY, false);
		}
		if (turnAnim != null) {
			turnAnim.setInterpolatedTimeListener(new TurnInterpolatedTimeListener());
			turnAnim.setFillAfter(true);
			loginLayout.startAnimation(turnAnim);
		}
	}
	
	class TurnInterpolatedTimeListener implements TurnAnimation.InterpolatedTimeListener {
		@Override
		public void interpolatedTime(float interpolatedTime) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
		    System.gc();
		}
		
	}
	
	/**
	 * Configures the statistics library's app key and turns its debug logging off.
	 */
	private void initBaidu(){
		StatService.setAppKey("YOUR_BAIDU_APP_KEY");
		StatService.setDebugOn(false);
	}


	/**
	 * Public with one View parameter, the signature a layout's onClick handler needs. It opens the
	 * course finder without finishing this screen.
	 */
	public void opencoures(View view){
		Intent intent=new Intent();
		intent.setClass(this, FindCourseActivity.class);
		startActivity(intent);
	}
	/**
	 * Counts back presses for the press-twice-to-exit rule.
	 */
	public int keyBackClickCount = 0;
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event){  
	boolean flag = true;
	  if(keyCode == KeyEvent.KEYCODE_BACK){  
	    // Post-increment: on the first press the count goes 0→1, a toast appears and a timer
	    // resets the count to 0 after 2222 ms. A second press inside that window sees 1, finishes
	    // the screen and kills the process.
	    switch (keyBackClickCount++) {  
	        case 0:  
	            flag = true;  
	            Toast.makeText(this,"再按一次退出~~~", Toast.LENGTH_SHORT).show();  
	            final Timer timer = new Timer();  
	            timer.schedule(new TimerTask(){  
	                public void run() {  
	                    keyBackClickCount = 0;  
	                    // Cancelling the timer ends its background thread after this one-time
	                    // reset.
	                    timer.cancel();
	                }  
	            }, 2222);  
	            break;  
	        case 1:  
	            finish();  
	            android.os.Process.killProcess(android.os.Process.myPid()); 
	            break;  
	          default: 
	    }  
	  }else{
	    // Keys other than back get the default handling.
	    flag = super.onKeyDown(keyCode, event);
	  }      
	  // Returning true for back consumes it, so the Activity never runs its default finish on the
	  // first press.
	  return flag;  
	}  
	
	/**
	 * Fetches the top-level subject list ("level" 1), signed like the login requests. On success
	 * it replaces app.categoryList with a fresh list filled by ParseHelper. Failures are silent
	 * and leave the list empty.
	 */
	private void getCategoryList() {
		
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.subject");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("level","1");
		List<String> list = new ArrayList<String>();
		list.add("course.subject");
		list.add("cnmooc");
		list.add("1");
		list.add("SIGN_SALT_PLACEHOLDER");
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		
		
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				CookUtil.setCook(responseInfo,app);
				LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);
				CookUtil.setCook(responseInfo,app);
				
				String returnCode;
				String returnMsg = "服务器或网络出现错误，请稍后再试~";
				try {
					JSONObject root = new JSONObject(responseInfo.result);
					returnCode = root.optString("code");
					returnMsg = root.optString("message", returnMsg);
					if ("000000".equals(returnCode)) {
						
						JSONArray categorys = root.getJSONObject("result").optJSONArray("subjects");
						// A new list is assigned before parsing, so readers of the old list never
						// see half-filled data.
						app.categoryList = new ArrayList<>();
						ParseHelper.parseCategory(categorys, app.categoryList);
						CookUtil.setCook(responseInfo,app);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
			
			}
		});
	}
	
	
	
	/*
	 * 选择学校
	 */
	public class SchoolDialog extends Dialog{

		private RelativeLayout selectschoolLayout;
		private TextView selectschoolname;
		private ImageView selectschoolback;
		private Context mcontext;
		private Animation pushRightOut;
		private Animation pushRightIn;
		private Animation pushLeftOut;
		private Animation pushLeftIn;
		private List<Province> province;
		private ListView provinceList;
		private ListView schoolList;
		/**
		 * Index of the last tapped province. The school listener needs it because its own arg2 is
		 * a school index.
		 */
		private int position;
		
		public SchoolDialog(Context context,int theme) {

			super(context,theme);
			
			mcontext = context;
		}
		public void setprovince(List<Province> list) {
			this.province = list;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.schooldialog);
			
			initSchoolView();
			
			
			pushRightOut = AnimationUtils.loadAnimation(mcontext, R.anim.push_right_out);
			pushRightIn = AnimationUtils.loadAnimation(mcontext, R.anim.push_right_in);
			pushLeftOut = AnimationUtils.loadAnimation(mcontext, R.anim.push_left_out);
			pushLeftIn = AnimationUtils.loadAnimation(mcontext, R.anim.push_left_in);
			
			
		}


		/**
		 * Header click handler: it returns from the school list to the province list and resets
		 * the header text.
		 */
		public class selectschool implements View.OnClickListener {


			@Override
			public void onClick(View arg0) {
				// Disabled again so the header does nothing while the province list is showing.
				selectschoolLayout.setClickable(false);
				selectschoolname.setText("请选择学校");
				categoryAnim();
			}
			
		}
		
		private void initSchoolView(){
			selectschoolLayout = (RelativeLayout) this.findViewById(R.id.select_school_layout);
			selectschoolLayout.setOnClickListener(new selectschool());
			// The header stays unclickable until a province is chosen, since there is no school
			// list to leave yet.
			selectschoolLayout.setClickable(false);
			selectschoolback = (ImageView) this.findViewById(R.id.select_school_back);
			selectschoolname = (TextView) this.findViewById(R.id.select_school_name);
			provinceList = (ListView) this.findViewById(R.id.province);
			schoolList = (ListView) this.findViewById(R.id.school);
			provinceList.setAdapter(new ProvinceAdapter(mcontext, province));
			provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override 
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Saved before the school adapter is built so the nested listener can find the
					// province.
					position = arg2;
					selectschoolback.setVisibility(View.VISIBLE);
					selectschoolLayout.setClickable(true);
					selectschoolname.setText(province.get(arg2).provinceName);
					// A new adapter and listener are set on every province tap, so the school list
					// always matches the current province.
					schoolList.setAdapter(new SchoolAdapter(mcontext, province.get(arg2).schools));
					schoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							schoolEdit.setText(province.get(position).schools.get(arg2).schoolName);
							school = province.get(position).schools.get(arg2);
							dismiss();
						}
					});
					// Slides from provinces to schools, since the school list is not visible at
					// this point.
					categoryAnim();
				}
			});
		}
		
		/**
		 * Decides the direction from the school list's visibility. Schools showing slides back
		 * right to provinces; otherwise it slides left to schools. The incoming list is made
		 * visible before its animation, while the outgoing one is hidden only in onAnimationEnd so
		 * it stays on screen during the slide.
		 */
		private void categoryAnim() {
			if (schoolList.getVisibility() == View.VISIBLE) {
				provinceList.setVisibility(View.VISIBLE);
				selectschoolback.setVisibility(View.GONE);
				pushRightOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						schoolList.setVisibility(View.GONE);
					}
				});
				schoolList.startAnimation(pushRightOut);
				provinceList.startAnimation(pushRightIn);
			} else {
				schoolList.setVisibility(View.VISIBLE);
				pushLeftOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						provinceList.setVisibility(View.GONE);
					}
				});
				provinceList.startAnimation(pushLeftOut);
				schoolList.startAnimation(pushLeftIn);
			}
		}
	}
				
	
	
	/**
	 * First step of a school login: an "auth.login" POST sent to the school's own URL, not the
	 * main prefix. The password is encrypted and signed the same way as in doLogin. A success
	 * returns data, from and key, which are passed to login for the second step.
	 */
	private void logSchool(final String url, final String userName, final String password, final String schoolName) {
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
		} catch (Exception e) {}
		params.addBodyParameter("sign", ss.toLowerCase());
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				app.showProgressDialog(LaucherActivity.this, "正在认证，请稍后...");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				CookUtil.setCook(responseInfo,app);

				String returnCode;
				String returnMsg = "服务器或网络出现错误，请稍后再试~";
				try {
					JSONObject root = new JSONObject(responseInfo.result);
					returnCode = root.optString("code");
					returnMsg = root.optString("message", returnMsg);
					if ("000000".equals(returnCode)) {
						
						JSONObject result = root.getJSONObject("result");
						// optString gives "" for missing fields, so login may be called with empty
						// values.
						String data = result.optString("data");
						String from = result.optString("from");
						String key = result.optString("key");
						
						login(userName, password, schoolName, url, data, from, key);
						
					} else {
						// A rejected step rolls back an automatic login just like the
						// network-failure path below.
						Toast.makeText(LaucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
						app.dismissProgressDialog();
						if (!goon.equals("-1")) {
							MyPreference.setLogout(prefs);
							goon = "-1";
							mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LaucherActivity.this, "认证解析出错...", Toast.LENGTH_SHORT).show();
					app.dismissProgressDialog();
					if (!goon.equals("-1")) {
						MyPreference.setLogout(prefs);
						goon = "-1";
						mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
					}
				}

				app.dismissProgressDialog();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(LaucherActivity.this, "获取认证信息失败...", Toast.LENGTH_SHORT).show();
				app.dismissProgressDialog();
				if (!goon.equals("-1")) {
					MyPreference.setLogout(prefs);
					goon = "-1";
					mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
				}
				
			}
		});
	}
	
	
	/*
	 * 帮用户登录
	 */
	private void login(final String name, final String password, final String schoolName, final String schoolUrl, String data, String from, String key) {
		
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
		list.add("SIGN_SALT_PLACEHOLDER");
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e1) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						app.showProgressDialog(LaucherActivity.this, "正在登录，请稍后...");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						CookUtil.setCook(responseInfo,app);
						
						String returnCode = "";
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try {
							JSONObject root = new JSONObject(responseInfo.result);
							returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							
							if ("000000".equals(returnCode)) {
								
								JSONObject result = root.optJSONObject("result");
								JSONObject data = result.optJSONObject("user");
								long userId = data.optLong("userId");
								String userName = data.optString("aliasName");
								String userHeadImg = data.optString("avatarUrl");
								Long inSchool = data.optLong("inSchool");
								int spoc = (int) data.optLong("spoc");
								
								
								// Saves login type 1 with the school name and URL, so the next
								// auto-login can call logSchool again with the same school.
								MyPreference.setLoginInfos(prefs, 1, name,
										password, userId, userName, userHeadImg, inSchool,
										"0", schoolName, schoolUrl, spoc);
							} else {
								Toast.makeText(LaucherActivity.this, "登录失败...", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(LaucherActivity.this, "登录解析出错...", Toast.LENGTH_SHORT).show();
							app.dismissProgressDialog();
						}

						app.dismissProgressDialog();

						// A failed second step clears an automatic login and reveals the form.
						// Success opens HomeActivity.
						if (!"000000".equals(returnCode)) {

							Toast.makeText(LaucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();

							if (!goon.equals("-1")) {
								MyPreference.setLogout(prefs);
								goon = "-1";
								mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
							}
						} else {
							
							Intent intent = new Intent(LaucherActivity.this, HomeActivity.class);
							finish();
							startActivity(intent);
							overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure also rolls back an automatic login before the progress
						// dialog is closed.
						Toast.makeText(LaucherActivity.this, "获取登录信息失败...", Toast.LENGTH_SHORT).show();
						if (!goon.equals("-1")) {
							MyPreference.setLogout(prefs);
							goon = "-1";
							mHandler.sendEmptyMessageDelayed(Anim_Delay_What, Anim_Delay_Time);
						}
						app.dismissProgressDialog();
					}
				});
	}
	
	// Shows the show-password checkbox and clear button only while the password field has text
	class EditChangedListener implements TextWatcher {
		 
	    private CharSequence temp;
	    private int editStart;
	    private int editEnd;
	    private final int charMaxNum = 10;

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        temp = s;
	    }

	    /**
	     * Called on every edit, including the clear button's setText(""), so visibility always
	     * follows the current length.
	     */
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        if (s.length() > 0) {
	        	checkBox_displaypw.setVisibility(View.VISIBLE);
	        	delepw.setVisibility(View.VISIBLE);
	        }else {
	        	checkBox_displaypw.setVisibility(View.GONE);
	        	delepw.setVisibility(View.GONE);
			}
	    }

		@Override
		public void afterTextChanged(Editable s) {
			
		}

	}

}
