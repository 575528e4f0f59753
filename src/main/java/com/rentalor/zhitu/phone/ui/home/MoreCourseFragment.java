/*
 * Runs a home page with two tabs: a paged list of recommended courses fetched from the server, and
 * a grid of the categories held in the application. When the network is up at start, the first
 * page of five courses is requested; replies pass through myCourseAction and flushData, which
 * append to courseList and refresh the adapter. mCurPage and maxCount_more decide whether pulling
 * the footer asks for another page. Tapping a course or a category opens its detail screen.
 * onDestroyView clears app, and every request callback checks it, so replies that arrive after the
 * view is gone are dropped.
 */
package com.rentalor.zhitu.phone.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Category;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.CategoryInfoActivity;
import com.rentalor.zhitu.phone.ui.CourseInfoActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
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

public class MoreCourseFragment extends Fragment implements View.OnClickListener {

	private Button tab_recommend;
	private Button tab_category;
	private LinearLayout tab_recommendlayout;
	private LinearLayout tab_categorylayout;
	private CategoryAdapter pAdapter;
	private GridView pListView;
	private HomeActivity mActivity;
	private ZhituApplication app;
	public DbManager dbManager;
	private MoreCourseAdapter adapter;
	/**
	 * Total course count reported by the latest reply; footer loading stops once courseList holds
	 * this many.
	 */
	private int maxCount_more;
	private PullToRefreshView pullToRefreshView;
	/**
	 * Stays null if the fragment starts offline; otherwise it grows page by page and is the same
	 * list the adapter shows.
	 */
	public List<Course> courseList;
	private ListView myListView;
	/**
	 * Page index starting at 1. It is raised before a footer request and lowered again when that
	 * page cannot be loaded or comes back empty, so it ends up naming the last page actually
	 * loaded.
	 */
	public int mCurPage = 1;
	private String TAG = "MoreCourseFragment";
	private View myParent;
	/**
	 * Sent with each request and handed to category screens; it stays 0 unless a value is given.
	 */
	private int spoc = 0;

	public MoreCourseFragment() {

	}

	/**
	 * spoc is kept in the arguments too, so a fragment the system re-creates through the no-arg
	 * constructor gets it back.
	 */
	public MoreCourseFragment(int spoc) {
		super();
		this.spoc = spoc;
		Bundle args = new Bundle();
		args.putInt("spoc", spoc);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Runs for both constructors, so a re-created fragment reads back the value the
			// one-argument constructor stored.
			spoc = getArguments().getInt("spoc");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.more_course_fragmentnew, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myParent = this.getView();
		// The host must be a HomeActivity, or this cast throws; sessionTimeOut is later called on
		// it.
		mActivity = (HomeActivity) getActivity();
		app = (ZhituApplication) mActivity.getApplication();
		dbManager = new DbManager(mActivity);

		tab_recommend = (Button) myParent.findViewById(R.id.courseinfo_recommend_btn);
		tab_category = (Button) myParent.findViewById(R.id.courseinfo_category_btn);

		tab_recommend.setOnClickListener(this);
		tab_category.setOnClickListener(this);

		// The recommend tab starts selected with white text, which matches the recommend branch of
		// onClick.
		tab_recommend.setSelected(true);

		tab_recommend.setTextColor(this.getResources().getColor(R.color.white));
		tab_category.setTextColor(this.getResources().getColor(R.color.tabcolor));

		tab_recommendlayout = (LinearLayout) myParent.findViewById(R.id.tab_recommend);
		tab_categorylayout = (LinearLayout) myParent.findViewById(R.id.tab_category);

		// category grid
		pListView = (GridView) myParent.findViewById(R.id.parentcotegory);
		initData();

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("tang", " MoreCoureFragment requestCode: " + requestCode + ", resultCode: " + resultCode);
	}

