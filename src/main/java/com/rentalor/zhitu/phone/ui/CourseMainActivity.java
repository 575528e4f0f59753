/*
 * Shows one course session's chapter, section and lecture tree and turns taps into trailer
 * playback, study screens, bulk download, bulk delete and sharing. onCreate reads the course
 * fields from the launching Intent into a CourseInfo, and initData then either posts a signed
 * course.learn request (online) or fills CourseInfo from DbManager (offline). Both paths run
 * initView to wire the widgets and bind a ContentSelectedAdapter over cInfo through
 * initSourseDataView. A successful response goes through resourcesAction and flushResources, which
 * rebuild cInfo.chapters, refresh the list and start a background checkUpdate that writes the tree
 * into the local database. The application-wide StudyData in app.sd is reset on every load and
 * cleaned in onDestroy, and a broadcast with the custom action reruns the whole load.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.logic.download.DownloadManager;
import com.rentalor.zhitu.phone.logic.study.StudyData;
import com.rentalor.zhitu.phone.service.DownloadService;
import com.rentalor.zhitu.phone.ui.adapter.ContentSelectedAdapter;
import com.rentalor.zhitu.phone.ui.study.NewVideoOnLineActivity;
import com.rentalor.zhitu.phone.ui.study.PDFActivity;
import com.rentalor.zhitu.phone.ui.test.TestActivity;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.CustomDialog;
import com.rentalor.zhitu.phone.util.FileUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.rentalor.zhitu.phone.widget.DownloadPopMenu;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来管理课程内所有资源
 *
 */
public class CourseMainActivity extends Activity implements View.OnClickListener {
    /**
     * Log tag used only by the request callbacks in doResources.
     */
    private String TAG = "CourseMainActivity";
    /** headInfo的控件 **/
    private Button coursemaindescriptBtn;
    /**
     * Header cover area; initView sizes it to the screen width at a 4:3 ratio, and the scroll
     * listener collapses and restores it.
     */
    private RelativeLayout coverLayout;
    private LinearLayout sourceLayout;
    private RelativeLayout continueLayout;
    private ListView contentListView;
    /**
     * Assigned only in initSourseDataView, so it stays null until course data has been bound to
     * the list.
     */
    private ContentSelectedAdapter contentAdapter;
    private TextView continueTxt;
    private Animation upanimation;
    private Animation downanimation;

    /**
     * The course fields below come from the launching Intent in onCreate; courseId and sessionId
     * go into both the request and every database query.
     */
    public String courseId;
    public String sessionId;
    public String courseName;
    public String stat;
    public String url;
    public String videoUrl;
    private String coverUrl;
    public String teacherName;
    public boolean iShowingDialog = false;
    private SharedPreferences prefs;
    public DownloadPopMenu mPopMenu;
    /**
     * Snapshot of network state taken in initData to choose between the server request and the
     * database.
     */
    public boolean isNetworkAvilable;
    public DbManager dbManager;
    public Button btn;
    public Button sharebtn;
    public RelativeLayout sharelayout;
    public RelativeLayout coursemain_list_title;
    /**
     * Download manager for the logged-in user; onDestroy backs up its download list.
     */
    public DownloadManager downloadManager;
    public RelativeLayout failurelayout;
    public TextView textView;
    /**
     * Model shared with the adapter and the database; each load replaces its chapters list.
     */
    private CourseInfo cInfo;

