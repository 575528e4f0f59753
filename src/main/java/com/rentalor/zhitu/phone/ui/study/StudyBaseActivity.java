/*
 * Base activity for study screens. onCreate collects the application, a database helper, default
 * preferences and a log object, registers a receiver for the next-step broadcast, and keeps the
 * lecture that app.sd.getCurLecture returns. Subclasses call initBaseView to fill the chapter and
 * lecture header and wire the previous and next buttons. Those buttons move app.sd.point and
 * replace this activity with one chosen from the lecture's itemType and downStatus. When the
 * broadcast reports success, flushNext marks lectures done and opens the next one, or offers to
 * leave; progress and log methods send signed POSTs and also write to the local database.
 */
package com.rentalor.zhitu.phone.ui.study;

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
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.MyLog;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyBaseActivity extends Activity {

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	private StudyReceiver studyReceiver;

	/**
	 * Read only to get the logged-in user id that keys every database write here.
	 */
	private SharedPreferences prefs;

	protected DbManager dbManager;

	protected RelativeLayout indicateLayout;

	// 上下课按钮控制layout
	protected RelativeLayout upDownLayout;

	/**
	 * Taken once in onCreate and read by initBaseView, so it does not follow later moves of
	 * app.sd.point.
	 */
	protected Lecture lecture;

	protected ZhituApplication app;

	// 日志类
	public MyLog log;

	private final String TAG = "StudyBaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ZhituApplication) getApplication();
		dbManager = new DbManager(getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The device fields read from this object go into the log upload body and into its
		// signature.
		log = app.getIphoneSystem();

		studyReceiver = new StudyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rentalor.zhitu.phone.Can_Next_Action");
		// Only this one action is handled; its backFromServer extra must be a JSON string, which
		// is passed to flushNext.
		registerReceiver(studyReceiver, filter);

		// 记录当前课时
		lecture = app.sd.getCurLecture();

	}

	class StudyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rentalor.zhitu.phone.Can_Next_Action".equals(action)) {
				flushNext(intent.getStringExtra("backFromServer"));
			}
		}
	}

	private void flushNext(String backFromServer) {
		try {
			// Parse errors are caught and printed. Any returnCode other than 200 leaves everything
			// unchanged, including the progress dialog.
			JSONObject root = new JSONObject(backFromServer);

			if (root.optInt("returnCode") == 200) {
				app.dismissProgressDialog();

				JSONObject data = root.optJSONObject("data");

				boolean canLearning = data.optBoolean("canLearning", false);
				 
				//当能学习情况下
				if (canLearning) {
					// The scan starts at the current point itself and moves forward. Each tag
					// containing "lecture" gets status 1 in memory, in the change list and in the
					// database, and the first tag containing "chapter" opens the lecture
					// getCurLecture returns. Example: tags lecture, lecture, chapter from point
					// onward mark two lectures, then open one.
					int i = app.sd.point;
					while (true) {
						String key = app.sd.getTag(i);
						if (key.contains("chapter")) {
							showNextLecture(app.sd.getCurLecture());
							return;
						}

						if (key.contains("lecture")) {
							Lecture lec = app.sd.getLecture(key);
							lec.status = 1;
							app.sd.addChangeLecture(lec.lectureId);
							dbManager.updateLectureStatus(
									MyPreference.getLoginUserId(prefs),
									lec.lectureId, 1);
						}

						i++;
					}
				} else {
					nextNot();
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 不给看下一个课时的处理
	private void nextNot() {
		// Confirm finishes this activity; cancel decrements app.sd.point and keeps the activity
		// open.
		new AlertDialog.Builder(this)
				.setTitle("未满足进入下一章的学习条件,将返回课程目录页面")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.sd.point--;
					}

				}).create().show();
	}

	// 基类控制 初始化
	protected void initBaseView() {
		// Must run after the content view is set, because it looks up these ids and calls setText
		// on them. It also relies on lecture having been set in onCreate.
		indicateLayout = (RelativeLayout) findViewById(R.id.study_indicate_layout);
		upDownLayout = (RelativeLayout) findViewById(R.id.up_down_control_lt);

		TextView chapterNo = (TextView) findViewById(R.id.chapter_no_txt);
		chapterNo.setText("第" + lecture.chapterNo + "章");

		TextView lectureNo = (TextView) findViewById(R.id.lecture_no_txt);
		lectureNo.setText("第" + lecture.sectionNo + "讲");

		TextView lectureName = (TextView) findViewById(R.id.lecture_name_txt);
		lectureName.setText(lecture.lectureName);

		findViewById(R.id.last_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toLastLecture();
					}
				});

		findViewById(R.id.next_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toNextLecture();
					}
				});
	}

	// 跳到上一个课时
	protected void toLastLecture() {

		// The point is stepped back before it is checked: from 0 it goes to -1, the toast shows,
		// and it is restored to 0. Entries whose tag lacks "lecture", and lectures whose itemType
		// is neither 10 nor 20, are skipped by recursing, which steps back once more.
		app.sd.point--;
		if (app.sd.point < 0) {
			Toast.makeText(this, "上面没有数据了~~", Toast.LENGTH_SHORT).show();
			app.sd.point++;
		} else {
			if (app.sd.getCur().contains("lecture")) {
				Lecture lec = app.sd.getCurLecture();
				Intent intent;
				// itemType 10 with downStatus 3 opens the offline video activity, 10 with any
				// other downStatus opens the online one, and 20 opens PDFActivity.
				if (lec.itemType == 10) {
					if ( lec.downStatus == 3 ) {
						intent = new Intent(this, NewVideoOffLineActivity.class);
					 
					} else{
						intent = new Intent(this, NewVideoOnLineActivity.class);	 
					}
				} else if (lec.itemType == 20) {
					intent = new Intent(this, PDFActivity.class);
				} else {
					toLastLecture();
					return;
				}
				// This activity finishes before the new one starts. The 800 ms sleep runs between
				// the two calls, on the thread that handled the click.
				finish();
				 try {
					 Thread.sleep(800);
				} catch (InterruptedException e) { 
					e.printStackTrace();
				}
				startActivity(intent);
			} else {
				toLastLecture();
			}
		}
	}

	// 跳到下一个课时
	protected void toNextLecture() {
		app.sd.point++;
		// point moves forward first and is checked against the list size; past the end it is
		// stepped back by one, so from the last index n-1 it goes to n, then back to n-1.
		if (app.sd.point >= app.sd.list.size()) {
			Toast.makeText(this, "下面没有数据了~~", Toast.LENGTH_SHORT).show();
			app.sd.point = app.sd.point - 1;
		} else {
			// The skip rule matches toLastLecture but moves forward: non-lecture tags and other
			// item types recurse, and each recursion steps forward again until a match or the end
			// of the list.
			if (app.sd.getCur().contains("lecture")) {
				Lecture lec = app.sd.getCurLecture();
				Intent intent;
				if (lec.itemType == 10) {
					if ( lec.downStatus == 3 ) {
						intent = new Intent(this, NewVideoOffLineActivity.class);
					 
					} else{
						intent = new Intent(this, NewVideoOnLineActivity.class);	 
					}
				} else if (lec.itemType == 20) {
					intent = new Intent(this, PDFActivity.class);
				} else {
					toNextLecture();
					return;
				}
				// Same finish, sleep and start order as going back, with a 1500 ms pause instead
				// of 800.
				finish();
				 try {
					 Thread.sleep(1500);
				} catch (InterruptedException e) { 
					e.printStackTrace();
				}
				startActivity(intent);
			} else {
				toNextLecture();
			}
		}
	}

	/**
	 * Unlike the button navigation, this picks VideoOffLineActivity or VideoOnLineActivity for
	 * itemType 10, AudioActivity for 30, and PDFActivity for any other value, and starts it
	 * without a delay.
	 */
	private void showNextLecture(Lecture lec) {
		Intent intent = null;
		if (lec.itemType == 10) {
			if ( lec.downStatus == 3 ) {
				intent = new Intent(this, VideoOffLineActivity.class);
			 
			} else{
				intent = new Intent(this, VideoOnLineActivity.class);	 
			}
		} else if (lec.itemType == 30) {
			intent = new Intent(this, AudioActivity.class);
		} else {
			intent = new Intent(this, PDFActivity.class);
		}
		finish();
		startActivity(intent);
	}

	// 格式化时间
	protected String getFormatTime(int m) {
		// Integer division truncates milliseconds to whole seconds, and minutes are not capped at
		// 59. Example: 125500 gives s=125 and "02:05"; 3725000 gives "62:05".
		int s = m / 1000;
		int minutes = s / 60;
		int seconds = s % 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	// 实时更新进度
	// meta：是否学完（isOver）
	public void realTimeProgressUpdate(String courseId, String lectureId,
			int progress, int duration, int meta) {
		LogUtil.d(TAG, "实时更新学习进度，启动service...  courseId:" + courseId + ", lectureId:"
				+ lectureId + ", progress:" + progress + ", isOver:" + meta);

		// The body carries cmd, client, item, last, max and meta.
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));

		params.addBodyParameter("cmd", "learn.pos");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("item", lectureId);
		params.addBodyParameter("last", progress + "");
		params.addBodyParameter("max", duration + "");
		params.addBodyParameter("meta", meta + "");

		// 签名：按顺序的参数值加密钥做MD5
		List<String> list = new ArrayList<String>();
		list.add("learn.pos");
		list.add("cnmooc");
		list.add(lectureId);
		list.add(progress + "");
		list.add(duration + "");
		list.add(meta + "");
		list.add("YOUR_SIGN_SECRET");

		// If hashing throws, ss stays empty and the request goes out with an empty sign.
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {

		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						LogUtil.d(TAG, "进度返回：" + responseInfo.result);
						CookUtil.setCook(responseInfo, app);

						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try {
							JSONObject root = new JSONObject(
									responseInfo.result);
							String returnCode = root.optString("code");

							returnMsg = root.optString("message", returnMsg);
							if ("000000".equals(returnCode)) {
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});

		// HttpUtils.send only queues the request, so this local write runs at once and does not
		// depend on the server's answer or on the request failing.
		dbManager.updateLectureProgress(
				MyPreference.getLoginUserId(prefs), lectureId, meta, progress,
				duration);
	}

	// 离线更新进度
	public void offlineProgressUpdate(final String lectureId, int progress,
			int duration, int isOver) {
		// Same database update as the online path, with an extra trailing argument of 1 and no
		// network call.
		dbManager.updateLectureProgress(
				MyPreference.getLoginUserId(prefs), lectureId, isOver,
				progress, duration, 1);
	}

	/*
	 * 上传日志
	 */
	public void realTimeLogUpdate(String lectureId, String si, String vs, String it, String sp, String logAt) {
		// The same timestamp goes into the body as "ad" and into the signature, so it is read only
		// once.
		String time = app.getMillTime();
		
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "learn.log");
		params.addBodyParameter("client", "cnmooc");
		
		params.addBodyParameter("ds",log.getDs());
		params.addBodyParameter("dc", log.getDc());
		params.addBodyParameter("os", log.getOs());
		params.addBodyParameter("ov", log.getOv());
		// The body key is "ln" while the value is log.getIn(); the signature list uses getIn() at
		// the same position.
		params.addBodyParameter("ln",log.getIn());
		params.addBodyParameter("si", si);
		params.addBodyParameter("vs", vs);
		params.addBodyParameter("ii", lectureId);
		params.addBodyParameter("it", it);
		params.addBodyParameter("sp", sp);
		
		params.addBodyParameter("at",logAt);
		params.addBodyParameter("ad",time);//时间戳
		
		
		// 签名：按顺序的参数值加密钥做MD5
		List<String> list = new ArrayList<String>();
		list.add("learn.log");
		list.add("cnmooc");
		list.add(log.getDs());
		list.add(log.getDc());
		list.add(log.getOs());
		list.add(log.getOv());
		list.add(log.getIn());
		list.add(si);
		list.add(vs);
		list.add(lectureId);
		list.add(it);
		list.add(sp);
		list.add(logAt);
		list.add(time);//时间戳
		list.add("YOUR_SIGN_SECRET");

		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {

		}
		params.addBodyParameter("sign", ss.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						LogUtil.d(TAG, "行为日志 返回： " + responseInfo.result);
						CookUtil.setCook(responseInfo, app);

						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						try {
							JSONObject root = new JSONObject(
									responseInfo.result);
							String returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							if ("000000".equals(returnCode)) {
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});

	}

	// 离线 更新log
	public void offlineLogUpdate(MyLog log) {
		// Stores the log passed in, not the log field, keyed by the user id turned into a string.
		dbManager.addLog(MyPreference.getLoginUserId(prefs) + "", log);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the superclass teardown runs, so no broadcast
		// reaches flushNext after the activity is gone.
		unregisterReceiver(studyReceiver);
		super.onDestroy();
	}

}
