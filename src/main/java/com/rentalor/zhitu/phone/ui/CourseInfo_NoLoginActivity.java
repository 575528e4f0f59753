/*
 * Shows a course's detail page to a user who is not logged in. The course and session ids come
 * from the launching Intent. initData posts a signed "course.detail" request, and a successful
 * reply goes through courseInfoAction into the shared CourseInfo via flushInfoData. setViewData
 * then fills the header texts, the cover image, the attribute list and the teacher list held in
 * that list's footer. The parsed signup time sets up the join button, which only leads to
 * LaucherActivity, and the parsed video address feeds the trailer button, which opens
 * VideoPlayActivity; a scroll listener slides the cover area away once the list leaves its top and
 * back when it returns.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Teacher;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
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

public class CourseInfo_NoLoginActivity extends Activity 
								implements View.OnClickListener {

	/**
	 * Tag for the request log lines written in doCourseInfo.
	 */
	private String 	TAG 	= CourseInfo_NoLoginActivity.class.getSimpleName();
	private String 	requireMsg = "暂无数据，请稍后再试。";

	/**
	 * Created in onCreate before initView, which needs it to inflate the list footer.
	 */
	private LayoutInflater flater;
	private TextView courseName,
							 courseHs,
							 courseKktime,
							 courselanage,
							 courseVideoLanage;
	private ListView listView;
	private LinearLayout footlayout;
	/**
	 * coverLayout is hidden and shown by the scroll animations; buttomlayout holds the join button
	 * and stays gone until course data has been shown.
	 */
	private RelativeLayout coverLayout,buttomlayout;
	private ImageView image;
	private InfoAdapter infoAdapter;
	private TeacherAdapter teacherAdapter;
	private ListView teacherlistView;
	private ScrollView scrollView;
	
	/**
	 * Loaded in initView; upanimation hides coverLayout when it ends, and downanimation plays
	 * while coverLayout is made visible again.
	 */
	private Animation upanimation,downanimation;
	private ZhituApplication app;
	private String courseId;				//课程id
	private String sessionId;				//场次id
	public  String name;						//课程名字
	public  String videoUrl;//视频地址
	
	private Button  btn,submit;
	/**
	 * Built in initData from the Intent extras, then overwritten field by field in flushInfoData;
	 * setViewData and onClick read it.
	 */
	private CourseInfo courseInfo;
	private LinearLayout sourceLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.courseinfo);
		flater = LayoutInflater.from(this);
		// initData has to come first because it assigns app, which addActivity below uses; its
		// request is answered in callbacks that rely on the views bound in initView.
		initData();		
		initView();
		app.addActivity(this);
	}

	/**
	 * Without a network only a toast is shown, so the bottom bar stays hidden and the trailer
	 * button stays unclickable.
	 */
	private void initData() {
		app = (ZhituApplication) getApplication();
		courseId = getIntent().getStringExtra("courseId");
		sessionId = getIntent().getStringExtra("sessionId");
		name = getIntent().getStringExtra("courseName");
		coverUrl = getIntent().getStringExtra("coverUrl");
		videoUrl = getIntent().getStringExtra("videoUrl");
		
		courseInfo = new CourseInfo(courseId,name,sessionId,coverUrl,videoUrl);
		if(CommonUtil.isNetworkAvilable(getApplicationContext())){
			doCourseInfo(courseId);
		}else{
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 *  课程详情
	 * @param courseId 
	 */
	private void doCourseInfo(String courseId) {
		
		// Sends the stored cookie and, in onSuccess, hands the response to CookUtil.setCook before
		// parsing, so CookUtil can keep whatever cookie came back.
		RequestParams params = new RequestParams();
		params.setHeader("Cookie",CookUtil.getCook(app));
		
		params.addBodyParameter("cmd", "course.detail");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("course", courseId);
		params.addBodyParameter("session", sessionId);
		// The sign input is the four posted values in the order they are posted, followed by a
		// fixed trailing value; any change to the body parameters has to be mirrored here in the
		// same order.
		List<String> list = new ArrayList<String>();
		list.add("course.detail");
		list.add("cnmooc");
		list.add(courseId);
		list.add(sessionId);
		list.add("sign-salt@mail.example");
		// If the hashing call throws, ss stays empty and an empty sign is posted.
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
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
						// The dialog opened here is closed either at the end of courseInfoAction
						// or in onFailure.
						app.showProgressDialog(CourseInfo_NoLoginActivity.this);
						LogUtil.i(TAG, "已选课程课程详情 "+ " 请求  url: " + Constants.Http_ZhiTu_Prefix+"pad.selectedCourseDetail.do");
					}
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "已选课程课程详情  " + " 返回： " + responseInfo.result);
						CookUtil.setCook(responseInfo,app);
						courseInfoAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(CourseInfo_NoLoginActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 课程详情返回数据
	 * @param result
	 */
	public void courseInfoAction(String result) {
		// If the body is not valid JSON, returnCode stays empty and root null, so the last branch
		// shows the default message. "000000" parses and shows the data, and "000003" broadcasts
		// the session-timeout action. Any other code shows the server's "message", or the default
		// when that key is absent. The dialog is dismissed after every branch.
		String returnCode = "";//返回码
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message",returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("000000".equals(returnCode)){
			flushInfoData(root);
			setViewData();
		}else if("000003".equals(returnCode)){
			Intent intent = new Intent();
			intent.setAction("com.rentalor.zhitu.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		}else{
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		app.dismissProgressDialog();
	}
	
	/**
	 * A missing "result" or "course" object throws inside the try and the outer catch swallows it.
	 * Fields assigned before such a failure keep their new values and the rest keep what they
	 * held.
	 */
	private void flushInfoData(JSONObject root) {
		if(root != null){
			JSONObject resultObj,courseObj;
			try{
				resultObj = root.optJSONObject("result");
				courseObj = resultObj.optJSONObject("course");
				
				courseInfo.courseName = courseObj.optString("courseName");
				courseInfo.sessionId = courseObj.optString("sessionId");
				courseInfo.sessionName = courseObj.optString("sessionName");
				try{
					// Only a non-empty array replaces the cover address, and the element stored is
					// the one at index 0, e.g. ["a.jpg","b.jpg"] gives "a.jpg". A missing or empty
					// array keeps the previous value, and a read error sets it to "".
					JSONArray cuur = courseObj.optJSONArray("coverUrl");
					if(cuur == null || cuur.length() == 0){
					}else{
						for(int k=0;k<cuur.length();k++){
							courseInfo.courseCoverUrl = cuur.getString(0);
						}
					}
				}catch(Exception e){
					courseInfo.courseCoverUrl = "";
				}
				
				try{
					// Same rule for the trailer address, which onClick later tests for emptiness
					// before playing.
					JSONArray cu = courseObj.optJSONArray("videoUrl");
					if(cu == null || cu.length() == 0){
					}else{
							for(int k=0;k<cu.length();k++){
								courseInfo.courseVideoUrl = cu.getString(0);
							}
					}
				}catch(Exception e){
					courseInfo.courseVideoUrl = "";
				}
				
				courseInfo.status = courseObj.optInt("status");
				courseInfo.startDate = courseObj.optString("signupStartDate");
				courseInfo.endDate = courseObj.optString("signupEndDate");
				// Kept as text because setViewData chooses the button state by the string's
				// content.
				courseInfo.signupleftTime = courseObj.optString("signupLeftTime");
				courseInfo.elapsedWeek = courseObj.optString("elapsedWeek");
				courseInfo.totalWeek = courseObj.optString("totalWeek");
				courseInfo.hourPerWeek = courseObj.optString("hourPerWeek");
				courseInfo.courseLanguage = courseObj.optString("courseLanguage");
				courseInfo.captionLanguage = courseObj.optString("captionLanguage");
				
				List<Map<String, String>> list;
				Map<String, String> map;
				list = new ArrayList<Map<String, String>>();
				// getJSONArray, unlike optJSONArray, throws when "attributes" is absent, and the
				// outer catch then skips the teacher parsing as well. Each entry becomes a map
				// with "key" and "value", the two names InfoAdapter reads.
				JSONArray attributes = courseObj.getJSONArray("attributes");
				for(int i=0;i<attributes.length();i++){
					map = new HashMap<String, String>();
					map.put("key", attributes.getJSONObject(i).optString("key"));
					map.put("value", attributes.getJSONObject(i).optString("value"));
					list.add(map);
				}
				courseInfo.attributes = list;
				
				
				JSONArray teachers = courseObj.getJSONArray("teachers");
				
				List<Teacher> teachersList;
				teachersList = new ArrayList<Teacher>();
				for(int i=0;i<teachers.length();i++){
					Teacher teacher;
					teacher = new Teacher();
					// optString turns a missing field into "", which TeacherAdapter's "http" test
					// then sends through the host prefix.
					teacher.teacherName = teachers.getJSONObject(i).optString("name");
					teacher.teacherHeadUrl = teachers.getJSONObject(i).optString("avatarUrl");
					teacher.teacherSchool = teachers.getJSONObject(i).optString("schoolName");
					teachersList.add(teacher);
				}
				courseInfo.teachers = teachersList;
			}catch(Exception e){}
		}
	}
	
	/**
	 * Binds the views and prepares the list; the trailer button is unclickable and the bottom bar
	 * hidden until setViewData has shown data.
	 */
	private void initView(){
		upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
		downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
		upanimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding only at the end lets the slide-up finish before the list takes the freed
				// space.
				coverLayout.setVisibility(View.GONE);
			}
		});
		coverLayout = (RelativeLayout) findViewById(R.id.inoutlayout);
		sourceLayout = (LinearLayout) findViewById(R.id.courseinfo_layout);
		image = (ImageView) findViewById(R.id.courseinfo_coverimg);
		btn = (Button) findViewById(R.id.video_pause_btn);
		btn.setOnClickListener(this);
		btn.setClickable(false);
		courseName = (TextView) findViewById(R.id.textView1);
		courseHs = (TextView) findViewById(R.id.textView2);
		courseKktime = (TextView) findViewById(R.id.textView3);
		courselanage = (TextView) findViewById(R.id.textView4);
		courseVideoLanage = (TextView) findViewById(R.id.textView5);

		listView = (ListView) findViewById(R.id.listView1);

		// Inflated without a parent and added as the outer list's footer, so the teachers scroll
		// beneath the attribute rows.
		footlayout = (LinearLayout) flater.inflate(R.layout.courseinfolist_image, null);
		teacherlistView = (ListView) footlayout.findViewById(R.id.listteacher);
		buttomlayout = (RelativeLayout) findViewById(R.id.buttomlayout);
		buttomlayout.setVisibility(View.GONE);
		
		
		submit = (Button)findViewById(R.id.button1);
		submit.setOnClickListener(this);
		
		
		// Added here, before setViewData sets the adapter, which older Android versions require
		// for footer views.
		listView.addFooterView(footlayout);
		listView.setOnScrollListener(new ContentOnScrollListener());
		
	}
	
	/**
	 * Reacts only when scrolling stops. After a fling leaves row 3 first visible with the cover
	 * shown, the up animation plays on both layouts and its end listener hides the cover.
	 * Returning so that row 0 is first visible while the cover is gone plays the down animation
	 * and shows the cover at once. The visibility checks keep an idle event from replaying the
	 * same animation.
	 */
	class ContentOnScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibalePosition = listView.getFirstVisiblePosition();
			if(scrollState == SCROLL_STATE_IDLE){
				if(firstVisibalePosition != 0 && 
						coverLayout.getVisibility() == View.VISIBLE){
					coverLayout.startAnimation(upanimation);
					sourceLayout.startAnimation(upanimation);
				}else if(firstVisibalePosition == 0 && 
						coverLayout.getVisibility() == View.GONE){
					coverLayout.startAnimation(downanimation);
					coverLayout.setVisibility(View.VISIBLE);
					sourceLayout.startAnimation(downanimation);
				}
			}
		}
	}
	
	/**
	 * Read from the Intent only to seed courseInfo.
	 */
	private String coverUrl;
	
	/**
	 * Runs only after a "000000" reply, once flushInfoData has filled courseInfo.
	 */
	private void setViewData(){
			DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.course_suf)
			.showImageForEmptyUri(R.drawable.course_suf)
			.showImageOnFail(R.drawable.course_suf)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
		// A relative address is joined to the host, e.g. "/upload/c.jpg" becomes
		// Constants.Http_RentaLor + "/upload/c.jpg". The placeholder drawable shows while loading,
		// for an empty address and on failure.
		if(courseInfo.courseCoverUrl.contains("http")){
			ImageLoader.getInstance().displayImage(courseInfo.courseCoverUrl, image,coverOptions);
		}else{
			ImageLoader.getInstance().displayImage(Constants.Http_RentaLor+courseInfo.courseCoverUrl, image,coverOptions);
		}
			
		courseName.setText(courseInfo.courseName);
		// With hourPerWeek "3" and totalWeek "16" this reads "3小时/周 (16周)".
		courseHs.setText(courseInfo.hourPerWeek+"小时/周 "+"("+courseInfo.totalWeek+"周)");
		// Both signup dates go through app.getStrTime and are joined with "~".
		courseKktime.setText(app.getStrTime(courseInfo.startDate)+"~"+
														 app.getStrTime(courseInfo.endDate));
		courselanage.setText(courseInfo.courseLanguage);
		courseVideoLanage.setText(courseInfo.captionLanguage);
		infoAdapter = new InfoAdapter(courseInfo.attributes, this);
		teacherAdapter = new TeacherAdapter(courseInfo.teachers, this);
		listView.setAdapter(infoAdapter);
		teacherlistView.setAdapter(teacherAdapter);
		// Runs after the adapter is attached, since this ListView sits inside the outer list's
		// footer.
		ZhituApplication.setListViewHeight(teacherlistView);
		// The bar is shown only now, when the signup state below is about to be set.
		buttomlayout.setVisibility(View.VISIBLE);
		// The checks run in order and the first match wins. An empty value means signup has not
		// opened. A "-" means it has ended, and this is tested before "0", so "-30" shows ended.
		// Otherwise "0" allows joining, which goes to the login screen, and anything else shows a
		// countdown with the button disabled.
		if(courseInfo.signupleftTime.equals("")){
			submit.setClickable(false);
			submit.setText("敬请期待");
		}else if(courseInfo.signupleftTime.contains("-")){
			submit.setClickable(false);
			submit.setText("报名已结束");
		}else if(courseInfo.signupleftTime.equals("0")){
			// Clickable is left as it is: setOnClickListener in initView made the button
			// clickable, so this is the only state in which a tap reaches onClick.
			submit.setText("加人课程");
		}else{
			// app.getTime formats the remaining signup time for the countdown text.
			submit.setText("距离报名时间还有:"+app.getTime(courseInfo.signupleftTime));
			submit.setClickable(false);
		}
		// Enabled last, so a tap reaches the video branch of onClick only after the response has
		// been parsed.
		btn.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		// The join button opens LaucherActivity with no extras. The trailer button needs a network
		// and a non-empty video address, or else a toast is shown instead.
		switch (v.getId()) {
		case R.id.button1:
			startActivity(new Intent(this, LaucherActivity.class));
			break;
		case R.id.video_pause_btn:
			if(CommonUtil.isNetworkAvilable(getApplicationContext())){
				if(StringUtil.isEmpty(courseInfo.courseVideoUrl)){
					Toast.makeText(CourseInfo_NoLoginActivity.this, "片花无法播放，请联系管理员~", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent2 = new Intent(this,VideoPlayActivity.class);
				// The address travels under the extra name "uid", so VideoPlayActivity has to read
				// it under that name.
				intent2.putExtra("uid", courseInfo.courseVideoUrl);
				startActivity(intent2);	
			}else{
				Toast.makeText(this, "请检查网络连接!",Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// The statistics calls here and in onPause are paired so the time spent on the page is
		// counted between them.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Shows one row per entry of courseInfo.attributes and recycles row views through the
	 * InfoHolder kept in each view's tag.
	 */
	class InfoAdapter extends BaseAdapter{

		public List<Map<String, String>> list;
		public LayoutInflater infoFlater;
		
		public InfoAdapter(List<Map<String, String>> infolist,Context context) {
				this.list = infolist;
				this.infoFlater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (list.size() != 0 ? list.size() : 0);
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
				convertView = infoFlater.inflate(R.layout.courseinfolist_item,null);
				holder.image = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.textType = (TextView) convertView.findViewById(R.id.textView1);
				holder.text = (TextView) convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (InfoHolder) convertView.getTag();
			}
			holder.text.setText(list.get(position).get("value"));
			// "01" to "05" pick introduction, syllabus, learning goals, learning requirements and
			// assessment, each with its own icon. Any other key, including the "" a missing key
			// gives, shows textbooks and references.
			if(list.get(position).get("key").equals("01")){
				holder.textType.setText("课程介绍");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.js));
			}else if(list.get(position).get("key").equals("02")){
				holder.textType.setText("课程大纲");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.dg));
			}else if(list.get(position).get("key").equals("03")){
				holder.textType.setText("学习目标");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.mb));
			}else if(list.get(position).get("key").equals("04")){
				holder.textType.setText("学习要求");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.xx));
			}else if(list.get(position).get("key").equals("05")){
				holder.textType.setText("考核标准");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.kh));
			}else{
				holder.textType.setText("教材教参");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.cj));
			}
			
			return convertView;
		}

		class InfoHolder {
			ImageView image;
			TextView text;
			TextView textType;
		}	
	}
	
	/**
	 * Shows one row per teacher; the avatar display options are built once per adapter, with the
	 * avatar drawable as placeholder.
	 */
	class TeacherAdapter extends BaseAdapter{

		public List<Teacher> list;
		public LayoutInflater infoFlater;
		private ImageLoader imageloader = ImageLoader.getInstance();
		private DisplayImageOptions coverOptions;
		public Context con;
		public TeacherAdapter(List<Teacher> infolist,Context context) {
				this.list = infolist;
				this.infoFlater = LayoutInflater.from(context);
				this.con = context;
				coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();
		}

		@Override
		public int getCount() {
			return (list.size() != 0 ? list.size() : 0);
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
			// Same holder pattern as InfoAdapter, though this InfoHolder is a separate nested
			// class with name and school fields.
			InfoHolder holder;
			if (convertView == null) {
				holder = new InfoHolder();
				convertView = infoFlater.inflate(R.layout.courseinfolist_imageitem,null);
				holder.image = (ImageView) convertView.findViewById(R.id.menu_head_img);
				holder.name = (TextView) convertView.findViewById(R.id.textView2);
				holder.school = (TextView) convertView.findViewById(R.id.textView3);
				convertView.setTag(holder);
			} else {
				holder = (InfoHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position).teacherName);
			holder.school.setText(list.get(position).teacherSchool);
			// Uses the same rule as the cover: an address without "http" is prefixed with
			// Constants.Http_RentaLor.
			if(list.get(position).teacherHeadUrl.contains("http"))
				imageloader.displayImage(list.get(position).teacherHeadUrl, holder.image,coverOptions);
			else
				imageloader.displayImage(Constants.Http_RentaLor+list.get(position).teacherHeadUrl, holder.image,coverOptions);
			
			
			return convertView;
		}

		class InfoHolder {
			ImageView image;
			TextView name;
			TextView school;
		}	
	}

}