    /**
     * Application object holding shared state used here: the StudyData in sd, screenWidth,
     * settingwifi and the progress dialog.
     */
    public ZhituApplication app;
    private Button coursemaininfoBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coursemain);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (ZhituApplication)getApplication();

        // The receiver is registered before the first load so a reload broadcast can arrive at any
        // time; onDestroy unregisters it.
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MyBroadcastReceiver");
        registerReceiver(receiver, filter);

        dbManager = new DbManager(getApplicationContext());

        // Downloads are kept per user, so the manager is looked up with the login user id from
        // preferences; printDownloadList only logs the current list.
        downloadManager = DownloadService.getDownloadManager(getApplicationContext(),
                MyPreference.getLoginUserId(prefs));
        downloadManager.printDownloadList();

        Intent intent = getIntent();
        courseId = intent.getStringExtra("courseId");
        sessionId = intent.getStringExtra("sessionId");
        coverUrl = intent.getStringExtra("coverUrl");
        videoUrl = intent.getStringExtra("videoUrl");
        courseName = intent.getStringExtra("courseName");

        // A missing title falls back to a fixed placeholder so the header and the database never
        // get a null name.
        if (StringUtil.isEmpty(courseName)) {
            courseName = "未知标题";
        }

        // 所有资源下载进度信息，用来在恢复状态方便显示之前下载数据
        cInfo = new CourseInfo(courseId,courseName,sessionId,coverUrl,videoUrl);

        // Loading must come after cInfo exists, because both initData branches read and fill it.
        initData();

        app.addActivity(this);
    }

    // 初始化数据，包括从网络获取数据 或者 从数据库获取数据
    private void initData() {
        // app.sd outlives this activity, so it is cleaned rather than replaced when present, and
        // created on first use.
        if (app.sd != null) {
            app.sd.clean();
        } else {
            app.sd = new StudyData();
        }

        // 1.判断网络是否可用
        isNetworkAvilable = CommonUtil.isNetworkAvilable(getApplicationContext());
        // The request is asynchronous, so initView runs right after it is queued; the callbacks
        // later touch continueLayout, sourceLayout and failurelayout, which initView assigns.
        if (isNetworkAvilable) {
            doResources(courseId);
            initView();
        } else {
            // Offline, course details and the chapter tree come from the database rows that
            // checkUpdate wrote on an earlier online load.
            dbManager.fillCourseInfo(MyPreference.getLoginUserId(prefs),cInfo);
            cInfo.chapters = dbManager.getChapters(MyPreference.getLoginUserId(prefs),courseId,sessionId);
            initView();
            // With no stored position the continue label falls back to the first lecture of the
            // first chapter.
            if (StringUtil.isEmpty(cInfo.lastPosition)) {
                cInfo.lastPosition = "第一章第一讲";
            }
            continueTxt.setText("从" + cInfo.lastPosition + "继续学习");

            // Offline the adapter is bound at once; online it is bound in flushResources after the
            // response is parsed.
            initSourseDataView();
        }
    }

    /**
     * 请求资源列表
     *
     * @param courseId
     */
    private void doResources(String courseId) {
        RequestParams params = new RequestParams();
        // The cookie saved by CookUtil.setCook after an earlier success is sent back here to keep
        // the server session.
        params.setHeader("Cookie", CookUtil.getCook(app));
        params.addBodyParameter("cmd", "course.learn");
        params.addBodyParameter("client", "cnmooc");
        params.addBodyParameter("course", courseId);
        params.addBodyParameter("session", sessionId);
        params.addBodyParameter("all", "1");
        // 参数签名
        List<String> list = new ArrayList<String>();
        list.add("course.learn");
        list.add("cnmooc");
        list.add(courseId);
        list.add(sessionId);
        list.add("1");
        list.add("signer@portal.example");
        String ss = "";
        // If hashing throws, ss stays empty and the request goes out with an empty sign.
        try {
            ss = SecurityUtils.setHashMD5List(list);
        } catch (Exception e) {
        }
        params.addBodyParameter("sign", ss.toLowerCase());

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,params, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // The progress dialog opened here is closed either in onFailure or at the
                        // end of resourcesAction, which covers every server reply.
                        app.showProgressDialog(CourseMainActivity.this);
                        LogUtil.i(TAG, "资源列表 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        LogUtil.d(TAG, "资源列表   返回： " + responseInfo.result);
                        // The cookie from the response is stored before parsing, so later requests
                        // use the newest session.
                        CookUtil.setCook(responseInfo, app);
                        resourcesAction(responseInfo.result);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On a transport failure the continue bar and list are hidden and the
                        // failure layout is shown in their place.
                        app.dismissProgressDialog();
                        Toast.makeText(CourseMainActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
                        continueLayout.setVisibility(View.GONE);
                        sourceLayout.setVisibility(View.GONE);
                        failurelayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * 资源列表
     *
     * @param result
     */
    public void resourcesAction(String result) {
        // The defaults mean unparsable JSON leaves returnCode empty and falls through to the last
        // branch, which shows the default error message.
        String returnCode = "";
        String returnMsg = "服务器或网络出现错误，请稍后再试~";
        JSONObject root = null;
        try {
            root = new JSONObject(result);
            // optString returns an empty string when "code" is missing, so equals below never sees
            // null.
            returnCode = root.optString("code");
            returnMsg = root.optString("message", returnMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only code 000000 leads to parsing; any exception from flushResources is caught here so
        // the progress dialog is still dismissed.
        if (returnCode.equals("000000")) {
            try {
                flushResources(root);
            } catch (Exception e) {
                Toast.makeText(this, "服务器数据错误！", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if ("000003".equals(returnCode)) {// Session
                                                 // Time
                                                 // Out
            Intent intent = new Intent("com.rentalor.zhitu.phone.Session_Time_Out_Action");
            sendBroadcast(intent);
        } else {
            // Any other code shows the server's message, or the default when "message" is absent;
            // 0 is the value of Toast.LENGTH_SHORT.
            Toast.makeText(this, returnMsg,0).show();
        }
        // Runs after every branch, so each reply closes the dialog opened in onStart.
        app.dismissProgressDialog();
    }

    /**
     * json转对象  刷新数据并更新数据显示
     *
     * @param root
     * @throws Exception
     */
    private void flushResources(JSONObject root) throws Exception {
        if (root != null) {
            // A missing "result" or "units" field makes the calls below throw, and resourcesAction
            // reports that as a server data error.
            JSONObject result = root.optJSONObject("result");
            JSONArray data = result.optJSONArray("units");
            // The chapter list is replaced wholesale, so the adapter built afterwards sees only
            // this response's tree.
            cInfo.chapters = new ArrayList<Chapter>();

            // lastItemId becomes lastLectureId, which the continue button later looks up in
            // StudyData under the key "lecture-" plus this id.
            cInfo.lastLectureId = result.optString("lastItemId");
            // course也需要跟新
            dbManager.updateCourseInfo(MyPreference.getLoginUserId(prefs),cInfo);

            for (int i = 0; i < data.length(); i++) {
                JSONObject chapJson = data.optJSONObject(i);
                // Each chapter is tagged with the login user id and course id so its database rows
                // are kept per user.
                Chapter chap = new Chapter(MyPreference.getLoginUserId(prefs), cInfo.id);
                chap.chapterId = chapJson.optString("unitId");
                chap.chapterNo = chapJson.optString("unitNo");
                chap.chapterName = chapJson.optString("unitName");
                cInfo.chapters.add(chap);
                JSONArray lessons = chapJson.optJSONArray("lessons");
                chap.section = new ArrayList<Section>();
                // A unit without a "lessons" array still becomes a chapter, with an empty section
                // list.
                if (lessons != null) {
                    for (int j = 0; j < lessons.length(); j++) {
                        JSONObject lessonsJson = lessons.optJSONObject(j);
                        Section section = new Section(MyPreference.getLoginUserId(prefs), cInfo.id, chap.chapterId);
                        section.sectionId = lessonsJson.optString("lessonId");
                        section.sectionNo = lessonsJson.optString("lessonNo");
                        section.sectionName = lessonsJson.optString("lessonName");
                        JSONArray lectures = lessonsJson.optJSONArray("items");
                        // A lesson without an "items" array is dropped; otherwise
                        // ParseHelper.parseLectures fills its lectures using cInfo and the section
                        // is added.
                        if (lectures != null) {
                            ParseHelper.parseLectures(lectures, section, cInfo);
                            chap.section.add(section);
                        }
                    }
                }
            }

            // An empty units array replaces the list with the "no course information" message;
            // lastPosition is not set by this parse, so the label uses whatever cInfo already
            // held.
            if (data != null) {
                if (data.length() == 0) {
                    continueLayout.setVisibility(View.GONE);
                    sourceLayout.setVisibility(View.GONE);
                    failurelayout.setVisibility(View.VISIBLE);
                    textView.setText("暂无课程信息");
                } else if (cInfo.lastPosition != null) {
                    continueTxt.setText("从" + cInfo.lastPosition + "继续学习");
                } else {
                    continueTxt.setText("继续学习");
                }
            }

            // The adapter is rebuilt over the new tree, which also resets the list's scroll
            // position.
            initSourseDataView();

            // 数据库保存数据 和 比对数据
            new Thread(new Runnable() {
                public void run() {
                    checkUpdate(MyPreference.getLoginUserId(prefs), cInfo.chapters);
                }
            }).start();
        } else {
            return;
        }
    }

    /**
     * Created and registered in onCreate and unregistered in onDestroy.
     */
    MyBroadcastReceiver receiver;

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reload reruns initData in full, which also reruns initView and rebinds the list.
            initData();
        }
    }

    /**
     * 初始化UI
     */
    private void initView() {
        // AnimationUtils是动画工具类
        upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
        downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
        upanimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                coverLayout.setVisibility(View.GONE);
            }
        });

        // head View
        coverLayout = (RelativeLayout) findViewById(R.id.coursemain_coverlayout);
        // Height is three quarters of the width; a 1080-pixel-wide screen gives an 810-pixel-high
        // cover.
        coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(app.screenWidth, (int) (app.screenWidth * 0.75)));
        final ImageView coverImg = (ImageView) findViewById(R.id.coursemain_coverimg);

        // load Img
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The same drawable is shown while loading, for an empty URI and on failure, and images
        // are cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.course_suf)
                .showImageForEmptyUri(R.drawable.course_suf).showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).build();// 不进行圆角设置为原始图像
        // initView expects the Intent to have carried coverUrl, because url.contains is called on
        // it directly.
        url = coverUrl;
        // A cover URL containing "http" is used as is. Anything else is treated as a path relative
        // to Constants.Http_RentaLor.
        if (url.contains("http")) {
            imageLoader.displayImage(url, coverImg, options);
        } else {
            imageLoader.displayImage(Constants.Http_RentaLor + url, coverImg, options);
        }

        sourceLayout = (LinearLayout) findViewById(R.id.coursemain_source_layout);
        // content listview
        contentListView = (ListView) findViewById(R.id.content_list);
        // The scroll listener collapses the header once the list leaves its first row and restores
        // it at the top.
        contentListView.setOnScrollListener(new ContentOnScrollListener());

        // continue View
        continueLayout = (RelativeLayout) findViewById(R.id.coursemain_continue);
        // Clicks on the continue bar, buttons and share layout all go to onClick, which dispatches
        // by view id.
        continueLayout.setOnClickListener(this);
        continueTxt = (TextView) findViewById(R.id.position_txt);

        coursemaindescriptBtn = (Button) findViewById(R.id.coursemain_descript);
        // deleteall Dialog
        final Button deleteallBtn = (Button) findViewById(R.id.coursemain_deleteall);

        // 课程名称
        TextView courseNameTxt = (TextView)findViewById(R.id.course_name_txt);
        courseNameTxt.setText(cInfo.courseName);

        // 老师名字
        TextView teacherNameTxt = (TextView)findViewById(R.id.coursemain_techname);
        teacherNameTxt.setText(this.teacherName);

        coursemaindescriptBtn.setOnClickListener(this);
        deleteallBtn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.button1);
        btn.setOnClickListener(this);

        Button pauseBtn = (Button)findViewById(R.id.video_pause_btn);
        pauseBtn.setOnClickListener(this);

        coursemain_list_title = (RelativeLayout) findViewById(R.id.coursemain_list_title);
        // Shown in place of the list when the request fails or the course has no units.
        failurelayout = (RelativeLayout) findViewById(R.id.failurelayout);

        sharelayout = (RelativeLayout) findViewById(R.id.sharelayout);
        sharelayout.setOnClickListener(this);

        // Text inside the empty-course state; flushResources sets it when the units array is
        // empty.
        textView = (TextView) findViewById(R.id.textViewcontext);
    }

    /**
     * 课程内使用的点击监听，包括片花播放、全部下载、继续学习、分享和删除下载资源
     */
    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id; ids that are not listed are ignored.
        switch (v.getId()) {
        case R.id.video_pause_btn:
            // The trailer needs a network connection in every case; without one only a toast is
            // shown.
            if(CommonUtil.isNetworkAvilable(getApplicationContext())){
                // When settingwifi is on, the trailer plays on any network without asking.
                if(app.settingwifi == true){
                    if (StringUtil.isEmpty(cInfo.courseVideoUrl)) {
                        Toast.makeText(CourseMainActivity.this, "片花无法播放，请联系管理员~",Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(CourseMainActivity.this, VideoPlayActivity.class);
                        intent.putExtra("uid", cInfo.courseVideoUrl);
                        startActivity(intent);
                    }
                }else{
                    // Otherwise, on a non-WiFi network the user must confirm before playback
                    // starts.
                    if (!app.isWiFiActive(this)) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(this, app);
                        builder.setMessage("当前不是WiFi网络，如需移动播放请到设置界面打开开关");
                        builder.setTitle("提示");
                        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (StringUtil.isEmpty(cInfo.courseVideoUrl)) {
                                            Toast.makeText(CourseMainActivity.this, "片花无法播放，请联系管理员~", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Intent intent = new Intent(CourseMainActivity.this, VideoPlayActivity.class);
                                            intent.putExtra("uid", cInfo.courseVideoUrl);
                                            startActivity(intent);
                                        }
                                    }
                                });
                        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }else{
                        if (StringUtil.isEmpty(cInfo.courseVideoUrl)) {
                            Toast.makeText(CourseMainActivity.this, "片花无法播放，请联系管理员~",Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(CourseMainActivity.this, VideoPlayActivity.class);
                            intent.putExtra("uid", cInfo.courseVideoUrl);
                            startActivity(intent);
                        }
                    }
                }
            }else {
                Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();;
            }
            break;

        // Download-all only sets a flag on the adapter and redraws; the downloads are started by
        // the adapter when it draws its rows.
        case R.id.button1:
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("确定要下载课程内所有资源?")
                    .setPositiveButton(
                            "确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    contentAdapter.alldownload = true;
                                    contentAdapter.notifyDataSetChanged();
                                    // -1 is the value of Activity.RESULT_OK, returned to a caller
                                    // that started this screen for a result.
                                    setResult(-1);
                                }
                            });
            dialog.setNegativeButton("取消", null);
            dialog.create().show();
            break;
        case R.id.sharelayout:
            share();
            break;
        case R.id.coursemain_continue:
            // The key is built from the last item id, so lastItemId 42 gives "lecture-42"; when no
            // lecture is stored under that key the tap does nothing.
            Lecture continueLecture = app.sd.getLecture("lecture-" + cInfo.lastLectureId);
            if (continueLecture != null) {
                // The lecture opens when its downStatus is 3 or when the network is up; otherwise
                // a toast asks the user to check the connection.
                if (continueLecture.downStatus == 3
                        || CommonUtil.isNetworkAvilable(getApplicationContext())) {
                    // app.sd.make receives the lecture before the study screen starts.
                    app.sd.make(continueLecture);
                    startStudyActivity(continueLecture);
                    StatService.onEvent(getApplicationContext(), "continue_study_event", "click", 1);
                } else {
                    Toast.makeText(CourseMainActivity.this, "请检查网络连接!",Toast.LENGTH_SHORT).show();
                }
            }
            break;

        // Deletion happens only after the user confirms; removeAll does the work.
        case R.id.coursemain_deleteall:
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(CourseMainActivity.this)
                    .setTitle("删除本课程的所有下载资源吗?")
                    .setPositiveButton(
                            "确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeAll();
                                }
                            });
            deleteDialog.setNegativeButton("取消", null);
            deleteDialog.create().show();
            break;
        }
    }

    //分享
    private void share() {
        // ShareSDK is initialised before the OnekeyShare panel is built and shown.
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.zhitu_logo,getString(R.string.app_name));
        oks.setTitle("分享“XXXX”，邀请新朋友，好礼等你拿！");
        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://www.baidu.com");
        // text是分享文本
        oks.setText("我是一个小青蛙，呱呱呱呱呱text  http://www.baidu.com");
        oks.setUrl("http://www.baidu.com");

        // 分享的图片
        oks.setImagePath(app.TEST_IMAGE);

        oks.setComment("分享“XXXX”，邀请新朋友，好礼等你拿！");
        oks.setSite(getString(R.string.app_name));
        oks.setVenueName("知途教育云");

        // 启动分享
        oks.show(CourseMainActivity.this);
    }

    /**
     * A new adapter is created on every call, so any row state kept in the old adapter is dropped.
     */
    private void initSourseDataView() {
        contentAdapter = new ContentSelectedAdapter(this, cInfo);
        contentListView.setAdapter(contentAdapter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A non-empty app.sd.cList triggers one redraw and is then cleared, so the next restart
        // redraws only if something adds entries again.
        if (app.sd.cList.size() > 0) {
            contentAdapter.notifyDataSetChanged();
            app.sd.cList.clear();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 返回时，备份内存中下载进度信息
        if (app.sd != null) {
            app.sd.clean();
        }
        try {
            // The download list is backed up only when the adapter was created, that is, only
            // after data was bound; a DbException is logged rather than thrown.
            if (contentAdapter != null && downloadManager != null) {
                downloadManager.backupDownloadInfoList();
            }
        } catch (DbException e) {
            LogUtils.e(e.getMessage(), e);
        }
        // Pairs with the registration in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 检查更新，保存到本地数据库
     *
     * @param userId
     * @param chapters
     */
    private void checkUpdate(long userId, List<Chapter> chapters) {
        boolean hasResourceChanged = false;
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            // Each chapter, section and lecture is inserted or updated depending on whether a row
            // already exists for this user, course and session.
            Boolean hasCha = dbManager.isExistChapter(userId, courseId,
                    sessionId, chapter.chapterId);
            if (hasCha) {
                dbManager.updateChapter(chapter, userId);
            } else {
                dbManager.addChapter(chapter, userId, courseId, sessionId);
            }
            for (int j = 0; j < chapter.section.size(); j++) {
                Section section = chapter.section.get(j);
                Boolean hasSection = dbManager.isExistSection(userId, courseId,
                        sessionId, chapter.chapterId, section.sectionId);
                if (hasSection) {
                    dbManager.updateSection(chapter.chapterId, userId, section);
                } else {
                    dbManager.addSection(chapter.chapterId, userId, courseId,
                            sessionId, section);
                }
                // section.lectures is read without a null check; flushResources adds only sections
                // that had an "items" array.
                for (int k = 0; k < section.lectures.size(); k++) {

                    Lecture lecture = section.lectures.get(k);
                    Boolean hasLec = dbManager.isExistLecture(
                            section.userId, courseId, sessionId,
                            section.chapterId, section.sectionId,
                            lecture.lectureId);
                    if (hasLec) {
                        // isExistLectureRes returns the stored resource URL; when it is empty or
                        // differs from the new one, for example stored a.mp4 against new b.mp4,
                        // the row is updated with the true flag and both local files are deleted.
                        String url = dbManager.isExistLectureRes(section.userId, courseId, sessionId, section.chapterId, section.sectionId, lecture.lectureId);
                        if (url.equals("") || !url.equals(lecture.url)) {
                            dbManager.updateLecture(lecture, userId, courseId, sessionId, section.chapterId, section.sectionId, true);
                            // 如果资源的URL不同，删除文件！
                            FileUtil.delFile(lecture.filePath);
                            FileUtil.delFile(lecture.cacheFilePath);

                            hasResourceChanged = true;
                        } else {
                            // Same URL: the row is updated with the false flag and the downloaded
                            // files are kept.
                            dbManager.updateLecture(lecture, userId, courseId,
                                    sessionId, section.chapterId,
                                    section.sectionId, false);
                        }
                    } else {
                        dbManager.addLecture(lecture, userId, courseId,
                                sessionId, section.chapterId, section.sectionId);

                    }
                    if (lecture.subList != null && lecture.subList.size() != 0) {
                        // The existence check is per lecture, not per subtitle entry, so it is
                        // made once: a lecture without subtitle rows gets all of its entries.
                        Boolean hasLecSub = dbManager.isExistLectureSub(
                                section.userId, courseId, sessionId,
                                section.chapterId, section.sectionId,
                                lecture.lectureId);
                        for (int s = 0; s < lecture.subList.size(); s++) {
                            Map<String, String> subMap = lecture.subList.get(s);
                            // Entries are added only when the lecture had no subtitle rows; the
                            // label, code and url values come from each entry's map, with an empty
                            // string between label and code.
                            if (!hasLecSub) {
                                dbManager.addSubtitle(userId, lecture,
                                        subMap.get("label"), "",
                                        subMap.get("code"), subMap.get("url"));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 更新数据库中的下载状态
     *
     * @param lecture
     */
    public void updateLecture(Lecture lecture) {
        // Persists the lecture's current download status and file path for the login user.
        dbManager.updateLectureDownloadStatus(
                MyPreference.getLoginUserId(prefs), lecture.lectureId,
                lecture.downStatus, lecture.filePath);
    }

    /**
     * 删除全部，并更新数据库状态
     */
    private void removeAll() {
        // The adapter removes the files and rows, then a stat event is logged and RESULT_OK is set
        // for the caller.
        contentAdapter.removeAll();
        StatService.onEvent(getApplicationContext(), "lecture_operate_event", "course_all_delete", 1);
        setResult(-1);
    }

    /**
     * 百度统计start
     */
    @Override
    protected void onResume() {
        super.onResume();
        // StatService.onResume here and StatService.onPause below are paired so each visit to this
        // screen is timed.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * 跳转到点击对应资源的activity
     *
     * @param lecture
     */
    public void startStudyActivity(Lecture lecture) {
        // The target screen depends on itemType, with the codes given below.
        Intent intent = null;
        // 10: 视频, 20: PDF, 50: 测验
        if (lecture.itemType == 10) {
            // Both branches open NewVideoOnLineActivity, so downStatus does not change the target.
            if (lecture.downStatus == 3) {
                intent = new Intent(CourseMainActivity.this, NewVideoOnLineActivity.class);
            } else {
                intent = new Intent(CourseMainActivity.this, NewVideoOnLineActivity.class);
            }
        } else if (lecture.itemType == 20) {
            intent = new Intent(CourseMainActivity.this, PDFActivity.class);
        } else if (lecture.itemType == 50) {
            // A test needs the network; without it a dialog is shown and nothing is started.
            if (!CommonUtil.isNetworkAvilable(CourseMainActivity.this)) {
                showNoNetWorkDialog(CourseMainActivity.this);
                return;
            }
            intent = new Intent(CourseMainActivity.this, TestActivity.class);
            intent.putExtra("itemId", lecture.lectureId);
            // The test screen gets the lecture id as itemId and withkey set to "0".
            intent.putExtra("withkey", "0");
        } else {
            // Any other item type shows a notice instead of opening a screen.
            CustomDialog.Builder builder = new CustomDialog.Builder(CourseMainActivity.this,app);
            builder.setMessage("该资源需要在电脑才能完成。请打开电脑浏览器，访问好大学在线的官方网站www.course-site.example!");
            builder.setTitle("提示");

            builder.setPositiveButton("确定",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            return;
        }
        // Every branch that leaves intent null has already returned, so intent is set here.
        startActivity(intent);
    }

    public void showNoNetWorkDialog(Context context) {
        // The dialog cannot be cancelled by tapping outside; only its single button closes it.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(context);
        dialog.setTitle("对不起");
        dialog.setMessage("网络不可用，请检查网络连接");
        dialog.setPositiveButton("知道了",null);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 重写返回键 回到HomeActivity界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and opens HomeActivity with a custom transition; returning
        // true consumes the key, and other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //返回键
            Intent intent = new Intent(this,HomeActivity.class);
            this.finish();
            startActivity(intent);
            overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
            return true;
        }
        return super.onKeyDown(keyCode, event ) ;
    }

    // ListView 滚动时监听
    class ContentOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the idle state is handled: the header collapses when the first visible row is
            // not row 0 and the cover is visible, and expands when back at row 0 and the cover is
            // GONE.
            int firstVisibalePosition = contentListView.getFirstVisiblePosition();
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (firstVisibalePosition != 0 && coverLayout.getVisibility() == View.VISIBLE) {
                    coverLayout.startAnimation(upanimation);
                    sourceLayout.startAnimation(upanimation);
                } else if (firstVisibalePosition == 0
                        && coverLayout.getVisibility() == View.GONE) {
                    coverLayout.startAnimation(downanimation);
                    // On expand the cover is made visible at once, while on collapse it is hidden
                    // by the up animation's end listener; sourceLayout is animated but its
                    // visibility is never changed here.
                    coverLayout.setVisibility(View.VISIBLE);
                    sourceLayout.startAnimation(downanimation);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    }
}
