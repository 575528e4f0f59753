/*
 * Shows the signed-in user's courses in three tabs keyed by status code 10, 20 and 40 (conduct,
 * upcoming, end), each with its own list, adapter, pull-to-refresh view, 1-based page counter and
 * server total. With a network, each tab loads pages of 5 through a signed POST whose callback
 * routes the JSON by status to a parser that appends courses, saves them with DbManager and
 * refreshes the adapter; offline, pages are read from DbManager instead. initData runs once the
 * activity exists: it starts the loads, binds views and adapters, then uploads stored study
 * progress and logs. Row taps open course screens, and the tab buttons switch which tab layout is
 * visible.
 */
package com.rentalor.zhitu.phone.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.entity.MyLog;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.CourseInfoActivity;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
import com.rentalor.zhitu.phone.ui.adapter.MyCourseAdapter;
import com.rentalor.zhitu.phone.util.ApiUtils;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.HttpParams;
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

/**
 * Holds three parallel sets of state, one per tab; each set's page counter, list, adapter and
 * total belong together, because the status code passed to doMyCourse decides which set a reply
 * updates.
 */
public class MyCourseFragment extends Fragment implements View.OnClickListener {

	private View myParent;
    private ListView mListView;
    private PullToRefreshView mPullToRefreshView;
    private MyCourseAdapter adapter;
    /**
     * 1-based page of the conduct tab; footer pulls raise it before loading and step it back when
     * nothing gets added.
     */
    private int curPage;

    /**
     * Upcoming tab's state, loaded with status 20.
     */
    private ListView mListView_upcoming;
    private PullToRefreshView mPullToRefreshView_upcoming;
    private MyCourseAdapter adapter_upcoming;
    private int curPage_upcoming;

    /**
     * End tab's state, loaded with status 40.
     */
    private ListView mListView_end;
    private PullToRefreshView mPullToRefreshView_end;
	private MyCourseAdapter adapter_end;
    private int curPage_end;

    private LinearLayout tab_conduct;
	private LinearLayout tab_upcoming;
	private LinearLayout tab_end;
	
	private LinearLayout newcourse_layout;
	private LinearLayout newcourse_layout_coming;
	private LinearLayout newcourse_layout_end;
	
    private Button conductBtn;
	private Button upcomingBtn;
	private Button endBtn;

    private HomeActivity mActivity;
	private SharedPreferences prefs;
	private DbManager dbManager;
	private ZhituApplication app;
	/**
	 * Created in initDatafor and handed to the adapters in initView; parsers and footer pulls
	 * append to these same list objects and then call notifyDataSetChanged.
	 */
	private List<Course> conductList;
	private List<Course> upcomeingList;
	private List<Course> endList;

