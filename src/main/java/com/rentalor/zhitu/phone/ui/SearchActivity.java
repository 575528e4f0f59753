/*
 * Runs a course search for a keyword passed in the starting intent and lists the matching courses;
 * tapping a course opens CourseInfoActivity. Control runs from onCreate through initView and
 * clickSearch to doSearch, which posts a signed request; the response callback goes to
 * searchCourseAction and then flushData(JSONObject). searchCourseList is the one list shared with
 * the adapter and the parse helpers, so it is changed in place and the adapter is then notified.
 * Response code "000003" is sent on as a session-timeout broadcast. SearchCourseReceiver can also
 * refresh the list from a broadcast payload.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.adapter.MoreCourseAdapter;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.util.StringUtil;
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

public class SearchActivity extends Activity {


	private String TAG = "SearchActivity";
	
	private PullToRefreshView searchPullToRefreshView;
	
	private ZhituApplication app;
	
	/**
	 * This list object is given to the adapter, so it must be changed in place and never
	 * reassigned, or the list view keeps showing the old object.
	 */
	private List<Course> searchCourseList;
	private ListView searchList;
	private ImageView searchnofind;
	private ImageView searchlaucher;
	public DbManager dbManager;
	private MoreCourseAdapter adapter;
	/**
	 * Sent as the "index" page number. Page 1 replaces the list and a higher page appends to it;
	 * the value is stepped back when a later page comes back empty.
	 */
	private int curPage = 1;
	private String keyWord;
	/**
	 * Replaced by the "addTag" extra; when it equals "1", a successful search saves the keyword
	 * through dbManager.addSearch.
	 */
	private String addtag = "2";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_search);
		app = (ZhituApplication) getApplication();
		
		searchCourseList = new ArrayList<Course>();
		
		dbManager = new DbManager(getApplicationContext());
		initView();
		app.addActivity(this);
	}
	
	
	private void initView() {
		searchnofind = (ImageView) findViewById(R.id.search_nofind);
		searchlaucher = (ImageView) findViewById(R.id.search_first_img);
		searchList = (ListView) findViewById(R.id.search_result);
		adapter = new MoreCourseAdapter(this, searchCourseList, app);
		searchList.setAdapter(adapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// position indexes into searchCourseList, the same list the adapter shows, so the
				// row and the course details match.
				if(CommonUtil.isNetworkAvilable(getApplicationContext())) {
					Intent intent = new Intent(SearchActivity.this,
						CourseInfoActivity.class);
					intent.putExtra("courseId", searchCourseList.get(position).id);
					intent.putExtra("sessionId", searchCourseList.get(position).courseSessionId);
					intent.putExtra("courseName", searchCourseList.get(position).courseName);
					intent.putExtra("coverUrl", searchCourseList.get(position).courseCoverUrl);
					intent.putExtra("videoUrl", searchCourseList.get(position).courseVideoUrl);
					intent.putExtra("type", "1");
					startActivity(intent);
					overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				}
				else {
					Toast.makeText(SearchActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				}
			}

		});
		// The starting intent must carry extras with "keyWord" and "addTag"; a non-null keyword is
		// needed because clickSearch trims it.
		String Strin = this.getIntent().getExtras().getString("keyWord");
		addtag = this.getIntent().getExtras().getString("addTag");
		clickSearch(Strin);
	}


	private void clickSearch(String Star) {
		
		// Hiding the keyboard is wrapped in a try because getCurrentFocus can return null when no
		// view has focus; any exception is only printed.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			String key = Star;
			// The keyword is trimmed before the empty check, so a keyword of only spaces shows the
			// 请输入关键字 toast and no request is sent.
			keyWord = key.trim();
			if (StringUtil.isEmpty(keyWord)) {
				Toast.makeText(SearchActivity.this, "请输入关键字！",
						Toast.LENGTH_SHORT).show();
			}else {
				
				// Each page asks for 5 courses.
				doSearch(curPage, 5, keyWord);
			}
		} else {
			Toast.makeText(SearchActivity.this, "请检查网络连接!",
					Toast.LENGTH_SHORT).show();
		}
		
	}
	

	/**
	 * 搜索课程
	 */
	private void doSearch(int curPage, int pageCount, String keyWord) {


		RequestParams params = new RequestParams();
		
		// The cookie stored by CookUtil goes out with the request, and onSuccess stores the
		// response cookies for the next request.
		params.setHeader("Cookie",CookUtil.getCook(app));

		params.addBodyParameter("cmd", "course.list");
		params.addBodyParameter("client", "cnmooc");

		int index = curPage;
		params.addBodyParameter("index", index+"");
		params.addBodyParameter("size", pageCount + "");
		params.addBodyParameter("subject", "");
		params.addBodyParameter("keyword", keyWord);

		// 签名参数
		List<String> paramsList = new ArrayList<String>();
		paramsList.add("course.list");
		paramsList.add("cnmooc");
		paramsList.add(index + "");
		paramsList.add(pageCount + "");
		paramsList.add("");
		paramsList.add(keyWord);
		paramsList.add("SIGN_SECRET_PLACEHOLDER");

		// If hashing throws, ss stays empty and an empty sign is sent.
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(paramsList);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", ss.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The progress dialog opened here is closed either in onFailure or at the
						// end of searchCourseAction.
						app.showProgressDialog(SearchActivity.this);
						LogUtil.i(TAG, "更多课程 请求  url: " + Constants.Http_ZhiTu_Prefix
								+ "pad.moreCourse.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "更多课程   返回： "+ responseInfo.result);
						CookUtil.setCook(responseInfo,app);
						searchCourseAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(SearchActivity.this, R.string.on_failure_warn,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	public void searchCourseAction(String result) {
		// If the JSON cannot be parsed, returnCode stays "" and root stays null, so the else
		// branch shows this default message.
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if("000000".equals(returnCode)) {
			flushData(root);
		}else if("000003".equals(returnCode)) {
			Intent intent = new Intent("com.rentalor.zhitu.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(SearchActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		// Reached on every code path, so the dialog opened in onStart always closes after a
		// response.
		app.dismissProgressDialog();
	}

	/**
	 * 用搜索结果刷新课程列表
	 */
	private void flushData(JSONObject root) {
		if (root != null) {
			// The courses are read from result.courses in the response object.
			JSONArray courses = root.optJSONObject("result").optJSONArray("courses");
			int size = courses.length();
			
			// The keyword is saved before parsing, so a successful search with zero results is
			// still recorded.
			if (addtag.equals("1")) {
				dbManager.addSearch(keyWord);
			}
			// A later page appends through parseMoreCourses; page 1 clears the list and fills it
			// again through parseCourses.
			if (curPage > 1) {
				if (size > 0) {
					// 获取课程列表（含有课程对象）
					ParseHelper.parseMoreCourses(courses, searchCourseList);
				}
			} else {
				searchCourseList.clear();
				if (size > 0) {
					ParseHelper.parseCourses(courses, searchCourseList);
				}
			}

			// For example, page 2 with zero courses steps curPage back to 1 and shows 无更多课程; page
			// 1 with zero courses shows the search_nofind image instead.
			if (curPage > 1) {
				if (size > 0) {
					adapter.notifyDataSetChanged();
				} else {
					curPage--;
					Toast.makeText(this, "无更多课程~~~", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (size > 0) {
					findViewById(R.id.search_nofind).setVisibility(View.GONE);
					findViewById(R.id.search_first_img).setVisibility(View.GONE);

				} else {
					findViewById(R.id.search_nofind).setVisibility(View.VISIBLE);
					findViewById(R.id.search_first_img).setVisibility(
							View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Only empties searchCourseList, and only when the new payload has courses and the list is not
	 * already empty; nothing is parsed into it here.
	 */
	private void flushData(String backfromserver) {
		try {
			JSONArray courses = new JSONObject(backfromserver).optJSONObject("result").optJSONArray("courses");
			int listSize = courses.length();
			if (listSize != 0 && searchCourseList.size() > 0 ) {
				searchCourseList.clear();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared list is emptied when the activity is destroyed.
		if (searchCourseList != null) {
			searchCourseList.clear();
		}
		searchPullToRefreshView = null;

	}



	public void onFooterRefresh(PullToRefreshView view) {

	}

	/**
	 * On the Search_Action broadcast it reads backFromServer and keyWord, builds centred layout
	 * params (width 90 for a keyword longer than 7 characters, wrap content otherwise), clears the
	 * list through flushData(String), binds a new adapter to the same list and closes the progress
	 * dialog.
	 */
	class SearchCourseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			Bundle bundle = intent.getExtras();
			if("com.rentalor.zhitu.phone.Search_Action".equals(action)){
				String backfromserver = intent.getStringExtra("backFromServer");
				String backkeyword = bundle.getString("keyWord");
				if (backkeyword.length() > 7) {
					final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(90,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}else {
					final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
				}
				flushData(backfromserver);
				adapter = new MoreCourseAdapter(SearchActivity.this, searchCourseList, app);
				searchList.setAdapter(adapter);
				app.dismissProgressDialog();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume and StatService.onPause are called in pairs with the activity's
		// resume and pause.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
