/*
 * Shows one course session's details and lets the user play its preview video, join the session,
 * or open it for study. onCreate seeds a CourseInfo from the intent extras and posts a signed
 * "course.detail" request. courseInfoAction and flushInfoData write the response into that same
 * courseInfo, and setViewData then fills the list header, attribute rows, teacher footer and
 * bottom button. The button label and the selectCourse flag decide whether tapping button1 opens
 * the join dialog, which posts "course.join", or opens CourseMainActivity. A scroll listener
 * slides the cover panel away when the list leaves its first row and brings it back when the list
 * returns.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Teacher;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.CustomDialog;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseInfoActivity extends Activity implements
		android.view.View.OnClickListener {
	private String courseId;
	private String sessionId;
	private String coverUrl;
	private String TAG = "CourseInfoActivity";
	private LayoutInflater flater;

	/**
	 * Bottom bar holding the submit button; initView hides it and setViewData shows it only after
	 * a successful detail response.
	 */
	private RelativeLayout buttomlayout;

	private ListView listView;
	private LinearLayout headlayout;
	private TextView courseName;
	private TextView courseHs;
	private TextView courseKktime;
	private TextView courselanage;
	private TextView courseVideoLanage;
	private Button btn;
	private ImageView image;

	private LinearLayout footlayout;
	private ListView teacherlistView;
	private ZhituApplication app;
	/**
	 * Single model shared by every method here: seeded from intent extras, overwritten by the
	 * detail response, and read by the views, the click handler and the join callback.
	 */
	private CourseInfo courseInfo;
	private InfoAdapter infoAdapter;
	private TeacherAdapter teacherAdapter;
	private Button submit;
	/**
	 * Course name from the intent extra "courseName"; it is only used to seed courseInfo.
	 */
	public String name;
	private RelativeLayout coverLayout;
	private ScrollView scrollView;
	private Animation upanimation;
	private Animation downanimation;
	private LinearLayout sourceLayout;
	private String requireMsg = "暂无数据，请稍后再试。";
	private SharedPreferences prefs;
	/**
	 * Set to true only when the relevant left-time value equals "0" (in setViewData with type "0",
	 * or after a join response); when true, button1 opens CourseMainActivity instead of the join
	 * flow.
	 */
	public boolean selectCourse =false;
	public String videoUrl;

	/**
	 * Intent extra "type"; "0" makes setViewData drive the button from leftTime, and any other
	 * value makes it use signupleftTime.
	 */
	public String type="";
	/**
	 * initData runs before initView, but views are only touched from setViewData, which runs from
	 * the request callback and needs the fields initView assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courseinfo);
		flater = LayoutInflater.from(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		initData();
		initView();

		app.addActivity(this);
	}

	/**
	 * Reads the launch extras; a missing extra leaves its field null. Without network only a toast
	 * is shown, so the bottom bar stays hidden and the header stays empty.
	 */
	private void initData() {
		app = (ZhituApplication) getApplication();
		courseId = getIntent().getStringExtra("courseId");
		sessionId = getIntent().getStringExtra("sessionId");
		name = getIntent().getStringExtra("courseName");

		coverUrl = getIntent().getStringExtra("coverUrl");
		 videoUrl = getIntent().getStringExtra("videoUrl");
		type = getIntent().getStringExtra("type");

		// Intent values are a fallback: flushInfoData replaces name, session, cover and video only
		// when the response parses far enough.
		courseInfo = new CourseInfo(courseId, name,sessionId, coverUrl, videoUrl);






		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			doCourseInfo(courseId);
		} else {
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the detail POST: body fields cmd, client, course and session, plus a sign. The sign
	 * is SecurityUtils.setHashMD5List over the same values in the same order, followed by a fixed
	 * final element, then lowercased.
	 */
	private void doCourseInfo(String courseId) {
		RequestParams params = new RequestParams();
		// Sends the stored cookie; onSuccess saves the response cookie back through
		// CookUtil.setCook, so the session carries across requests.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.detail");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("course", courseId);
		params.addBodyParameter("session", sessionId);

		String sign = "";
		List<String> list = new ArrayList<String>();
		list.add("course.detail");
		list.add("cnmooc");
		list.add(courseId);
		list.add(sessionId);
		list.add("SIGN_SALT_PLACEHOLDER");
		try {
			// If hashing throws, the exception is swallowed, sign stays "" and the request still
			// goes out with an empty sign.
			sign = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		// The command is selected by the "cmd" body field; the URL is always
		// Constants.Http_ZhiTu_Prefix.
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// The progress dialog opened here is closed either at the end of
						// courseInfoAction or in onFailure.
						app.showProgressDialog(CourseInfoActivity.this);
						LogUtil.i(TAG, "已选课程课程详情  请求  url: "
								+ Constants.Http_ZhiTu_Prefix
								+ "pad.selectedCourseDetail.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "已选课程课程详情   返回： " + responseInfo.result);
						// The cookie is stored before parsing, so it is kept even when the body is
						// an error response.
						CookUtil.setCook(responseInfo, app);
						courseInfoAction(responseInfo.result);

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(CourseInfoActivity.this,
								R.string.on_failure_warn, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Decides by the response "code". Unparsable JSON leaves root null and code "", so the default
	 * message is shown as a toast. "000000" fills the model and views, "000003" broadcasts the
	 * session-timeout action with no toast, and any other code toasts the server message. Example:
	 * {"code":"000003"} only broadcasts. The dialog is dismissed on every path.
	 */
	public void courseInfoAction(String result) {

		JSONObject root = null;
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			// The fallback keeps the default text when "message" is absent.
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("000000".equals(returnCode)) {
			flushInfoData(root);
			setViewData();
		} else if ("000003".equals(returnCode)) {
			// 会话超时，发送广播
			Intent intent = new Intent(
					"com.rentalor.zhitu.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(CourseInfoActivity.this, returnMsg,
					Toast.LENGTH_SHORT).show();
		}
		app.dismissProgressDialog();
	}

	/**
	 * Reads result.course. If either object is missing, optJSONObject returns null, the next call
	 * throws, and the outer catch swallows it, so courseInfo keeps the intent values. Fields are
	 * assigned in order, so a later failure, such as a missing "attributes" or "teachers" array
	 * under getJSONArray, leaves earlier fields updated but those lists not set from this
	 * response.
	 */
	private void flushInfoData(JSONObject root) {
		if (root != null) {
			try {
				JSONObject data = root.optJSONObject("result")
						.optJSONObject("course");
				courseInfo.courseName = data.optString("courseName");
				courseInfo.sessionId = data.optString("sessionId");
				courseInfo.sessionName = data.optString("sessionName");
				try {
					// Only the first cover entry is used. An absent or empty array keeps the
					// intent's cover URL, while a read error sets it to "".
					JSONArray cover = data.optJSONArray("coverUrl");
					if (cover == null || cover.length() == 0) {

					} else {
						for (int i = 0; i < cover.length(); i++) {
							courseInfo.courseCoverUrl = cover.getString(0);
						}
					}
				} catch (Exception e) {
					courseInfo.courseCoverUrl = "";

				}

				try {
					// Same rule as the cover: first entry wins, absent or empty keeps the intent
					// value, and an error sets "".
					JSONArray video = data.optJSONArray("videoUrl");
					if (video == null || video.length() == 0) {

					} else {
						for (int i = 0; i < video.length(); i++) {
							courseInfo.courseVideoUrl = video.getString(0);
						}
					}
				} catch (Exception e) {
					courseInfo.courseVideoUrl = "";

				}

				// optInt yields 0 when "status" is absent or not numeric.
				courseInfo.status = data.optInt("status");

				courseInfo.startDate = data.optString("startDate");

				courseInfo.endDate = data.optString("endDate");
				// These two strings drive the button in setViewData. optString gives "" for a
				// missing key and "null" for a JSON null, which is why both values are checked
				// there.
				courseInfo.signupleftTime =data.optString("signupLeftTime");
				courseInfo.leftTime=data.optString("leftTime");

				courseInfo.start = data.optString("signupStartDate");
				courseInfo.end = data.optString("signupEndDate");
				courseInfo.elapsedWeek = data.optString("elapsedWeek");
				courseInfo.totalWeek = data.optString("totalWeek");
				courseInfo.hourPerWeek = data.optString("hourPerWeek");
				courseInfo.courseLanguage = data.optString("courseLanguage");
				courseInfo.captionLanguage = data.optString("captionLanguage");

				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				// Each attribute becomes a map with "key" and "value"; InfoAdapter turns the key
				// into a section title and icon.
				JSONArray attributes = data.getJSONArray("attributes");

				for (int i = 0; i < attributes.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("key", attributes.getJSONObject(i).optString("key"));
					map.put("value", attributes.getJSONObject(i).optString(
							"value"));
					list.add(map);

				}
				courseInfo.attributes = list;

				// Missing teacher fields become "" through optString, so TeacherAdapter never sees
				// a null avatar URL from this parse.
				JSONArray teachers = data.getJSONArray("teachers");
				List<Teacher> teachersList = new ArrayList<Teacher>();
				for (int i = 0; i < teachers.length(); i++) {
					Teacher teacher = new Teacher();
					teacher.teacherName = teachers.getJSONObject(i).optString(
							"name");
					teacher.teacherHeadUrl = teachers.getJSONObject(i)
							.optString("avatarUrl");
					teacher.teacherSchool = teachers.getJSONObject(i)
							.optString("schoolName");
					teachersList.add(teacher);
				}
				courseInfo.teachers = teachersList;

			} catch (Exception e) {

			}

		}
	}

	/**
	 * Loads the slide animations, binds views, and builds the list header (course summary) and
	 * footer (teacher list) around the attribute ListView.
	 */
	private void initView() {
		upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
		downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
		// A view animation does not change visibility, so the cover is hidden when the up
		// animation ends; otherwise it would reappear after sliding away.
		upanimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				coverLayout.setVisibility(View.GONE);
			}
		});

		coverLayout = (RelativeLayout) findViewById(R.id.inoutlayout);
		sourceLayout = (LinearLayout) findViewById(R.id.courseinfo_layout);
		image = (ImageView) findViewById(R.id.courseinfo_coverimg);
		btn = (Button) findViewById(R.id.video_pause_btn);
		btn.setOnClickListener(this);
		// Stays unclickable until setViewData finds a non-empty video URL.
		btn.setClickable(false);
		listView = (ListView) findViewById(R.id.listView1);
		headlayout = (LinearLayout) flater
				.inflate(R.layout.courseinfo_head, null);
		courseName = (TextView) headlayout.findViewById(R.id.textView1);
		courseHs = (TextView) headlayout.findViewById(R.id.textView2);
		courseKktime = (TextView) headlayout.findViewById(R.id.textView3);
		courselanage = (TextView) headlayout.findViewById(R.id.textView4);
		courseVideoLanage = (TextView) headlayout.findViewById(R.id.textView5);

		footlayout = (LinearLayout) flater.inflate(
				R.layout.courseinfolist_image, null);
		teacherlistView = (ListView) footlayout.findViewById(R.id.listteacher);
		buttomlayout = (RelativeLayout) findViewById(R.id.buttomlayout);
		buttomlayout.setVisibility(View.GONE);
		submit = (Button) findViewById(R.id.button1);
		submit.setOnClickListener(this);
		// Header and footer are added here, before setViewData calls setAdapter; older ListView
		// versions reject addHeaderView after an adapter is set.
		listView.addHeaderView(headlayout);
		listView.addFooterView(footlayout);
		listView.setOnScrollListener(new ContentOnScrollListener());
	}

	/**
	 * Renders courseInfo after a successful detail response. The cover is loaded with course_suf
	 * as the placeholder for loading, an empty URI and failure, and is cached in memory and on
	 * disc.
	 */
	private void setViewData() {

		DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		if (courseInfo.courseCoverUrl != null) {
			// A URL containing "http" is used as is; otherwise it is treated as relative. Example:
			// "/img/a.jpg" becomes Constants.Http_RentaLor + "/img/a.jpg".
			if (courseInfo.courseCoverUrl.contains("http")) {
				ImageLoader.getInstance().displayImage(
						courseInfo.courseCoverUrl, image, coverOptions);
			} else {
				ImageLoader.getInstance().displayImage(
						Constants.Http_RentaLor + courseInfo.courseCoverUrl,
						image, coverOptions);
			}
		}

		courseName.setText(courseInfo.sessionName);
		// Example: hourPerWeek "3" and totalWeek "12" give "3小时/周 (12周)".
		courseHs.setText(courseInfo.hourPerWeek + "小时/周 " + "("
				+ courseInfo.totalWeek + "周)");
		courseKktime.setText(app.getStrTime(courseInfo.startDate) + "~"
				+ app.getStrTime(courseInfo.endDate));
		courselanage.setText(courseInfo.courseLanguage);
		courseVideoLanage.setText(courseInfo.captionLanguage);

		infoAdapter = new InfoAdapter(courseInfo.attributes, this);
		teacherAdapter = new TeacherAdapter(courseInfo.teachers, this);
		listView.setAdapter(infoAdapter);
		teacherlistView.setAdapter(teacherAdapter);
		// Called after setAdapter so the teacher rows exist when the nested list is measured.
		ZhituApplication.setListViewHeight(teacherlistView);
		buttomlayout.setVisibility(View.VISIBLE);


		/**
		 * 判断按钮显示
		 *
		 */
		if(type.equals("0")){
			if(!courseInfo.leftTime.equals("")&&!courseInfo.leftTime.equals("null")){
				if(courseInfo.leftTime.contains("-")){
					submit.setClickable(false);
					submit.setText("报名已结束");
				}else if(courseInfo.leftTime.equals("0")){
					// With type "0" and leftTime "0", the button switches to entering the course
					// rather than joining.
					selectCourse =true;
					submit.setText("进入学习");
				}else{
					submit.setText("距离报名时间还有:" + app.getTime(courseInfo.leftTime));
					submit.setClickable(false);
				}
			}else{
				submit.setClickable(false);
				submit.setText("敬请期待");
			}
		}else{

			if(!courseInfo.signupleftTime.equals("")&&!courseInfo.signupleftTime.equals("null")){

				if(courseInfo.signupleftTime.contains("-")){
					submit.setClickable(false);
					submit.setText("报名已结束");
				}else if(courseInfo.signupleftTime.equals("0")){
					// selectCourse stays false here, so a tap opens the login or join dialog.
					submit.setText("加入课程");
				}else{
					submit.setText("距离报名时间还有:" + app.getTime(courseInfo.signupleftTime));
					submit.setClickable(false);
				}
			}else{
				submit.setClickable(false);
				submit.setText("敬请期待");
			}
		}

		// The preview button is hidden when there is no video URL; otherwise it becomes clickable,
		// having started unclickable.
		if("".equals(courseInfo.courseVideoUrl)||courseInfo.courseVideoUrl==null){
			btn.setVisibility(View.GONE);


		}else{
			btn.setClickable(true);


		}
	}

	/**
	 * Lists the course attribute maps, one row each, and is used as the main list's adapter
	 * between the header and footer.
	 */
	class InfoAdapter extends BaseAdapter {
		public List<Map<String, String>> list;
		public LayoutInflater infoFlater;

		public InfoAdapter(List<Map<String, String>> infolist, Context context) {
			list = infolist;
			infoFlater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Both branches return list.size(), so an empty list gives 0 rows and only the header
			// and footer remain.
			return list.size() != 0 ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the holder stored in the view tag and inflates only when
		 * convertView is null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoHolder holder;
			if (convertView == null) {
				holder = new InfoHolder();
				convertView = infoFlater.inflate(
						R.layout.courseinfolist_item, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.textType = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.text = (TextView) convertView
						.findViewById(R.id.textView2);

				convertView.setTag(holder);
			} else {
				holder = (InfoHolder) convertView.getTag();
			}

			holder.text.setText(list.get(position).get("value"));

			// Keys come from optString, so they are never null. "01" to "05" have fixed titles and
			// icons, and every other key, including "", falls to the last branch, 教材教参.
			if (list.get(position).get("key").equals("01")) {
				holder.textType.setText("课程介绍");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.js));

			} else if (list.get(position).get("key").equals("02")) {
				holder.textType.setText("课程大纲");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.dg));

			} else if (list.get(position).get("key").equals("03")) {
				holder.textType.setText("考核标准");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.mb));

			} else if (list.get(position).get("key").equals("04")) {
				holder.textType.setText("学习目标");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.xx));

			} else if (list.get(position).get("key").equals("05")) {
				holder.textType.setText("学习要求");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.kh));
			} else {
				holder.textType.setText("教材教参");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.cj));
			}
			return convertView;
		}

		class InfoHolder {
			ImageView image;
			TextView textType;
			TextView text;
		}
	}

	/**
	 * Lists the teachers inside the footer's nested ListView, using the same holder-based
	 * recycling as InfoAdapter.
	 */
	class TeacherAdapter extends BaseAdapter {
		public List<Teacher> list;
		public LayoutInflater infoFlater;

		public TeacherAdapter(List<Teacher> infolist, Context context) {
			list = infolist;
			infoFlater = LayoutInflater.from(context);
		}

		private ImageLoader imageloader = ImageLoader.getInstance();
		private DisplayImageOptions coverOptions;
		{
			coverOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.avatar)
					.showImageForEmptyUri(R.drawable.avatar)
					.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
					.cacheOnDisc(true).considerExifParams(true)
					.displayer(new SimpleBitmapDisplayer()).build();
		}

		@Override
		public int getCount() {
			return list.size() != 0 ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoHolder holder;
			if (convertView == null) {
				holder = new InfoHolder();
				convertView = infoFlater.inflate(
						R.layout.courseinfolist_imageitem, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.menu_head_img);
				holder.name = (TextView) convertView
						.findViewById(R.id.textView2);
				holder.school = (TextView) convertView
						.findViewById(R.id.textView3);

				convertView.setTag(holder);
			} else {
				holder = (InfoHolder) convertView.getTag();
			}

			holder.name.setText(list.get(position).teacherName);
			holder.school.setText(list.get(position).teacherSchool);
			// Same absolute-or-relative rule as the cover image: a URL containing "http" is used
			// directly, otherwise it is prefixed with Constants.Http_RentaLor.
			if (list.get(position).teacherHeadUrl.contains("http")) {
				imageloader.displayImage(list.get(position).teacherHeadUrl,
						holder.image, coverOptions);
			} else {
				imageloader.displayImage(Constants.Http_RentaLor
						+ list.get(position).teacherHeadUrl, holder.image,
						coverOptions);
			}

			return convertView;
		}

		class InfoHolder {
			ImageView image;
			TextView name;
			TextView school;
		}
	}



	/**
	 * Handles the preview button and the submit button; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_pause_btn:
			if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
				// When app.settingwifi is true, the video opens on any network. Otherwise it opens
				// directly only on WiFi, and on other networks a dialog asks first. Every path
				// toasts instead when the video URL is empty, and passes the URL to
				// VideoPlayActivity as the "uid" extra.
				if (app.settingwifi) {
					if (StringUtil.isEmpty(courseInfo.courseVideoUrl)) {
						Toast.makeText(this, "片花无法播放，请联系管理员~",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent ins = new Intent(this, VideoPlayActivity.class);
						ins.putExtra("uid", courseInfo.courseVideoUrl);
						startActivity(ins);
					}
				} else {
					if (app.isWiFiActive(this)) {
						if (StringUtil.isEmpty(courseInfo.courseVideoUrl)) {
							Toast.makeText(this, "片花无法播放，请联系管理员~",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent ins = new Intent(this, VideoPlayActivity.class);
							ins.putExtra("uid", courseInfo.courseVideoUrl);
							startActivity(ins);
						}
					} else {
						// 非WiFi且未开启移动网络播放时，先询问用户
						CustomDialog.Builder builder = new CustomDialog.Builder(this,app);
						builder.setMessage("当前不是WiFi网络，如需移动播放请到设置界面打开开关");
						builder.setTitle("提示");
						// "继续" still plays the video on the current network; "取消" only closes the
						// dialog.
						builder.setPositiveButton("继续",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										if (StringUtil
												.isEmpty(courseInfo.courseVideoUrl)) {
											Toast.makeText(
													CourseInfoActivity.this,
													"片花无法播放，请联系管理员~",
													Toast.LENGTH_SHORT).show();
										} else {
											Intent ins = new Intent(
													CourseInfoActivity.this,
													VideoPlayActivity.class);
											ins.putExtra("uid",
													courseInfo.courseVideoUrl);
											startActivity(ins);
										}

									}
								});

						builder.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();

									}
								});
						builder.create().show();
					}
				}
			} else {
				Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button1:
		// Before selectCourse is set, the button joins the session; after it is set, the button
		// opens the course.
		if(!selectCourse){
			// A login flag of "-1" means not logged in, so the user is sent to LaucherActivity
			// with extra "coursedetails" = "1" and request code 27.
			if (MyPreference.getLoginGoon(prefs).equals("-1")) {
				CustomDialog.Builder builder = new CustomDialog.Builder(this,app);
				builder.setMessage("您还未登录，请到登录界面登录");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Intent intent = new Intent(
										CourseInfoActivity.this,
										LaucherActivity.class);
								intent.putExtra("coursedetails", "1");
								startActivityForResult(intent, 27);
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						});
				builder.create().show();

			} else {
				CustomDialog.Builder builder = new CustomDialog.Builder(this,app);
				builder.setMessage("请告诉我们您选课的目的");
				builder.setTitle("提示");
				builder.setType("啦啦啦");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Joins with the session id from the parsed response and whatever
								// app.backType holds when the dialog is confirmed.
								doSelectCourse(courseInfo.sessionId, app.backType);


							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						});
				builder.create().show();
			}
		}else{
			// Passes the course to CourseMainActivity with the same extra keys this activity
			// reads, then applies a custom transition.
			Intent intent=new Intent(this,CourseMainActivity.class);
			intent.putExtra("courseName",courseInfo.courseName);
			intent.putExtra("courseId",courseInfo.id);
			intent.putExtra("coverUrl",courseInfo.courseCoverUrl);
			intent.putExtra("sessionId",courseInfo.sessionId);
			intent.putExtra("videoUrl",courseInfo.courseVideoUrl);
			startActivity(intent);
			this.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);

		}
			break;
		default:
			break;
		}

	}

	/**
	 * 加入课程
	 */
	private void doSelectCourse(String sessionId, String type) {
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.join");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("session", sessionId);
		params.addBodyParameter("type", type);

		String sign = "";
		List<String> list = new ArrayList<String>();
		list.add("course.join");
		list.add("cnmooc");
		list.add(sessionId);
		list.add(type);
		list.add("SIGN_SALT_PLACEHOLDER");
		try {
			sign = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// The dialog is closed in onFailure, in the JSON error catch, or after the
						// code branches.
						app.showProgressDialog(CourseInfoActivity.this, "正在登录...");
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
							if ("000000".equals(returnCode)) {
								Toast.makeText(CourseInfoActivity.this, "选课成功,可以进入学习",
										Toast.LENGTH_SHORT).show();
								if(!courseInfo.leftTime.equals("")&&!courseInfo.leftTime.equals("null")){
									if(courseInfo.leftTime.contains("-")){
										CourseInfoActivity.this.submit.setClickable(false);
										CourseInfoActivity.this.submit.setText("报名已结束");
									}else if(courseInfo.leftTime.equals("0")){
										selectCourse =true;
										CourseInfoActivity.this.submit.setText("进入学习");
									}else{
										CourseInfoActivity.this.submit.setText("距离报名时间还有:" + app.getTime(courseInfo.leftTime));
										CourseInfoActivity.this.submit.setClickable(false);
									}
								}else{
									CourseInfoActivity.this.submit.setClickable(false);
									CourseInfoActivity.this.submit.setText("敬请期待");
								}

							} else if ("000003".equals(returnCode)) {
								// 会话超时，发送广播
								Intent intent = new Intent(
										"com.rentalor.zhitu.phone.Session_Time_Out_Action");
								sendBroadcast(intent);
							}else if("620006".equals(returnCode)){

								// "620006" shows the server message, then updates the button
								// exactly like a success.
								Toast.makeText(CourseInfoActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
								if(!courseInfo.leftTime.equals("")&&!courseInfo.leftTime.equals("null")){

									if(courseInfo.leftTime.contains("-")){
										CourseInfoActivity.this.submit.setClickable(false);
										CourseInfoActivity.this.submit.setText("报名已结束");
									}else if(courseInfo.leftTime.equals("0")){
										selectCourse =true;
										CourseInfoActivity.this.submit.setText("进入学习");
									}else{
										CourseInfoActivity.this.submit.setText("距离报名时间还有:" + app.getTime(courseInfo.leftTime));
										CourseInfoActivity.this.submit.setClickable(false);
									}
								}else{
									CourseInfoActivity.this.submit.setClickable(false);
									CourseInfoActivity.this.submit.setText("敬请期待");
								}
							}else {
								Toast.makeText(CourseInfoActivity.this, returnMsg,
										Toast.LENGTH_SHORT).show();
							}
							// Reached after each code branch; a parse error skips it and the catch
							// below dismisses instead.
							app.dismissProgressDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							app.dismissProgressDialog();
							Toast.makeText(CourseInfoActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(CourseInfoActivity.this,
								R.string.on_failure_warn, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Only forwards to the superclass; nothing here is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Toggles the cover panel once the list stops scrolling, based on whether row 0, the header,
	 * is the first visible item.
	 */
	class ContentOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibalePosition = listView.getFirstVisiblePosition();
			// 0 is the idle scroll state, so the panel moves only after scrolling stops, not on
			// each frame.
			if (scrollState == 0) {
				// Scrolled away with the cover shown: the up animation plays on both views, and
				// its end listener hides the cover.
				if ((firstVisibalePosition != 0)
						&& (coverLayout.getVisibility() == View.VISIBLE)) {
					coverLayout.startAnimation(upanimation);
					sourceLayout.startAnimation(upanimation);
				} else if ((firstVisibalePosition == 0)
						&& (coverLayout.getVisibility() == View.GONE)) {
					// Back at the top with the cover hidden: it is made visible right after the
					// down animation starts so that it is drawn while sliding in.
					coverLayout.startAnimation(downanimation);
					coverLayout.setVisibility(View.VISIBLE);
					sourceLayout.startAnimation(downanimation);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * Paired with StatService.onPause in onPause so resume and pause are reported together.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}



	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
