/*
 * Builds the side menu of HomeActivity and turns taps on it into title-bar changes and content
 * swaps. onActivityCreated finds the menu rows and the host's title areas, sends all their clicks
 * to onClick, and shows the stored user name and avatar. onClick changes the host's public title
 * views and the row highlights, and may build a new fragment that switchFragment passes to
 * HomeActivity.switchContent. The value from MyPreference.getLoginSpoc decides whether the title
 * can toggle between two MoreCourseFragment lists; isSchool tracks which of the two is shown.
 * Logging out clears the stored login and the session headers, finishes the host and starts
 * LaucherActivity.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.ui.home.MoreCourseFragment;
import com.rentalor.zhitu.phone.ui.home.MyCourseFragment;
import com.rentalor.zhitu.phone.ui.home.SettingFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class MenuFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * True while MoreCourseFragment(1) is shown under the title 本校课程; the layout_title2 tap reads
	 * it to pick the other list and then flips it.
	 */
	public boolean isSchool = true;
	
	public ZhituApplication app;
	/**
	 * The host activity; onClick reads and changes its public views (title, titleLayout,
	 * titleLayout2, smBtn, searchBtn) directly.
	 */
	public HomeActivity menuActivity;
	public SharedPreferences prefs;
	
	public RelativeLayout moreCourseLay;
	
	public RelativeLayout myCourseLay;
	
	public RelativeLayout setting;

	public RelativeLayout out;
	
	public TextView menuheadName;
	
	public ImageView menuHeadImg;
	
	
	/**
	 * Fields are set directly, not through arguments; a fragment recreated by the system gets all
	 * three again in onActivityCreated.
	 */
	public static MenuFragment getInstance(ZhituApplication app,HomeActivity menuActivity, SharedPreferences prefs ){
		MenuFragment fileViewFragment = new MenuFragment();
		fileViewFragment.app=app;
		fileViewFragment.menuActivity = menuActivity;
		fileViewFragment.prefs=prefs;
		return fileViewFragment;
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with a null parent, and the menu rows are looked up through the
		// activity in onActivityCreated, so their ids must not clash with others in the host's
		// layout.
		return inflater.inflate(R.layout.home_left_menu, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// All three fields are read again from the activity, so they are set even when the
		// fragment was recreated without getInstance.
		menuActivity = (HomeActivity)getActivity();
		app = (ZhituApplication) menuActivity.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(menuActivity);
		
		myCourseLay = (RelativeLayout) menuActivity.findViewById(R.id.menu_mycourse);
		moreCourseLay = (RelativeLayout) menuActivity.findViewById(R.id.menu_morecourse);
		setting = (RelativeLayout) menuActivity.findViewById(R.id.menu_setting);
		out  = (RelativeLayout) menuActivity.findViewById(R.id.menu_out);
		menuHeadImg = (ImageView) menuActivity.findViewById(R.id.menu_head_img);
		menuheadName = (TextView) menuActivity.findViewById(R.id.menu_head_name);
		// Appending "" means a null name is shown as the text "null" instead of being passed to
		// setText as null.
		menuheadName.setText(MyPreference.getLoginUserName(prefs)+"");
		
		out.setOnClickListener(this);
		myCourseLay.setOnClickListener(this);
		moreCourseLay.setOnClickListener(this);
		setting.setOnClickListener(this);
		// Both title areas come to this handler. titleLayout starts out not clickable and becomes
		// clickable only when the more-course row is opened with the login flag equal to 1.
		menuActivity.titleLayout2.setOnClickListener(this);
		menuActivity.titleLayout.setOnClickListener(this);
		menuActivity.titleLayout.setClickable(false);
		
		// The avatar drawable is shown while loading, for an empty URI and on failure; loaded
		// images are cached in memory and on disc.
		DisplayImageOptions	headImgOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar).showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.displayer(new SimpleBitmapDisplayer()).build();
		// A head image value containing "http" is used as a full URL; anything else is treated as
		// a path under Constants.Http_RentaLor.
		if(MyPreference.getLoginUserHeadImg(prefs).contains("http")){
			ImageLoader.getInstance().displayImage(MyPreference.getLoginUserHeadImg(prefs), menuHeadImg, headImgOptions);
		}else{
			ImageLoader.getInstance().displayImage(Constants.Http_RentaLor+MyPreference.getLoginUserHeadImg(prefs), menuHeadImg, headImgOptions);
		}

		
	}

	@Override
	public void onClick(View v) {
		// Stays null for taps that only change the title bar, show a toast or open the dialog, so
		// no fragment switch happens for them.
		Fragment newContent = null;
			switch (v.getId()) {
			case R.id.titlelayout:
				
				// The dropdown opens or closes only when the flag equals 1; 8 is View.GONE and 0
				// is View.VISIBLE.
				if(MyPreference.getLoginSpoc(prefs)==1){
					if (menuActivity.titleLayout2.isShown()) {
						menuActivity.titleLayout2.setVisibility(8);
					}
					else {
						menuActivity.titleLayout2.setVisibility(0);
					}
				}
				break;
			case R.id.layout_title2:{
				// The two titles swap. For example, while isSchool is true the title reads 本校课程; a
				// tap sets it to 好大学课程, hides the dropdown, loads MoreCourseFragment(0) and sets
				// isSchool to false.
				if (isSchool) {
					menuActivity.title.setText("好大学课程");
					menuActivity.textViewtitle2.setText("本校课程");
					menuActivity.titleLayout2.setVisibility(8);
					newContent = new MoreCourseFragment(0);
					isSchool = false;
				}else {
					menuActivity.title.setText("本校课程");
					menuActivity.textViewtitle2.setText("好大学课程");
					menuActivity.titleLayout2.setVisibility(8);
					newContent = new MoreCourseFragment(1);
					isSchool = true;
				}
				
			}
				
				break;
			case R.id.menu_mycourse:
				menuActivity.titleLayout2.setVisibility(8);
				menuActivity.titleImageView.setVisibility(8);
				menuActivity.titleLayout.setClickable(false);
				menuActivity.title.setText("我的课程");
				menuActivity.smBtn.setVisibility(View.VISIBLE);
				menuActivity.searchBtn.setVisibility(View.GONE);
				// Only the tapped row keeps the selected background; background resource 0 clears
				// it on the other two rows.
				setting.setBackgroundResource(0);
				myCourseLay.setBackgroundResource(R.drawable.mycourses_left_selected);
				moreCourseLay.setBackgroundResource(0);
				newContent = new MyCourseFragment();
				
				break;
			case R.id.menu_morecourse:
				// Without a network connection only a toast is shown, newContent stays null, and
				// the highlights and title stay as they were.
				if(!app.isNetworkAvalible(menuActivity)){
					Toast.makeText(menuActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				}else{
					menuActivity.smBtn.setVisibility(View.GONE);
					menuActivity.searchBtn.setVisibility(View.VISIBLE);
					setting.setBackgroundResource(0);
					myCourseLay.setBackgroundResource(0);
					moreCourseLay.setBackgroundResource(R.drawable.mycourses_left_selected);
					// With the flag equal to 1 the school list (type 1) opens with a clickable
					// title for toggling, and isSchool is reset to match it; otherwise list type 0
					// opens with a fixed title. The breaks inside the branches leave the switch
					// the same way as the break after them.
					if(MyPreference.getLoginSpoc(prefs)==1){
						menuActivity.titleImageView.setVisibility(View.VISIBLE);
						menuActivity.titleLayout.setClickable(true);
						menuActivity.title.setText("本校课程");
						menuActivity.textViewtitle2.setText("好大学课程");
						isSchool = true;
						newContent = new MoreCourseFragment(1);
						break;
					}else{
						menuActivity.title.setText("好大学课程");
						newContent = new MoreCourseFragment(0);
						break;
					}
				}
				break;
			case R.id.menu_setting:
				menuActivity.titleLayout2.setVisibility(8);
				menuActivity.titleImageView.setVisibility(8);
				menuActivity.titleLayout.setClickable(false);
				menuActivity.title.setText("应用设置");
				menuActivity.searchBtn.setVisibility(View.GONE);
				menuActivity.smBtn.setVisibility(View.GONE);
				setting.setBackgroundResource(R.drawable.mycourses_left_selected);
				myCourseLay.setBackgroundResource(0);
				moreCourseLay.setBackgroundResource(0);
				newContent = new SettingFragment();
				
				break;
			case R.id.menu_out:
				// The negative button has a null listener, so it only dismisses the dialog.
				new AlertDialog.Builder(menuActivity).setTitle("确定要退出吗?"). 
				 setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
				// 点击“确认”后的操作 
					MyPreference.setLogout(PreferenceManager.getDefaultSharedPreferences(menuActivity.getApplicationContext()));
					app.headSession.clear();
					MyPreference.setLogout(prefs);
					MyPreference.setKeyout(prefs);
					// The host is finished before the launcher starts, and the transition override
					// applies to that start.
					menuActivity.finish();
					Intent intent = new Intent(menuActivity,LaucherActivity.class);
					startActivity(intent);
					menuActivity.overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				}
				
				}) 
				 .setNegativeButton("取消", null) 
				 .create() 
				 .show(); 
				break;
			default:
				break;
			}
			if (newContent != null)
				switchFragment(newContent);
	}
	
	/*
	 * 修改Fragment
	 */
	private void switchFragment(Fragment fragment) {
		// getActivity is null once the fragment is detached, so the switch is skipped; only a
		// HomeActivity host receives the new content.
		if (getActivity() == null)
			return;
		if (getActivity() instanceof HomeActivity) {
			HomeActivity fca = (HomeActivity) getActivity();
			fca.switchContent(fragment);
		} 
	}
}
