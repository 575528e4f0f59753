/*
 * Hosts the main screen: a sliding side menu holding MenuFragment beside a swappable content area
 * that starts with MyCourseFragment, under a title bar with menu, search and scan buttons.
 * onCreate wires the views and registers HomeReceiver for progress-upload, log-upload,
 * session-timeout and connectivity broadcasts. It also fills the category list kept on the
 * application object when that list is empty, and asks the server whether a newer release exists.
 * Both requests are signed POSTs whose cookie is read from the application and written back
 * through CookUtil. The receiver hands upload replies to methods that mark local rows as synced
 * only on code 000000, and onDestroy unregisters it.
 */
package com.rentalor.zhitu.phone.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.logic.download.DownloadManager;
import com.rentalor.zhitu.phone.service.DownloadService;
import com.rentalor.zhitu.phone.service.UpdateApkService;
import com.rentalor.zhitu.phone.ui.home.MyCourseFragment;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.CustomDialog;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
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

@SuppressLint("ValidFragment")
public class HomeActivity extends SlidingFragmentActivity implements View.OnClickListener{


	/**
	 * Log tag for every log call here, including those made from inside HomeReceiver.
	 */
	public String TAG = "HomeActivity";

	/**
	 * Fragment currently shown in home_content_frame, set by onCreate and switchContent;
	 * connectivity changes are forwarded to it only when it is a MyCourseFragment.
	 */
	public Fragment mContent;
	public HomeReceiver homeReceiver;
	public ZhituApplication app ;
	public SharedPreferences prefs;
	public DbManager dbManager;
	public DownloadManager downloadManager;
	public List<Course> courseList;

	public RelativeLayout menuLayout;
	public RelativeLayout titleLayout;
	public RelativeLayout titleLayout2;
	public ImageView titleImageView;
	public Button menuBtn;
	public TextView title; 
	public Button searchBtn;
	public Button smBtn;
	public TextView textViewtitle2;