	private void initData() {
		// The request is only queued here. initView, which runs next, builds the adapter that
		// flushData later notifies.
		if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
			 courseList = new ArrayList<Course>();
			doMyCourse(mCurPage, 5);
		}
		initView();
		// init category list
		if (app.categoryList.size() == 0) {
			Toast.makeText(mActivity, "无更多课程，请等待开课!", Toast.LENGTH_SHORT).show();
		} else {
			pAdapter = new CategoryAdapter(mActivity, app.categoryList);
			pListView.setAdapter(pAdapter);
			pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
						// The position indexes app.categoryList directly, which is the list the
						// grid adapter shows.
						Category category = app.categoryList.get(position);
						Intent intent = new Intent();
						intent.setClass(mActivity, CategoryInfoActivity.class);
						intent.putExtra("titlename", category.name);
						intent.putExtra("categoryid", category.id);
						intent.putExtra("spoc", spoc);
						startActivity(intent);
						mActivity.overridePendingTransition(R.anim.my_course_activity_in,
								R.anim.laucher_activity_left);
					} else {
						Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private void initView() {
		myListView = (ListView) myParent.findViewById(R.id.my_course_listview);
		myListView.setFocusable(true);
		myListView.setOnItemClickListener(new MyCourseItemListener());
		pullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view);

		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				// 底部滑动加载
				pullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The page is raised first, then reverted if no request is made. With a
						// count of 12 and 10 courses loaded after page 2, page 3 is requested;
						// with all 12 loaded, the page drops back to 2 and a toast is shown.
						mCurPage = mCurPage + 1;
						if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
							if (courseList != null && courseList.size() < maxCount_more) {
								doMyCourse(mCurPage, 5);
							} else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								mCurPage = mCurPage - 1;

							}
						} else {
							Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
							mCurPage = mCurPage - 1;
						}

						// Runs right after the request is sent, not when its reply arrives.
						pullToRefreshView.onFooterRefreshComplete();
					}
				}, 200);
			}
		});
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// Pulling the header never reloads; it only shows a toast and closes the header
				// after 500 ms.
				pullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, "没有最新的课程", Toast.LENGTH_SHORT).show();
						pullToRefreshView.onHeaderRefreshComplete();
					}
				}, 500);
			}
		});

		// The adapter holds the same courseList instance, so addAll followed by
		// notifyDataSetChanged in flushData shows the new rows.
		adapter = new MoreCourseAdapter(mActivity.getApplicationContext(), courseList, app);
		myListView.setAdapter(adapter);

	}
	/**
	 * cmd, client, index, size and spoc go in the body, along with a sign that is the lowercase
	 * MD5 of those values and a key, in that order.
	 */
	private void doMyCourse(int curPage, int pageCount) {
		RequestParams params = new RequestParams();
		// The stored session cookie goes out with each request, and onSuccess saves the reply's
		// cookies back through CookUtil.
		params.setHeader("Cookie", CookUtil.getCook(app));
		String apiName = "course.recommend";
		params.addBodyParameter("cmd", apiName);
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("index", curPage + "");
		params.addBodyParameter("size", pageCount + "");
		params.addBodyParameter("spoc", spoc+"");
		List<String> pList = new ArrayList<String>();
		pList.add(apiName);
		pList.add("cnmooc");// client
		pList.add(curPage + "");
		pList.add(pageCount + "");
		pList.add(spoc+"");//spoc
		pList.add("YOUR_SIGN_KEY");
		String signString = "";
		try {
			signString = SecurityUtils.setHashMD5List(pList);
		} catch (Exception e) {
			// pass
		}
		params.addBodyParameter("sign", signString.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// app is null once the view is destroyed; a reply that comes later is dropped.
				if (app == null) return;
				// The dialog shown here is closed in onFailure, or at the end of myCourseAction
				// whatever code the server returns.
				app.showProgressDialog(mActivity);
				LogUtil.i(TAG, "我的课程 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.myCourse.do");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (app == null) return;
				LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);
				CookUtil.setCook(responseInfo, (ZhituApplication) mActivity.getApplication());
				myCourseAction(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (app == null) return;
				// Undoing the page step makes the next footer pull ask for the same page again;
				// page 1 is never lowered.
				if (mCurPage > 1) {
					mCurPage--;
				}
				app.dismissProgressDialog();
				Toast.makeText(mActivity, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * If the body is not JSON, root stays null and the code stays empty, so the default message is
	 * shown. "000000" fills the list, "000003" hands over to the host's sessionTimeOut, and any
	 * other code shows the server's message, or the default one when there is no message.
	 */
	public void myCourseAction(String result) {
		JSONObject root = null;
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("000000".equals(returnCode)) {
			flushData(root);
		} else if ("000003".equals(returnCode)) {
			mActivity.sessionTimeOut();
		} else {
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
		}
		app.dismissProgressDialog();
	}

	private void flushData(JSONObject root) {
		if (root != null) {
			// Expects a result object that holds a courses array and a count; the count is
			// refreshed on every reply.
			JSONArray array = root.optJSONObject("result").optJSONArray("courses");

			int length = array.length();
			maxCount_more = root.optJSONObject("result").optInt("count");
			// An empty first page hides the list and shows the no-course layout. Any courses are
			// parsed and appended. An empty later page shows a toast and moves the page back, so
			// an empty page 3 leaves mCurPage at 2.
			if (mCurPage == 1 && length == 0) {
				noCourseShow();
			} else if (length > 0) {
				List<Course> courses = new ArrayList<Course>();
				ParseHelper.parseCourses(array, courses);
				courseList.addAll(courses);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
				if (mCurPage > 1) {
					mCurPage--;
				}
			}
		}
	}

	private void noCourseShow() {
		if (pullToRefreshView == null) {
			pullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view);
		}
		pullToRefreshView.setVisibility(View.GONE);
		myParent.findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
	}

	class MyCourseItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.d(TAG, "更多课程点击事件");
			if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
				Course course = courseList.get(position);
				Intent intent = new Intent(mActivity, CourseInfoActivity.class);
				intent.putExtra("courseId", course.id);
				intent.putExtra("sessionId", course.courseSessionId);
				intent.putExtra("courseName", course.courseName);
				intent.putExtra("coverUrl", course.courseCoverUrl);
				intent.putExtra("videoUrl", course.courseVideoUrl);
				intent.putExtra("type", "1");
				startActivity(intent);
				LogUtil.e("tang", "startActivityForResult(intent, 321)");
				mActivity.overridePendingTransition(R.anim.my_course_activity_in,
						R.anim.laucher_activity_left);
			} else {
				Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab button selects itself and deselects the other, swaps the white and tabcolor
		// text colours, and shows its own layout while hiding the other one.
		switch (v.getId()) {
		case R.id.courseinfo_recommend_btn:
			tab_recommend.setSelected(true);
			tab_category.setSelected(false);
			tab_recommend.setTextColor(this.getResources().getColor(R.color.white));
			tab_category.setTextColor(this.getResources().getColor(R.color.tabcolor));

			tab_recommendlayout.setVisibility(View.VISIBLE);
			tab_categorylayout.setVisibility(View.GONE);

			break;
		case R.id.courseinfo_category_btn:
			tab_recommend.setSelected(false);
			tab_category.setSelected(true);
			tab_category.setTextColor(this.getResources().getColor(R.color.white));
			tab_recommend.setTextColor(this.getResources().getColor(R.color.tabcolor));

			tab_recommendlayout.setVisibility(View.GONE);
			tab_categorylayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops view and app references; callbacks that are still pending see app null and stop.
		myParent = null;
		app = null;
	}

}
