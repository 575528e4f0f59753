/*
 * Shows recommended courses as a paged list and course categories as a grid under two tabs, and
 * opens course, category or search screens from them. Pages of five are fetched with a signed
 * xUtils POST, and the reply passes through myCourseAction and flushData, which add the parsed
 * courses to courseList, the list the adapter displays. mCurPage moves forward before a footer
 * load and back on each path that yields no new page, and maxCount_more, from the reply's count,
 * decides whether another page is asked for. Setting app to null in onDestroy makes late callbacks
 * return early.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Category;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.adapter.CategoryAdapter;
import com.rentalor.zhitu.phone.ui.adapter.MoreCourseAdapter;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.widget.PullToRefreshView;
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

public class FindCourseActivity extends Activity implements View.OnClickListener {

	private SharedPreferences prefs;
	private MoreCourseAdapter adapter;// 适配器

	private String TAG = "FindCourseActivity";
	public DbManager dbManager;
	/**
	 * Shared with the adapter; new pages are appended in place, so it must not be replaced once
	 * the adapter holds it.
	 */
	public List<Course> courseList;
	private ZhituApplication app;

	private ListView myListView;
	private Button tab_findCourse;
	private Button tab_newCourse;
	private Button tab_recommend;
	private Button searchBtn;

	private Button loginBtn;
	private Button tab_category;
	private GridView pListView;// 父分类列表
	private CategoryAdapter pAdapter;

	private LinearLayout findCourselayout;
	private LinearLayout tab_recommendlayout;
	private LinearLayout newCourselayout;
	private LinearLayout tab_categorylayout;
	private TextView title_find;

	// 分页
	private int maxCount_more;// 课程总数
	public int mCurPage = 1;// 当前页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findcourselayout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		dbManager = new DbManager(getApplicationContext());
		app = (ZhituApplication) getApplication();
		app.addActivity(this);
		initData();

	}

	private void initData() {
		// Without network at creation courseList stays null and no request is made; the footer
		// listener then reports no more courses.
		if (courseList == null) {
			if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
				courseList = new ArrayList<Course>();
				// 获取推荐课程列表
				doMyCourse(mCurPage, 5);
			}
		}
		initView();
	}

	private void initView() {
		title_find = (TextView) findViewById(R.id.title_find);
		// The recommend tab starts selected, matching the first branch of onClick.
		title_find.setText("推荐课程");
		tab_recommend = (Button) findViewById(R.id.courseinfo_recommend_btn);// 推荐课程
		tab_category = (Button) findViewById(R.id.courseinfo_category_btn);// 课程分类
		tab_recommend.setOnClickListener(this);
		tab_category.setOnClickListener(this);
		tab_recommend.setSelected(true);
		tab_recommend.setTextColor(getResources().getColor(R.color.white));
		tab_category.setTextColor(getResources().getColor(R.color.tabcolor));

		tab_recommendlayout = (LinearLayout) findViewById(R.id.tab_recommend);
		tab_categorylayout = (LinearLayout) findViewById(R.id.tab_category);

		pListView = (GridView) findViewById(R.id.parentcotegory);
		newCourselayout = (LinearLayout) findViewById(R.id.newcourse_layout);
		searchBtn = (Button) findViewById(R.id.search);
		searchBtn.setOnClickListener(this);

		loginBtn = (Button) findViewById(R.id.loginid);
		loginBtn.setOnClickListener(this);

		myListView = (ListView) findViewById(R.id.my_course_listview);
		myListView.setFocusable(true);
		myListView.setOnItemClickListener(new MyCourseItemListener());
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);
		pullToRefreshView
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// No request is made here: after 500 ms it only reports no newer courses
						// and ends the header refresh.
						FindCourseActivity.this.pullToRefreshView
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(FindCourseActivity.this,
												"没有最新的课程", Toast.LENGTH_SHORT)
												.show();
										pullToRefreshView
												.onHeaderRefreshComplete();
									}
								}, 500);
					}
				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						FindCourseActivity.this.pullToRefreshView
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The page is advanced before the check and stepped back
										// when nothing is requested. With a count of 12 and 10
										// courses loaded, page 3 is fetched; once 12 are loaded,
										// the next pull makes it 4, finds 12 < 12 false and steps
										// back to 3.
										mCurPage++;
										if (CommonUtil
												.isNetworkAvilable(getApplicationContext())) {
											if (courseList != null
													&& courseList.size() < maxCount_more) {
												doMyCourse(mCurPage, 5);
											} else {
												Toast.makeText(
														FindCourseActivity.this,
														"无更多课程~",
														Toast.LENGTH_SHORT)
														.show();
												mCurPage--;
											}
										} else {
											mCurPage--;
											Toast.makeText(
													FindCourseActivity.this,
													"网络不通!",
													Toast.LENGTH_SHORT).show();
										}

										// Ends the footer animation right away, whether or not a
										// request is still pending.
										pullToRefreshView
												.onFooterRefreshComplete();
									}
								}, 200);
					}
				});
		adapter = new MoreCourseAdapter(getApplicationContext(), courseList,
				app);
		myListView.setAdapter(adapter);

		initCategory();
	}

	private void initCategory() {
		// With no categories loaded, the grid gets no adapter and only a toast is shown.
		if (app.categoryList.size() == 0) {
			Toast.makeText(this, "无更多课程，请等待开课!", Toast.LENGTH_SHORT).show();
		} else {
			pAdapter = new CategoryAdapter(this, app.categoryList);
			pListView.setAdapter(pAdapter);
			pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (CommonUtil
							.isNetworkAvilable(FindCourseActivity.this.getApplicationContext())) {
						// Position indexes app.categoryList directly, the same list given to
						// pAdapter.
						Category category = app.categoryList.get(position);
						Intent intent = new Intent();
						intent.setClass(FindCourseActivity.this,
								CategoryInfoActivity.class);
						intent.putExtra("titlename", category.name);
						intent.putExtra("categoryid", category.id);
						startActivity(intent);
						overridePendingTransition(R.anim.my_course_activity_in,
								R.anim.laucher_activity_left);
					} else {
						Toast.makeText(FindCourseActivity.this, "请检查网络连接!",
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		}
	}

	/**
	 * 点击搜索按钮
	 * 
	 * @param view
	 */
	public void search(View view) {
		Intent intent2 = new Intent(this, SearchStartActivity.class);
		startActivity(intent2);
	}

	private PullToRefreshView pullToRefreshView;

	class MyCourseItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LogUtil.d(TAG, "更多课程点击事件");
			if (CommonUtil
					.isNetworkAvilable(FindCourseActivity.this.getApplicationContext())) {
				Intent intent = new Intent(FindCourseActivity.this,
						CourseInfoActivity.class);
				// Each course's id, session id, name, cover and video URL are passed, with type
				// fixed at "1".
				intent.putExtra("courseId", courseList.get(position).id);
				intent.putExtra("sessionId",
						courseList.get(position).courseSessionId);
				intent.putExtra("courseName", courseList.get(position).courseName);
				intent.putExtra("coverUrl", courseList.get(position).courseCoverUrl);
				intent.putExtra("videoUrl", courseList.get(position).courseVideoUrl);
				intent.putExtra("type", "1");
				startActivity(intent);
				LogUtil.e("dev2", "startActivity");
				overridePendingTransition(R.anim.my_course_activity_in,
						R.anim.laucher_activity_left);
			} else {
				Toast.makeText(FindCourseActivity.this, "请检查网络连接!",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * modifyDownloadNum:(修改数据文件中下载数目字段，)
	 */
	private void modifyDownloadNum(List<Course> result) {
		// Calls dbManager.getAndUpdateCourseDownloadNum for each course in result with the fixed
		// id dbUserId; the list is only iterated here.
		Long dbUserId = 10101010L;
		for (Course mCourse : result) {
			dbManager.getAndUpdateCourseDownloadNum(dbUserId, mCourse);
		}
	}

	/**
	 * 点查看更多所进入的课程
	 * 
	 * @param curPage
	 *            当前显示的页
	 * @param pageCount
	 *            每页显示个数
	 */
	private void doMyCourse(int curPage, int pageCount) {
		RequestParams params = new RequestParams();
		// The Cookie header comes from CookUtil.getCook(app), and each successful reply is passed
		// to CookUtil.setCook in onSuccess.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.recommend");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("index", curPage + "");
		params.addBodyParameter("size", pageCount + "");
		// The sign list holds the command, client, page index, page size and a fixed trailing
		// value, in that order.
		List<String> signList = new ArrayList<String>();
		signList.add("course.recommend");
		signList.add("cnmooc");
		signList.add(curPage + "");
		signList.add(pageCount + "");
		signList.add("signer@mail.example");
		String ss = "";
		try {
			// An exception here is swallowed and ss keeps its initial value.
			ss = SecurityUtils.setHashMD5List(signList);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// app is null once the screen is closed; a reply that comes later is
						// dropped.
						if (app == null) return;
						app.showProgressDialog(FindCourseActivity.this);
						LogUtil.i(TAG, "我的课程 请求  url: "
								+ Constants.Http_ZhiTu_Prefix);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (app == null) return;
						LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);
						myCourseAction(responseInfo.result);
						CookUtil.setCook(responseInfo, app);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (app == null) return;
						// Undoes the advance made by the footer listener; page 1 is never stepped
						// below.
						if (mCurPage > 1) {
							mCurPage--;
						}
						app.dismissProgressDialog();
						Toast.makeText(FindCourseActivity.this,
								R.string.on_failure_warn, Toast.LENGTH_SHORT)
								.show();
					}

				});
	}

	/**
	 * 处理我的课程返回的Json
	 * 
	 * @param result
	 */
	public void myCourseAction(String result) {
		JSONObject root = null;
		String returnCode = "";
		// Used when the body is not valid JSON or has no message field; a parse failure leaves
		// returnCode empty, so the error branch runs.
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only code "000000" counts as success; any other code shows the message and steps the
		// page back.
		if (("000000").equals(returnCode)) {
			flushData(root);
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			if (mCurPage > 1) {
				mCurPage--;
			}
		}
		// Runs on both branches, ending the dialog that onStart showed.
		app.dismissProgressDialog();
	}

	/**
	 * 解析我的课程返回过来的json
	 * 
	 * @param root
	 */
	private void flushData(JSONObject root) {
		if (null != root) {
			JSONArray courses = root.optJSONObject("result").optJSONArray(
					"courses");
			// count is re-read on every reply, so maxCount_more tracks the server's latest total.
			int size = courses.length();
			maxCount_more = root.optJSONObject("result").optInt("count");
			// An empty first page hides the list for the no-course image; an empty later page only
			// shows a toast and steps the page back.
			if (mCurPage == 1 && size == 0) {
				noCourseShow();
			} else if (size > 0) {
				// This local list shadows the field; its parsed courses are appended to the
				// adapter's list.
				List<Course> courseList = new ArrayList<Course>();
				ParseHelper.parseCourses(courses, courseList);
				this.courseList.addAll(courseList);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "无更多课程~", Toast.LENGTH_SHORT).show();
				if (mCurPage > 1) {
					mCurPage--;
				}
			}
		}
	}

	/**
	 * 显示“没有课程”的图片
	 */
	private void noCourseShow() {
		// Looks the view up again when initView has not yet assigned it.
		if (pullToRefreshView == null) {
			pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);
		}
		pullToRefreshView.setVisibility(View.GONE);
		findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != courseList) {
			courseList.clear();
		}
		// Cleared so the request callbacks, which check app, drop replies that arrive after the
		// screen is gone.
		app = null;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.loginid:// 登录或生活按钮
			// A stored login value of "-1" goes to LaucherActivity, any other value to
			// HomeActivity; either way this screen finishes.
			if (MyPreference.getLoginGoon(prefs).equals("-1")) {
				Intent intent1 = new Intent();
				intent1.setClass(this, LaucherActivity.class);
				startActivity(intent1);
				FindCourseActivity.this.finish();
			} else {
				Intent intent1 = new Intent();
				intent1.setClass(this, HomeActivity.class);
				startActivity(intent1);
				FindCourseActivity.this.finish();
			}
			break;
		case R.id.search:// 搜索按钮
			Intent intent2 = new Intent(this, SearchStartActivity.class);
			startActivity(intent2);
			break;

		// The two tab cases mirror each other: they swap selection, text colour, the visible
		// layout and the title.
		case R.id.courseinfo_recommend_btn:// 推荐课程按钮
			tab_recommend.setSelected(true);
			tab_category.setSelected(false);
			tab_recommend.setTextColor(getResources().getColor(R.color.white));
			tab_category
					.setTextColor(getResources().getColor(R.color.tabcolor));
			title_find.setText("推荐课程");
			tab_recommendlayout.setVisibility(View.VISIBLE);
			tab_categorylayout.setVisibility(View.GONE);
			break;
		case R.id.courseinfo_category_btn:// 课程分类按钮
			tab_recommend.setSelected(false);
			tab_category.setSelected(true);
			tab_category.setTextColor(getResources().getColor(R.color.white));
			tab_recommend
					.setTextColor(getResources().getColor(R.color.tabcolor));
			tab_recommendlayout.setVisibility(View.GONE);
			tab_categorylayout.setVisibility(View.VISIBLE);
			title_find.setText("课程分类");
			break;
		}
	}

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key follows the same login-value rule as the login button before calling
			// the default handling.
			if (MyPreference.getLoginGoon(prefs).equals("-1")) {
				Intent intent1 = new Intent();
				intent1.setClass(this, LaucherActivity.class);
				startActivity(intent1);
				FindCourseActivity.this.finish();
			} else {
				Intent intent1 = new Intent();
				intent1.setClass(this, HomeActivity.class);
				startActivity(intent1);
				FindCourseActivity.this.finish();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