	public int curPage;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		app = (ZhituApplication) getApplication();
		dbManager = new DbManager(this);
		// The download manager is obtained for the logged-in user id; the second back press uses
		// it to stop all downloads before the process is killed.
		downloadManager = DownloadService.getDownloadManager(this, MyPreference.getLoginUserId(prefs));
		curPage=1;
		setBehindContentView(R.layout.menu_frame);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		// The behind offset is the width of content left visible while the menu is open, one third
		// of the display: on a 1080 px wide screen, 360 px of content stays showing.
		sm.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth()/3);
		// A scroll scale of 0 keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0.0f);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// On a new instance the field is still null, so the course list becomes the first content.
		if (mContent == null)
			mContent = new MyCourseFragment();
		setContentView(R.layout.home_content);
		// The fragment replace must follow setContentView, because home_content_frame only exists
		// once that layout is inflated.
		getSupportFragmentManager().beginTransaction().replace(R.id.home_content_frame, mContent).commit();
		menuBtn=(Button) findViewById(R.id.menu);
		titleLayout = (RelativeLayout) findViewById(R.id.titlelayout);
		titleLayout2=(RelativeLayout) findViewById(R.id.layout_title2);
		titleImageView=(ImageView) findViewById(R.id.imageView1);
		menuBtn.setOnClickListener(this);
		title=(TextView) findViewById(R.id.title);
		textViewtitle2=(TextView) findViewById(R.id.title2);
		searchBtn =(Button) findViewById(R.id.search);
		smBtn =(Button) findViewById(R.id.sm);
		searchBtn.setOnClickListener(this);
		smBtn.setOnClickListener(this);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(
				R.id.menu_frame,
				MenuFragment.getInstance(app, this,prefs)).commit();
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Listens for four actions; the registration is paired with unregisterReceiver in
		// onDestroy so the receiver does not outlive the activity.
		homeReceiver = new HomeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rentalor.zhitu.phone.Progress_Update_List_Action");
		filter.addAction("com.rentalor.zhitu.phone.Session_Time_Out_Action");
		filter.addAction("com.rentalor.zhitu.phone.Log_Update_List_Action");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(homeReceiver, filter);
		
		// Categories are fetched only while the application-level list is empty, so a list already
		// filled by an earlier request is reused instead of being requested again.
		if(app.categoryList.size() == 0){
			getCategoryList();	
		}
	
		updateVersion();
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the id of the clicked view; ids without a case are ignored.
		switch (v.getId()) {
		case R.id.search:
			Intent search = new Intent(HomeActivity.this, SearchStartActivity.class);
			startActivity(search);
			break;

		case R.id.menu:
			// Opens the sliding menu if it is closed and closes it if it is open.
			this.toggle();
			break;

		case R.id.sm:
			Intent sm = new Intent(HomeActivity.this, CaptureActivity.class);
			startActivity(sm);
			break;

		default:
			break;
		}
	}



	//切换主内容区的 fragment
	public void switchContent(Fragment fragment) {
		// Recording the fragment in mContent lets HomeReceiver forward network changes to it;
		// showContent then closes the menu so the new content is visible.
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.home_content_frame, fragment).commit();
		getSlidingMenu().showContent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the codes; handling is left entirely to the superclass.
		LogUtil.e("tang", TAG + " requestCode: " + requestCode +  ", resultCode: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the login and key flags and the stored session headers, finishes every activity
	 * tracked by the application, then starts the launcher screen only after all of that is done.
	 */
	public void sessionTimeOut(){
		LogUtil.e(TAG, "Session_Time_Out_Action =====================");
		Toast.makeText(getApplicationContext(), "登录过时！", Toast.LENGTH_SHORT).show();
		MyPreference.setLogout(prefs);
		MyPreference.setKeyout(prefs);
		if(app.headSession!=null&&app.headSession.size()>0)
		{
			app.headSession.clear();
		}
		app.finishAllActivity();
		finish();
		Intent intent = new Intent(HomeActivity.this, LaucherActivity.class);
		startActivity(intent);
	}

	/**
	 *******************************************************************************
	 *   课程进度的 服务器反馈，即解析json 返回值
	 * @param     (String) backFromServer 需要解析的json 字符串
	 * **************************************************************************
	 */
	private void updateStudyProgressBack(String backFromServer){
		// A reply that fails to parse leaves returnCode unmatched, so the database is left
		// untouched, just as for any non-success code.
		LogUtil.d(TAG, "处理上线更新反馈，  准备解析 。。。"+"backFromServer: "+backFromServer);
		String returnCode = "";
		try {
			JSONObject jsonObj = new JSONObject(backFromServer);
			returnCode = jsonObj.optString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(returnCode.equals("000000")){
			LogUtil.d(TAG,	"进度已同步到服务器" );
			// Marks the current user's lecture progress as uploaded; on failure the rows stay
			// unmarked.
			dbManager.updateLecturesProgressUpdated(MyPreference.getLoginUserId(prefs));
		}else{
			LogUtil.w(TAG,	"进度未同步到服务器,数据库 不做任何修改。。。" );
			return;
		}

	}

	/**
	 *******************************************************************************
	 *   课程日志的 服务器反馈，即解析json 返回值
	 * @param     (String) backFromServer 需要解析的json 字符串
	 * **************************************************************************
	 */
	private void updateLogBack(String backFromServer){
		// Same flow as the progress reply, but on success it marks the user's lecture log rows
		// instead.
		LogUtil.d(TAG, "处理上线更新反馈，  准备解析 。。。"+"backFromServer: "+backFromServer);
		String returnCode = "";
		try {
			JSONObject jsonObj = new JSONObject(backFromServer);
			returnCode = jsonObj.optString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(returnCode.equals("000000")){
			LogUtil.d(TAG,	"日志已同步到服务器" );
			dbManager.updateLecturesLogUpdated(MyPreference.getLoginUserId(prefs));
		}else{
			LogUtil.w(TAG,	"日志未同步到服务器,数据库 不做任何修改。。。" );
			return;
		}

	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isExit=false;

		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Post-increment: the first press reads 0 and leaves the count at 1, and a second
			// press within the window reads 1.
			switch (keyBackClickCount++) {
			case 0:
				Toast.makeText(this, "再按一次退出~~~", Toast.LENGTH_SHORT).show();
				// The timer resets the count after 2222 ms and cancels itself, so the second press
				// must arrive within about 2.2 seconds to exit.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						keyBackClickCount = 0;
						timer.cancel();
					}
				}, 2222);
				break;

			case 1:
				// Second press: stop downloads, clear the key flag, session headers and cached
				// categories, finish all tracked activities, then kill the process.
				try {
					downloadManager.stopAllDownload();
				} catch (DbException e) {
					e.printStackTrace();
				}
				MyPreference.setKeyout(prefs);
				if(app.headSession!=null&&app.headSession.size()>0)
				{
					app.headSession.clear();
				}
				if(app.categoryList!=null){
					app.categoryList.clear();
				}
				app.finishAllActivity();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			default:
				break;
			}
			// The back key is always reported as handled, whichever press it was; every other key
			// goes to the superclass.
			isExit=true;

		} else {
			isExit=super.onKeyDown(keyCode, event);
		}

		return isExit;
	}
	/**
	 **********************************************************
	 *      			点击两次退出
	 **************************************************************
	 */
	public int keyBackClickCount=0;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "HomeActivity  onDestroy ----- ");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(homeReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Statistics session tracking; every onResume call is matched by the onPause call below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 点击我的课程显示 全部课程
	 * @param view
	 */
	public void starAllCourse(View view){
		// Opens FindCourseActivity with custom enter and exit animations.
		Intent intent=new Intent();
		intent.setClass(HomeActivity.this,
				FindCourseActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
	}

	/**
	 **********************************************************************************
	 *      							获取一级分类
	 **************************************************************************************
	 */
	private void getCategoryList() {

		// The request carries the stored cookie and asks for first-level subjects (level 1).
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.subject");                           
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("level", "1");

		// The sign list repeats the body parameter values in the same order, then appends a
		// secret; it is hashed by SecurityUtils.setHashMD5List and sent lowercased, so change both
		// together when editing a parameter.
		List list=new ArrayList();
		list.add("course.subject");
		list.add("cnmooc");
		list.add("1");
		list.add("SIGN_SECRET_PLACEHOLDER");
		String ss="";
        try {
			ss=SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				Constants.Http_ZhiTu_Prefix,
				params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);
						CookUtil.setCook(responseInfo, app);
						String returnCode = "";
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try {
							JSONObject root = new JSONObject(responseInfo.result);
							returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							// Only a 000000 reply is parsed, and result.subjects is appended into
							// app.categoryList; any other code, a parse error or onFailure leaves
							// the list empty, so the next onCreate requests it again.
							if("000000".equals(returnCode)){
								JSONObject result = root.getJSONObject("result");
								JSONArray categorys = result.optJSONArray("subjects");	
								ParseHelper.parseCategory(categorys,app.categoryList);
								CookUtil.setCook(responseInfo, app);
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
	/**
	 * 检查版本
	 */
	public void updateVersion(){

		// Asks the server for its latest release, using request type 10 and the same cookie and
		// sign scheme as the category request.
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "sys.update");                           
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("type", "10");

		List list=new ArrayList();
		list.add("sys.update");
		list.add("cnmooc");
		list.add("10");
		list.add("SIGN_SECRET_PLACEHOLDER");
		String ss="";
        try {
			ss=SecurityUtils.setHashMD5List(list);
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
				LogUtil.d(TAG, "版本更新：" + " " + responseInfo.result);
				CookUtil.setCook(responseInfo, app);
				String returnCode = "";
				String returnMsg = "服务器或网络出现错误，请稍后再试~";
				try {
					JSONObject root = new JSONObject(responseInfo.result);
					returnCode = root.optString("code");
					returnMsg = root.optString("message", returnMsg);
					// result may be null, but it is read only after the code matches the success
					// value.
					JSONObject result = root.optJSONObject("result");
					if ("000000".equals(returnCode)) {
						int releaseNo=result.getInt("releaseNo");
						final String version=result.getString("version");//字符串
						final String whatsNew=result.getString("whatsNew");//字符串
						final boolean force=result.getBoolean("forceUpdate");//是否强制更新
						final String url=result.getString("url");

						// A dialog appears only when the server's release number is higher than
						// the app's: app 5 against server 6 prompts, while 6 against 6 shows
						// nothing.
						if(app.releaseNo<releaseNo){
							// A forced update offers only the confirm button; a normal update also
							// offers a cancel button that simply dismisses the dialog.
							if (force) {
								CustomDialog.Builder builder = new CustomDialog.Builder(HomeActivity.this,app);
								builder.setMessage(whatsNew);
								builder.setTitle("版本更新");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// The download URL and run flag are handed to
										// UpdateApkService through static fields, which must be
										// set before startService.
										UpdateApkService.newApkurl=url;
										UpdateApkService.isrun=true;
										Intent updateIntent =new Intent(HomeActivity.this,UpdateApkService.class);
										updateIntent.putExtra("titleId", "好大学在线");
										startService(updateIntent);
									}
								});

								Dialog dialog1 = builder.create();
								dialog1.show();
							}else {
								CustomDialog.Builder builder = new CustomDialog.Builder(HomeActivity.this,app);
								builder.setMessage(whatsNew);
								builder.setTitle("版本更新");
								builder.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												UpdateApkService.newApkurl=url;
												UpdateApkService.isrun=true;
												Intent updateIntent =new Intent(HomeActivity.this,UpdateApkService.class);
												updateIntent.putExtra("titleId", "好大学在线");
												startService(updateIntent);
											}
										});
								builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();

									}
								});
								Dialog dialog1 = builder.create();
								dialog1.show();
							}
						}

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
	/**
	 * An inner class, so it can call the activity's private reply handlers and read mContent
	 * directly; upload replies arrive in the backFromServer extra.
	 */
	class HomeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d(TAG, "接收到广播 action：" + action);
			if ("com.rentalor.zhitu.phone.Progress_Update_List_Action".equals(action)) {
				String backFromServer = intent.getStringExtra("backFromServer");
				updateStudyProgressBack(backFromServer);
			} else if ("com.rentalor.zhitu.phone.Session_Time_Out_Action".equals(action)) {
				sessionTimeOut();
			} else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				// Rechecks connectivity through the application, then forwards the result only to
				// a course-list fragment.
				boolean net=app.isNetworkAvalible(getApplicationContext());
				LogUtil.e(TAG,TAG+" ----------- 检查到网络变化  ------------ "+net);
				if (mContent instanceof MyCourseFragment) {
					((MyCourseFragment) mContent).netWorkChange(net);
				}
			} else if ("com.rentalor.zhitu.phone.Log_Update_List_Action".equals(action)) {

				String backFromServer = intent.getStringExtra("backFromServer");
				updateLogBack(backFromServer);
			}
		}
	}
}
