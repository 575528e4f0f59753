/*
 * Shows a paged list of courses for one category, with the category id, title and spoc flag passed
 * in the launching intent. onCreate reads those extras, initData asks for the first page of five
 * when the list is still null and the network is up, and initView wires the list, its adapter and
 * the pull-to-refresh callbacks. Each page is a signed POST built by doMoreCourse, and the reply
 * goes through myCourseAction to flushData. flushData appends the parsed courses to courseList,
 * which the adapter shares, and stores the server total in maxCount_more. mCurPage is advanced
 * before a footer load and stepped back on several paths where no page is added.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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

public class CategoryInfoActivity extends Activity {

    /**
     * Hidden by noCourseShow when the first page comes back empty.
     */
    private LinearLayout newCourselayout;

    public TextView titleView;
    private Button tab_newCourse, tab_findCourse;
    private LinearLayout findCourselayout;
    private PullToRefreshView pullToRefreshView;
    private ListView myListView;

    /**
     * The same list instance is handed to the adapter, so appending here and notifying the adapter
     * refreshes the rows. It stays null if there was no network at creation.
     */
    public List<Course> courseList;
    /**
     * One-based page index, sent as the "index" body parameter.
     */
    public int mCurPage = 1;
    /**
     * Total course count for the category from the last reply's result.count. Footer loads are
     * attempted only while courseList holds fewer items than this.
     */
    private int maxCount_more;

    public String categoryid;

    private MoreCourseAdapter adapter;

    private ZhituApplication app;
    private String TAG = "CategoryInfoActivity";

    public DbManager dbManager;

    public String titleName;

    /**
     * Sent both as the "spoc" body parameter and as an entry of the signature list.
     */
    public int spoc = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categoryinfolayout);

        ((ZhituApplication) getApplication()).addActivity(this);// 登记到应用的activity列表中

        dbManager = new DbManager(getApplicationContext());
        app = (ZhituApplication) getApplication();
        categoryid = getIntent().getStringExtra("categoryid");// 传递类目id
        titleName = getIntent().getExtras().getString("titlename");// 传递类目title
        spoc = getIntent().getExtras().getInt("spoc");

        initData();
    }

    /**
     * courseList is created before initView runs, so the adapter is built over the same list that
     * flushData later fills.
     */
    private void initData() {

        if (courseList == null && CommonUtil.isNetworkAvilable(getApplicationContext())) {
            courseList = new ArrayList<Course>();

            doMoreCourse(mCurPage, 5, categoryid);
        }

        initView();
    }

    private void initView() {

        newCourselayout = (LinearLayout) this.findViewById(R.id.newcourse_layout);
        titleView = (TextView) this.findViewById(R.id.titleid);
        titleView.setText(titleName);
        myListView = (ListView) this.findViewById(R.id.my_course_listview);
        myListView.setFocusable(true);
        myListView.setOnItemClickListener(new MyCourseItemListener());

        pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);
        // A header pull never fetches anything. After 500 ms it only tells the user there are no
        // newer courses and closes the header.
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                pullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(CategoryInfoActivity.this, "没有最新的课程", Toast.LENGTH_SHORT).show();
                        pullToRefreshView.onHeaderRefreshComplete();

                    }
                }, 500);
            }
        });

        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {

                pullToRefreshView.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // The page is advanced first and stepped back in both branches that send
                        // nothing. For example, with 5 items loaded and maxCount_more at 5,
                        // mCurPage goes 1, 2, 1 and no request is made.
                        mCurPage++;
                        if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
                            if (courseList != null && courseList.size() < maxCount_more) {
                                doMoreCourse(mCurPage, 5, categoryid);
                            } else {
                                Toast.makeText(CategoryInfoActivity.this, "无更多课程~", Toast.LENGTH_SHORT).show();
                                mCurPage--;
                            }
                        } else {
                            Toast.makeText(CategoryInfoActivity.this, "无更多课程~", Toast.LENGTH_SHORT).show();
                            mCurPage--;
                        }

                        // The footer closes right after the request is dispatched, not when the
                        // reply arrives.
                        pullToRefreshView.onFooterRefreshComplete();

                    }
                }, 200);
            }
        });

        adapter = new MoreCourseAdapter(getApplicationContext(), courseList, app);
        myListView.setAdapter(adapter);

    }

    // 更多课程
    private void doMoreCourse(int curPage, int pageCount, String categoryId) {

        RequestParams params = new RequestParams();
        // The session cookie goes out in the header, and onSuccess stores the reply's cookie back
        // through CookUtil.
        params.setHeader("Cookie", CookUtil.getCook(app));// Cookie

        params.addBodyParameter("cmd", "course.list");
        params.addBodyParameter("client", "cnmooc");
        params.addBodyParameter("index", curPage + "");
        params.addBodyParameter("size", pageCount + "");
        params.addBodyParameter("subject", categoryId);// 传递类目id
        params.addBodyParameter("keyword", "");
        params.addBodyParameter("spoc", spoc + "");

        // The signature input is the same values in the same order as the body parameters,
        // followed by one fixed extra string. Changing the body without this list, or this list
        // without the body, makes the sign disagree. For page 2 the entries start "course.list",
        // "cnmooc", "2", "5".
        List<String> list = new ArrayList<String>();
        list.add("course.list");
        list.add("cnmooc");
        list.add(curPage + "");
        list.add(pageCount + "");
        list.add(categoryId);
        list.add("");
        list.add(spoc + "");
        list.add("signer@client.example");

        // If hashing throws, ss stays empty and the request is sent with an empty sign.
        String ss = "";
        try {
            ss = SecurityUtils.setHashMD5List(list);
        } catch (Exception e) {
        }
        params.addBodyParameter("sign", ss.toLowerCase());

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                // app is null once the screen is closed; a reply that comes later is dropped.
                if (app == null) return;
                app.showProgressDialog(CategoryInfoActivity.this);
                LogUtil.i(TAG, "更多课程 请求  url: " + Constants.Http_ZhiTu_Prefix);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (app == null) return;
                LogUtil.d(TAG, "更多课程   返回： " + responseInfo.result);
                CookUtil.setCook(responseInfo, app);
                myCourseAction(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (app == null) return;
                // Undoes the page advance made by the footer handler. The first page is never
                // taken below 1.
                if (mCurPage > 1)
                    mCurPage--;
                app.dismissProgressDialog();
                Toast.makeText(CategoryInfoActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * When the reply is not valid JSON, returnCode stays empty and the default message is shown.
     * optString keeps that default when the reply has no "message" key. Only code "000000" leads
     * to flushData. The progress dialog is dismissed on every path.
     */
    public void myCourseAction(String result) {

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

            flushData(root);

        } else {
            Toast.makeText(CategoryInfoActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
        }

        app.dismissProgressDialog();
    }

    /**
     * arg2 is the tapped row position and indexes courseList directly, because the adapter is
     * backed by that list.
     */
    class MyCourseItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            LogUtil.d(TAG, "更多课程点击事件");
            if (CommonUtil.isNetworkAvilable(getApplicationContext())) {

                Intent intent = new Intent(CategoryInfoActivity.this, CourseInfoActivity.class);
                intent.putExtra("courseId", courseList.get(arg2).id);
                intent.putExtra("sessionId", courseList.get(arg2).courseSessionId);
                intent.putExtra("courseName", courseList.get(arg2).courseName);
                intent.putExtra("coverUrl", courseList.get(arg2).courseCoverUrl);
                intent.putExtra("videoUrl", courseList.get(arg2).courseVideoUrl);
                intent.putExtra("type", "1");
                startActivity(intent);
                LogUtil.e("dev", "startActivityForResult(intent, 321)");
                overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);

            } else {
                Toast.makeText(CategoryInfoActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes each course to DbManager.getAndUpdateCourseDownloadNum, always with the same fixed
     * Long value as the first argument.
     */
    private void modifyDownloadNum(List<Course> list) {

        for (Course course : list) {
            // 更新数据库中的下载数字段
            dbManager.getAndUpdateCourseDownloadNum(Long.valueOf("10101010"), course);
        }
    }

    private void flushData(JSONObject root) {
        if (root != null) {
            // Both "courses" and "count" are read from the same "result" object of the reply.
            JSONArray courseArray = root.optJSONObject("result").optJSONArray("courses");
            maxCount_more = root.optJSONObject("result").optInt("count");// 更多课程
            // 获取类目下总课程数
            // 若mCurPage=1且返回数组为空，则说明该类目下无课程，不应有更多课程加载行为
            int size = courseArray.length();

            // There are three cases. An empty first page shows the no-course layout. Any non-empty
            // page is appended. An empty later page shows a toast and rolls the page back. For
            // example, with count 12 and pages of 5, page 3 returns 2 items, the list reaches 12,
            // and the next footer pull stops at the size check.
            if ((mCurPage == 1) && (size == 0)) {
                noCourseShow();
            } else if (size > 0) {

                List<Course> perPageList = new ArrayList<Course>();
                ParseHelper.parseCourses(courseArray, perPageList);
                courseList.addAll(perPageList);

                adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(CategoryInfoActivity.this, "无更多课程~", Toast.LENGTH_SHORT).show();
                if (mCurPage > 1)
                    mCurPage--;
            }
        }
    }

    /**
     * 无课程显示
     */
    private void noCourseShow() {

        // This lookup only matters if noCourseShow runs before initView has assigned the view.
        if (pullToRefreshView == null) {
            pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);
        }
        newCourselayout.setVisibility(View.GONE);

        // The no-course layout replaces the list container. Nothing in the shown code switches it
        // back.
        this.findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);// 显示无课程布局
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After app is set to null, any request callback still pending returns early instead of
        // touching the closed screen.
        if (courseList != null) {
            courseList.clear();
        }
        app = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page to the statistics service. It is paired with the StatService.onPause
        // call in onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
