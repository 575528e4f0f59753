/*
 * Shows the settings screen inside HomeActivity and keeps two on/off settings and the login
 * shortcuts working. onCreate caches the host activity, the application, the default
 * SharedPreferences and the logged-in user's download manager, and onActivityCreated relies on all
 * of them. onActivityCreated reads two flags stored as "0"/"1" strings under one preference group,
 * sets the two switches from them, and then attaches the listeners. Switch changes are written
 * both to the preference store and to application fields that other screens read; for example,
 * AudioActivity checks settingnext when a lecture ends. onClick picks an action by view id: a
 * logout confirmation, the about screen, the feedback screen, or an external view intent.
 */
package com.rentalor.zhitu.phone.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.logic.download.DownloadManager;
import com.rentalor.zhitu.phone.service.DownloadService;
import com.rentalor.zhitu.phone.ui.AboutActivity;
import com.rentalor.zhitu.phone.ui.FeedbackActivity;
import com.rentalor.zhitu.phone.ui.HomeActivity;
import com.rentalor.zhitu.phone.widget.PreferenceUtil;
import com.rentalor.zhitu.phone.widget.SwitchButton;
import com.lidroid.xutils.exception.DbException;

public class SettingFragment extends Fragment implements android.view.View.OnClickListener {

    private HomeActivity mActivity;
    private ZhituApplication app;

    private View myParent;
    private RelativeLayout aboutLay;
    private RelativeLayout adviceLay;
    private Button exitLay;
    private ImageView headImg;
    public RelativeLayout zanlayout;
    private SwitchButton nextBtn;
    private SwitchButton wifiBtn;
    private Button deleteAllBtn;
    public DownloadManager downloadManager;

    private SharedPreferences prefs;

    /**
     * Preference group name passed to PreferenceUtil for both flags; the stored values are the
     * strings "1" for on and "0" for off.
     */
    private String Tag = "Setting";
    /**
     * Filled once in onActivityCreated; later switch changes go straight to the store and the
     * application, not to these fields.
     */
    private String tagnext = "";
    private String tagwifi = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a HomeActivity; any other host throws
        // ClassCastException here.
        mActivity = (HomeActivity) getActivity();
        app = (ZhituApplication) mActivity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The manager is fetched for the stored login user id, so stopAllDownload below acts on
        // that user's downloads.
        downloadManager = DownloadService.getDownloadManager(mActivity,
                MyPreference.getLoginUserId(prefs));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root element's layout parameters are not applied
        // from the container.
        return inflater.inflate(R.layout.settingnew, null);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the view made in onCreateView, which runs before onActivityCreated, so
        // it is not null here.
        myParent = getView();
        nextBtn = (SwitchButton) myParent.findViewById(R.id.nextswitchbtn);
        wifiBtn = (SwitchButton) myParent.findViewById(R.id.wifiswitchbtn);

        // A missing key falls back to "0", so with no saved value both switches start off.
        tagnext = PreferenceUtil.getValue(mActivity, Tag, app.nextTag, "0");
        tagwifi = PreferenceUtil.getValue(mActivity, Tag, app.wifiTag, "0");

        // Only the exact string "1" counts as on; any other stored value turns the switch off.
        if (tagnext.equals("1")) {
            nextBtn.setChecked(true);
        } else {
            nextBtn.setChecked(false);
        }

        if (tagwifi.equals("1")) {
            wifiBtn.setChecked(true);

            // The stored wifi flag is also copied into the application at startup, so code reading
            // app.settingwifi sees it before the switch is touched.
            app.settingwifi = true;
        } else {
            wifiBtn.setChecked(false);
            app.settingwifi = false;
        }

        aboutLay = (RelativeLayout) myParent.findViewById(R.id.about_layout);
        exitLay = (Button) myParent.findViewById(R.id.button1);
        String loginPerson = MyPreference.getLoginUserName(prefs);
        // The label puts the stored login user name in parentheses before the exit text.
        exitLay.setText("(" + loginPerson + ")  退出");
        exitLay.setOnClickListener(this);
        zanlayout= (RelativeLayout) myParent.findViewById(R.id.dianzanlayout);
        zanlayout.setOnClickListener(this);

        aboutLay.setOnClickListener(this);
        adviceLay = (RelativeLayout) myParent.findViewById(R.id.advice_layout);
        adviceLay.setOnClickListener(this);

        // Listeners are attached only after setChecked above, so restoring the saved state neither
        // saves again nor stops downloads.
        nextBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The application field changes at once for the running session; the string is
                // saved so the next start restores it.
                app.settingnext = isChecked;
                if (isChecked) {
                    PreferenceUtil.saveValue(mActivity, Tag, app.nextTag, "1");
                } else {
                    PreferenceUtil.saveValue(mActivity, Tag, app.nextTag, "0");
                }
            }
        });

        wifiBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                app.settingwifi = isChecked;
                if (isChecked) {
                    PreferenceUtil.saveValue(mActivity, Tag, app.wifiTag, "1");
                } else {
                    PreferenceUtil.saveValue(mActivity, Tag, app.wifiTag, "0");
                }
                // 如果给WIFI设置,则立即停止正在下载的项目
                try {
                    // Every change of the wifi switch, on or off, stops all downloads; a
                    // DbException is only printed, and the flag already saved stays saved.
                    downloadManager.stopAllDownload();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Ids not listed fall to default and do nothing.
        switch (v.getId()) {

            case R.id.button1:
                // Logout runs only from the positive button; the negative button has no listener
                // and only closes the dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle("确定要退出吗?")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //删除登录信息
                                        MyPreference.setLogout(PreferenceManager
                                                .getDefaultSharedPreferences(mActivity.getApplicationContext()));
                                        //清除所有存放在app里的类目列表信息
                                        mActivity.app.categoryList.clear();
                                        //销毁activity
                                        mActivity.finish();
                                        //跳转到登陆页
                                        Intent intent = new Intent(mActivity, LaucherActivity.class);
                                        startActivity(intent);
                                        mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
                                    }
                                }).setNegativeButton("取消", null).create().show();

                break;

            case R.id.about_layout:
                intent = new Intent(mActivity, AboutActivity.class);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
                // Records one "about_us_event" click with StatService each time the about screen
                // is opened.
                StatService.onEvent(mActivity.getApplicationContext(), "about_us_event", "click", 1);
                break;

            case R.id.advice_layout:
                startActivity(new Intent(mActivity, FeedbackActivity.class));
                break;

            case R.id.dianzanlayout:
                // ACTION_VIEW with a fixed web address lets the system choose which app opens the
                // page.
                Intent zanintent = new Intent();
                zanintent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://zhushou.360.cn/detail/index/soft_id/928405");
                zanintent.setData(content_url);
                startActivity(zanintent);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is released here beyond the superclass behaviour.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

}