	private String TAG = MyCourseFragment.class.getSimpleName();
	/**
	 * Totals read from the count field of each tab's latest reply; an online footer pull asks for
	 * another page only while the tab's list is shorter than this. They start at 0, so before any
	 * reply no further online page is requested.
	 */
	private int maxCount_conduct;
	private int maxCount_upcomeing;
	private int maxCount_end;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_course_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}
	
	/**
	 * Order matters: initDatafor must assign the three lists before initView wraps them in
	 * adapters; the asynchronous replies arrive later and find the adapters already set.
	 */
	private void initData() {
		myParent = getView();
		mActivity = (HomeActivity)getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		dbManager = new DbManager(mActivity);
		app = (ZhituApplication)mActivity.getApplication();
		
		initDatafor();
		initView();
        updateStudyProgress();
        updateLog();
	}
	/**
	 * Resets all pages to 1 and fills each tab: online it starts an empty list and requests page 1
	 * with the tab's status code; offline it reads page 1 of that status from DbManager, then
	 * refreshes download counts, or shows the empty view if nothing is stored.
	 */
	public void initDatafor(){
		//我的进行中课程
		    curPage = 1;
		    curPage_upcoming = 1;
		    curPage_end = 1;
		    if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
		    	  conductList = new ArrayList<Course>();
			      doMyCourse(curPage,5,10);
			}else {
				// The third argument is the tab's status code (10 here), not a page size. This
				// runs before initView, which is why noCourseShow looks up its pull-to-refresh
				// view itself when it is still null.
				conductList = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), 1, 10);
				if (conductList.size() > 0) {
					modifyDownloadNum(conductList);
				} else {
					noCourseShow();
				}
			}

		    // Same choice for the upcoming tab with status 20; the network is checked again for
		    // each tab.
		    if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
		    	upcomeingList = new ArrayList<Course>();
		        doMyCourse(curPage_upcoming,5,20);
			}else {
				upcomeingList = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), 1, 20);
				if (upcomeingList.size() > 0) {
					modifyDownloadNum(upcomeingList);
				} else {
					noCourseShow_upcoming();
				}
			}

          // Same choice for the end tab with status 40.
          if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
          	endList = new ArrayList<Course>();
              doMyCourse(curPage_end,5,40);
			}else {
				endList = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), 1, 40);
				if (endList.size() > 0) {
					modifyDownloadNum(endList);
				} else {
					noCourseShow_end();
				}
			}

	}

	private void initView(){
		conductBtn = (Button)myParent.findViewById(R.id.courseinfo_conduct_btn);
		upcomingBtn = (Button)myParent.findViewById(R.id.courseinfo_upcoming_btn);
		endBtn = (Button)myParent.findViewById(R.id.courseinfo_end_btn);
		
		newcourse_layout = (LinearLayout)myParent.findViewById(R.id.newcourse_layout);
		newcourse_layout_coming = (LinearLayout)myParent.findViewById(R.id.newcourse_layout_upcoming);
		newcourse_layout_end = (LinearLayout)myParent.findViewById(R.id.newcourse_layout_end);
		conductBtn.setOnClickListener(this);
		upcomingBtn.setOnClickListener(this);
		endBtn.setOnClickListener(this);
		
		// The conduct tab is the starting tab; only its button is marked selected here and the
		// other two just get the plain text colour.
		conductBtn.setSelected(true);
    	conductBtn.setTextColor(getResources().getColor(R.color.white));
    	upcomingBtn.setTextColor(getResources().getColor(R.color.tabcolor));
    	endBtn.setTextColor(getResources().getColor(R.color.tabcolor));
		
		tab_conduct = (LinearLayout)myParent.findViewById(R.id.tab_conduct);
		tab_upcoming = (LinearLayout)myParent.findViewById(R.id.tab_upcoming);
		tab_end = (LinearLayout)myParent.findViewById(R.id.tab_end);
		
		mListView = (ListView) myParent.findViewById(R.id.my_course_listview);
		mListView.setFocusable(true);
	    mListView.setOnItemClickListener(new MyCourseConductItemListener());
		mPullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view);
		
		mListView_upcoming = (ListView) myParent.findViewById(R.id.my_course_listview_upcoming);
		mListView_upcoming.setFocusable(true);
	    mListView_upcoming.setOnItemClickListener(new MyCourseUpComingItemListener());
	    mPullToRefreshView_upcoming = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view_upcoming);
	    
	    mListView_end = (ListView) myParent.findViewById(R.id.my_course_listview_end);
	    mListView_end.setFocusable(true);
	    mListView_end.setOnItemClickListener(new MyCourseEndItemListener());
		mPullToRefreshView_end = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view_end);
		
		// Header pulls fetch nothing: after 500 ms they show a toast and end the refresh
		// animation.
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
            	mPullToRefreshView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "没有最新的课程", Toast.LENGTH_SHORT).show();
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }
                }, 500);
            }
        });

		mPullToRefreshView_upcoming.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
            	mPullToRefreshView_upcoming.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "没有最新的课程", Toast.LENGTH_SHORT).show();
                        mPullToRefreshView_upcoming.onHeaderRefreshComplete();
                    }
                }, 500);
            }
        });

		mPullToRefreshView_end.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
            	mPullToRefreshView_end.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "没有最新的课程", Toast.LENGTH_SHORT).show();
                        mPullToRefreshView_end.onHeaderRefreshComplete();
                    }
                }, 500);
            }
        });


		// Footer pulls load the next page after 200 ms. Example: count 12 with 10 courses loaded
		// moves the page from 2 to 3 and requests page 3; with all 12 loaded, the toast shows and
		// the page goes back to 2.
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPullToRefreshView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Raised first so both the request and the offline read use the new page;
                        // each branch that adds nothing undoes it.
                        curPage++;
                        if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
                            if (conductList!=null && conductList.size()<maxCount_conduct) {
                                doMyCourse(curPage,5,10);
							}else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage--;
							}
						}else {
							// Offline, the same page number is read from stored courses of status
							// 10 and appended directly, without a total to compare against.
							List<Course> list = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), curPage, 10);
				    		if (list.size() > 0) {
				    			modifyDownloadNum(list);
								conductList.addAll(list);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage--;
							}
						}

						// Ends the footer animation at once; for online loads the request is still
						// in flight and updates the list when it returns.
						mPullToRefreshView.onFooterRefreshComplete();
                    }
                }, 200);
            }
        });

		// Same paging flow as the conduct tab, using the upcoming tab's counter, list, total and
		// status 20.
		mPullToRefreshView_upcoming.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPullToRefreshView_upcoming.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    	curPage_upcoming++;
                        if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
                            if (upcomeingList!=null && upcomeingList.size()<maxCount_upcomeing) {
                                doMyCourse(curPage_upcoming,5,20);
							}else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage_upcoming--;
							}
						}else {
							List<Course> list = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), curPage_upcoming, 20);
				    		if (list.size() > 0) {
				    			modifyDownloadNum(list);
								upcomeingList.addAll(list);
								adapter_upcoming.notifyDataSetChanged();
							} else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage_upcoming--;
							}
						}

                    	mPullToRefreshView_upcoming.onFooterRefreshComplete();
                    }
                }, 200);
            }
        });

		// Same paging flow as the conduct tab, using the end tab's counter, list, total and status
		// 40.
		mPullToRefreshView_end.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                mPullToRefreshView_end.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                    	curPage_end++;
                        if (CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())) {
                            if (endList!=null&&endList.size()<maxCount_end) {
                                doMyCourse(curPage_end,5,40);
							}else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage_end--;
							}
						}else {
							List<Course> list = dbManager.getMyCourses(MyPreference.getLoginUserId(prefs), curPage_end, 40);
				    		if (list.size() > 0) {
				    			modifyDownloadNum(list);
				    			endList.addAll(list);
				    			adapter_end.notifyDataSetChanged();
							} else {
								Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								curPage_end--;
							}
						}

                    	mPullToRefreshView_end.onFooterRefreshComplete();
                    }
                }, 200);
            }
        });

		// Each adapter is given the tab's list object that the parsers and footer pulls later
		// append to before calling notifyDataSetChanged.
		adapter = new MyCourseAdapter(mActivity.getApplicationContext(), conductList, app);
		mListView.setAdapter(adapter);

		adapter_upcoming = new MyCourseAdapter(mActivity.getApplicationContext(), upcomeingList, app);
		mListView_upcoming.setAdapter(adapter_upcoming);

		adapter_end= new MyCourseAdapter(mActivity.getApplicationContext(), endList, app);
		mListView_end.setAdapter(adapter_end);
	}
	
	
	/**
	 * 查询我的课程列表信息,方法
	 */
	private void doMyCourse(int curPage,int pageCount,final int sta) {
		// Sends one signed POST for a page: sta is the status code 10, 20 or 40 and also picks, in
		// onSuccess, which tab parses the reply; pageCount is the page size, 5 from every caller.
		RequestParams params = new RequestParams();
		// Sends the stored session cookie; onSuccess saves the cookie from the reply for the next
		// request.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.my");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("index", curPage+"");
		params.addBodyParameter("size", pageCount+"");
		params.addBodyParameter("status", sta+"");
		// The sign covers the body values in the same order (cmd, client, index, size, status)
		// followed by the secret; a parameter added or reordered above without the same change
		// here makes the two disagree.
		List<String> list = new ArrayList<String>();
		list.add("course.my");
		list.add("cnmooc");
		list.add(curPage+"");
		list.add(pageCount+"");
		list.add(sta+"");
		list.add("YOUR_SIGN_SECRET");
		String ss = "";
		// Any exception from hashing is swallowed and the request is still sent.
		try {
		 ss = SecurityUtils.setHashMD5List(list);	
		} catch (Exception e) {
		}
		
		params.addBodyParameter("sign", ss.toLowerCase());

		// The reply comes back through the callback below; the tab's list is not touched until
		// then.
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The dialog opened here is closed by the tab's parser or by onFailure.
						app.showProgressDialog(mActivity);
						LogUtil.i(TAG, "我的课程 请求  url: "
								+ Constants.Http_ZhiTu_Prefix + "pad.myCourse.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "我的课程  返回： " + responseInfo.result);

						// Saves the reply's cookie before parsing, so the next doMyCourse call
						// sends it.
						CookUtil.setCook(responseInfo, app);
						// Routes by the status this request was sent with. Example: a page
						// requested with sta 20 is parsed by myCourseAction_upcoming into
						// upcomeingList.
						switch (sta){
						case 10:
							myCourseAction(responseInfo.result);
							break;
						case 20:
							myCourseAction_upcoming(responseInfo.result);
							break;
						case 40:
							myCourseAction_end(responseInfo.result);
							break;
					     default:
					    	 break;
						}

					}


					@Override
					public void onFailure(HttpException error, String msg) {
						// The page the footer asked for is asked for again on the next pull.
						rollBackPage(sta);
						// Closes the dialog from onStart, since no parser runs on failure.
						app.dismissProgressDialog();
						Toast.makeText(mActivity, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * 查询我的课程列表信息,解析JSON数据
	 */
	public void myCourseAction(String result) {
		// If the reply is not valid JSON, root stays null and the code matches neither value, so
		// the else branch shows this default message and steps the page back.
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			// Keeps the default text when the reply has no message field.
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Only this code leads to flushData; any code other than it and 000003 is treated as a
		// failure.
		if ("000000".equals(returnCode)) {
			flushData(root);

		} else if ("000003".equals(returnCode)) {
            //session time out
			mActivity.sessionTimeOut();
		}
		
		else {
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
			rollBackPage(10);
		}
		// Runs on every branch so the dialog from onStart is always closed.
		app.dismissProgressDialog();
	}
	/**
	 * 查询我的课程列表信息,解析JSON数据
	 */
	public void myCourseAction_upcoming(String result) {
		// Same handling as myCourseAction for the upcoming tab, with status 20 for the page
		// rollback.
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

		if ("000000".equals(returnCode)) {
			flushData_upcoming(root);

		} else if ("000003".equals(returnCode)) {
            //session time out
			mActivity.sessionTimeOut();
		}else {
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
			rollBackPage(20);
		}
		app.dismissProgressDialog();
	}
	/**
	 * 查询我的课程列表信息,解析JSON数据
	 */
	public void myCourseAction_end(String result) {
		// Same handling as myCourseAction for the end tab, with status 40 for the page rollback.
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

		if ("000000".equals(returnCode)) {
			flushData_end(root);
		} else if ("000003".equals(returnCode)) {
            //session time out
			mActivity.sessionTimeOut();
		}else {
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
			rollBackPage(40);
		}
		app.dismissProgressDialog();
	}

	/** Steps the page of a status tab back after its footer request failed, never below 1. */
	private void rollBackPage(int sta) {
		// Example: a failed request for page 3 of status 40 brings curPage_end back to 2; a failed
		// first load leaves the page at 1.
		if (sta == 10 && curPage > 1) {
			curPage--;
		} else if (sta == 20 && curPage_upcoming > 1) {
			curPage_upcoming--;
		} else if (sta == 40 && curPage_end > 1) {
			curPage_end--;
		}
	}

	private void flushData(JSONObject root) {
		if (root != null) {
			// Courses and count both come from the result object of the reply.
			JSONArray courses = root.optJSONObject("result").optJSONArray("courses");
			int size = courses.length();
			// The total is refreshed on every successful reply, including empty pages.
			maxCount_conduct = root.optJSONObject("result").optInt("count");
			// An empty first page swaps the list for the no-course view; an empty later page only
			// toasts and steps the page back, keeping courses already shown.
			if(curPage == 1 && size == 0){
				noCourseShow();
			}else if (size > 0) {
				List<Course> list = new ArrayList<Course>();
				// ParseHelper fills the new list from the JSON array; the courses are then saved
				// under this page number with page size 5, matching doMyCourse.
				ParseHelper.parseCourses(courses, list);
				
				//Json数据存数据库
				dbManager.addOrUpdateMyCourse(MyPreference.getLoginUserId(prefs), list, curPage, 5);
				
				// Appending keeps page order, and row positions in this list are what the conduct
				// item listener uses.
				conductList.addAll(list);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
				if(curPage > 1)
				  curPage--;
			}
		}
	}
	/**
	 * Same as flushData for the upcoming tab's list, counter, total and empty view.
	 */
	private void flushData_upcoming(JSONObject root) {
		if (root != null) {
			JSONArray courses = root.optJSONObject("result").optJSONArray("courses");
			int size = courses.length();
			maxCount_upcomeing = root.optJSONObject("result").optInt("count");
			if(curPage_upcoming == 1 && size == 0){
				noCourseShow_upcoming();
			}else if (size > 0) {
				List<Course> list = new ArrayList<Course>();
				ParseHelper.parseCourses(courses, list);
				
				//Json数据存数据库
				dbManager.addOrUpdateMyCourse(MyPreference.getLoginUserId(prefs), list, curPage_upcoming, 5);
				
				upcomeingList.addAll(list);
				adapter_upcoming.notifyDataSetChanged();
			} else {
				Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
				if(curPage_upcoming > 1)
				  curPage_upcoming--;
			}
		}
	}
	/**
	 * Same as flushData for the end tab's list, counter, total and empty view.
	 */
	private void flushData_end(JSONObject root) {
		if (root != null) {
			JSONArray courses = root.optJSONObject("result").optJSONArray("courses");
			int size = courses.length();
			maxCount_end = root.optJSONObject("result").optInt("count");
			if(curPage_end == 1 && size == 0){
				noCourseShow_end();
			}else if (size > 0) {
				List<Course> list = new ArrayList<Course>();
				ParseHelper.parseCourses(courses, list);
				
				//Json数据存数据库
				dbManager.addOrUpdateMyCourse(MyPreference.getLoginUserId(prefs), list, curPage_end, 5);
				
				endList.addAll(list);
				adapter_end.notifyDataSetChanged();
			} else {
				Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
				if(curPage_end > 1)
				  curPage_end--;
			}
		}
	}

	private void noCourseShow() {
		// The view may still be unbound here, because an empty offline start calls this from
		// initDatafor before initView looks it up.
		if (mPullToRefreshView == null) {
			mPullToRefreshView = (PullToRefreshView)myParent.findViewById(R.id.mycourse_pull_refresh_view);
		}
		mPullToRefreshView.setVisibility(View.GONE);
		// Hides both the list and the newcourse layout of this tab and shows its no-course layout.
		myParent.findViewById(R.id.newcourse_layout).setVisibility(View.GONE);
		myParent.findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
	}
	/**
	 * Upcoming-tab version of noCourseShow using that tab's view ids.
	 */
	private void noCourseShow_upcoming() {
		if (mPullToRefreshView_upcoming == null) {
			mPullToRefreshView_upcoming = (PullToRefreshView)myParent.findViewById(R.id.mycourse_pull_refresh_view_upcoming);
		}
		mPullToRefreshView_upcoming.setVisibility(View.GONE);
		myParent.findViewById(R.id.newcourse_layout_upcoming).setVisibility(View.GONE);
		myParent.findViewById(R.id.no_course_layout_upcoming).setVisibility(View.VISIBLE);
	}
	/**
	 * End-tab version of noCourseShow using that tab's view ids.
	 */
	private void noCourseShow_end() {
		if (mPullToRefreshView_end == null) {
			mPullToRefreshView_end = (PullToRefreshView)myParent.findViewById(R.id.mycourse_pull_refresh_view_end);
		}
		mPullToRefreshView_end.setVisibility(View.GONE);
		myParent.findViewById(R.id.newcourse_layout_end).setVisibility(View.GONE);
		myParent.findViewById(R.id.no_course_layout_end).setVisibility(View.VISIBLE);
	}
	/**
	 * Called with the new network state; it re-reads the view, activity, DbManager and application
	 * rather than relying on fields set in initData. The lists are only assigned in initDatafor,
	 * so a null list or adapter sends the user to sessionTimeOut.
	 */
	public void netWorkChange(boolean hasNetwork){
		myParent = getView();
		mActivity = (HomeActivity)getActivity();
		dbManager = new DbManager(mActivity);
		app = (ZhituApplication)mActivity.getApplication();
		if(conductList == null || upcomeingList == null || endList == null){
			mActivity.sessionTimeOut();
		}else {

            // Download counts are refreshed on all three tabs before the adapters redraw; progress
            // and log uploads run only when hasNetwork is true.
            modifyDownloadNum(conductList);
            modifyDownloadNum(upcomeingList);
            modifyDownloadNum(endList);
                if(adapter_upcoming == null ||adapter_end == null || adapter == null){
                    mActivity.sessionTimeOut();
                }
                else {
                    adapter_upcoming.notifyDataSetChanged();
                    adapter_end.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                    if (hasNetwork) {
                        updateStudyProgress();
                        updateLog();
                    }

            }

        }
	}
	@Override
	public void onActivityResult(int requestCode,final int resultCode,Intent data) {
		LogUtil.d(TAG, "requestCode: "+requestCode+", resultCode: "+resultCode);
		// 520 is the request code the conduct item listener starts CourseMainActivity with; on
		// RESULT_OK only that tab's download counts are refreshed and redrawn.
		if(requestCode == 520&&resultCode == Activity.RESULT_OK){
			modifyDownloadNum(conductList);
			adapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * 更新列表中各课程的缓存课程数
	 */
	private void modifyDownloadNum(List<Course> list){
		// Creates a DbManager if none is set yet, then calls getAndUpdateCourseDownloadNum for
		// each course; the item listeners later read downloadNum from these same Course objects.
		if(dbManager == null)
			dbManager = new DbManager(mActivity);
		for(Course item: list){
			dbManager.getAndUpdateCourseDownloadNum(MyPreference.getLoginUserId(prefs), item);
		}
	}
	
	/**
	 * 自动把本地的观看进度提交到网络
	 */
    	private void updateStudyProgress()
    	{
    		// Lectures whose local progress is waiting to be uploaded for the signed-in user; with
    		// none, nothing is sent.
    		List<Lecture> lists = dbManager.getNeedUpdateStudyProgressLectures(MyPreference.getLoginUserId(prefs));
    		List<String> lectureIds = new ArrayList<String>();
    		List<String> lastPoss = new ArrayList<String>();
    		List<String> lastMaxs = new ArrayList<String>();
    		List<String> lastMetas = new ArrayList<String>();
    		if(lists.size()==0||lists==null)
    			return ;
    		// Builds four parallel lists, so index i of item, last, max and meta all describe the
    		// same lecture.
    		for(int i=0;i<lists.size();i++){
    			Lecture item = lists.get(i);
    			lectureIds.add(item.lectureId);
    			lastPoss.add(item.lastPos+"");
    			lastMaxs.add(item.maxPos+"");
    			lastMetas.add(item.meta+"");
    		}
    		final HttpParams params = new HttpParams();
    		params.add("cmd", "learn.pos");
    		params.add("client", "cnmooc");
    		params.add("item", lectureIds);
    		params.add("last", lastPoss);
    		params.add("max", lastMaxs);
    		params.add("meta", lastMetas);
    		// Example: lectures A and B give a signed list of learn.pos, cnmooc, A, B, lastA,
    		// lastB, maxA, maxB, metaA, metaB and then the secret, the same order as the
    		// parameters above.
    		List<String> list = new ArrayList<String>();
    		list.add("learn.pos");
    		list.add("cnmooc");
    		list.addAll(lectureIds);
    		list.addAll(lastPoss);
    		list.addAll(lastMaxs);
    		list.addAll(lastMetas);
    		list.add("YOUR_SIGN_SECRET");
    		String ss = "";
    		try {
    		 ss = SecurityUtils.setHashMD5List(list);	
    		} catch (Exception e) {
    		}
    		params.add("sign", ss.toLowerCase());
    		
    		// The post is handed to ApiUtils.execute with tag 1; this method neither waits for nor
    		// reads its result, and changes no local records itself.
    		ApiUtils.execute(new Runnable(){

    			@Override
    			public void run() {
    				ApiUtils.post(app, Constants.Http_ZhiTu_Prefix, params, "1");
    			}
    			
    		});
    	}
    	
    	/**
    	 * 自动把本地的日志提交到网络
    	 */
    	private void updateLog()
    	{
    		// Log entries waiting to be uploaded for the signed-in user; returns early when there
    		// are none.
    		List<MyLog> lists = dbManager.getNeedUpdateLog(MyPreference.getLoginUserId(prefs));
    		String ds = "";
    		String dc = "";
    		String os = "";
    		String ov = "";
    		String in = "";
    		List<String> sis = new ArrayList<String>();
    		List<String> vss = new ArrayList<String>();
    		List<String> iis = new ArrayList<String>();
    		List<String> its = new ArrayList<String>();
    		List<String> sps = new ArrayList<String>();
    		List<String> ats = new ArrayList<String>();
    		List<String> ads = new ArrayList<String>();
    		if(lists.size()==0||lists==null)
    			return ;
    		// The device fields ds, dc, os, ov and in are taken from the first entry on every
    		// pass, so one set goes out for the whole batch, while the other seven fields become
    		// parallel lists with one element per entry.
    		for(int i=0;i<lists.size();i++){
    			ds = lists.get(0).ds;
    			dc = lists.get(0).dc;
    			os = lists.get(0).os;
    			ov = lists.get(0).ov;
    			in = lists.get(0).in;
    			MyLog item = lists.get(i);
    			sis.add(item.si);
    			vss.add(item.vs);
    			iis.add(item.itemId);
    			its.add(item.it);
    			sps.add(item.sp);
    			ats.add(item.at);
    			ads.add(item.ad);
    		}
    		final HttpParams params = new HttpParams();
    		params.add("cmd", "learn.log");
    		params.add("client", "cnmooc");
    		params.add("ds", ds);
    		params.add("dc", dc);
    		params.add("os", os);
    		params.add("ov", ov);
    		// The value held in in is sent under the key ln.
    		params.add("ln", in);
    		params.add("si", sis);
    		params.add("vs", vss);
    		params.add("item", iis);
    		params.add("it", its);
    		params.add("sp", sps);
    		params.add("at", ats);
    		params.add("ad", ads);
    		// The sign covers cmd, client and the seven per-entry lists in order, but none of the
    		// five single device fields.
    		List<String> list = new ArrayList<String>();
    		list.add("learn.log");
    		list.add("cnmooc");
    		list.addAll(sis);
    		list.addAll(vss);
    		list.addAll(iis);
    		list.addAll(its);
    		list.addAll(sps);
    		list.addAll(ats);
    		list.addAll(ads);
    		list.add("YOUR_SIGN_SECRET");
    		String ss = "";
    		try {
    		 ss = SecurityUtils.setHashMD5List(list);	
    		} catch (Exception e) {
    		}
    		params.add("sign", ss.toLowerCase());

    		// Posted through ApiUtils with tag 2, where the progress upload uses 1.
    		ApiUtils.execute(new Runnable(){
    			@Override
    			public void run() {
    				ApiUtils.post(app, Constants.Http_ZhiTu_Prefix, params, "2");
    			}
    			
    		});
    	}
	
	/**
	 * Conduct tab taps: a visible coverlayout in the row blocks the tap with a toast; otherwise
	 * offline taps open only courses with at least one download, and CourseMainActivity starts
	 * with request code 520 so onActivityResult can refresh counts on return.
	 */
	class MyCourseConductItemListener implements AdapterView.OnItemClickListener{
	
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// arg2 is the row position and indexes conductList directly, so the adapter's rows
			// must keep the list's order.
			if (arg1.findViewById(R.id.coverlayout).getVisibility() == View.GONE) {
				if(!app.isNetworkAvalible(mActivity) && conductList.get(arg2).downloadNum < 1)
				{
					Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				} else{
					Course course = conductList.get(arg2);
					Intent intent = new Intent(mActivity, CourseMainActivity.class);

					intent.putExtra("courseName", course.courseSessionName);
					intent.putExtra("courseId", course.id);
					intent.putExtra("coverUrl", course.courseCoverUrl);
					intent.putExtra("sessionId", course.courseSessionId);
					intent.putExtra("videoUrl", course.courseVideoUrl);
					startActivityForResult(intent, 520);
					mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				}
			} else {
				Toast.makeText(mActivity, "您还没有下载任何资源~~~", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Upcoming tab taps use the same checks but open CourseInfoActivity without a result, passing
	 * courseName instead of courseSessionName plus type 0.
	 */
	class MyCourseUpComingItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (arg1.findViewById(R.id.coverlayout).getVisibility() == View.GONE) {
				if(!app.isNetworkAvalible(mActivity) && upcomeingList.get(arg2).downloadNum < 1)
				{
					Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				} else{
					Course course = upcomeingList.get(arg2);
					Intent intent = new Intent(mActivity, CourseInfoActivity.class);
					intent.putExtra("courseId", course.id);
					intent.putExtra("sessionId", course.courseSessionId);
					intent.putExtra("courseName", course.courseName);
					intent.putExtra("coverUrl", course.courseCoverUrl);
					intent.putExtra("videoUrl", course.courseVideoUrl);
					intent.putExtra("type", "0");
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
					
				}
			} else {
				Toast.makeText(mActivity, "您还没有下载任何资源~~~", Toast.LENGTH_SHORT).show();
			}
		
		}
		
	}
	/**
	 * Same as the upcoming tab's listener, reading courses from endList.
	 */
	class MyCourseEndItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (arg1.findViewById(R.id.coverlayout).getVisibility() == View.GONE) {
				if(!app.isNetworkAvalible(mActivity) && endList.get(arg2).downloadNum < 1)
				{
					Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				} else{
					Course course = endList.get(arg2);
					Intent intent = new Intent(mActivity, CourseInfoActivity.class);
					intent.putExtra("courseId", course.id);
					intent.putExtra("sessionId", course.courseSessionId);
					intent.putExtra("courseName", course.courseName);
					intent.putExtra("coverUrl", course.courseCoverUrl);
					intent.putExtra("videoUrl", course.courseVideoUrl);
					intent.putExtra("type", "0");
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				}
			} else {
				Toast.makeText(mActivity, "您还没有下载任何资源~~~", Toast.LENGTH_SHORT).show();
			}
		}
	
	}
	/**
	 * Each tab button marks itself selected, colours its own text white and the other two with
	 * tabcolor, and shows only its own tab layout.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.courseinfo_conduct_btn:
			conductBtn.setSelected(true);
	    	upcomingBtn.setSelected(false);
	    	endBtn.setSelected(false);
	    	conductBtn.setTextColor(getResources().getColor(R.color.white));
	    	upcomingBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	endBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	tab_conduct.setVisibility(View.VISIBLE);
	    	tab_upcoming.setVisibility(View.GONE);
	    	tab_end.setVisibility(View.GONE);
			break;
			
		case R.id.courseinfo_upcoming_btn:
			conductBtn.setSelected(false);
			upcomingBtn.setSelected(true);
			endBtn.setSelected(false);
			conductBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	upcomingBtn.setTextColor(getResources().getColor(R.color.white));
	    	endBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	tab_conduct.setVisibility(View.GONE);
	    	tab_upcoming.setVisibility(View.VISIBLE);
	    	tab_end.setVisibility(View.GONE);
			break;
		case R.id.courseinfo_end_btn:
			conductBtn.setSelected(false);
			upcomingBtn.setSelected(false);
			endBtn.setSelected(true);
			conductBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	upcomingBtn.setTextColor(getResources().getColor(R.color.tabcolor));
	    	endBtn.setTextColor(getResources().getColor(R.color.white));
	    	tab_conduct.setVisibility(View.GONE);
	    	tab_upcoming.setVisibility(View.GONE);
	    	tab_end.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	
}
