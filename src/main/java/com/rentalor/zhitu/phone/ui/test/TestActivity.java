/*
 * Runs a chapter quiz. On creation it reads the item id and answer-key flag from the launching
 * intent and posts a signed request to the course server. It parses the returned paper into a list
 * of quizzes and shows one quiz at a time in a fragment chosen by quiz type. Each question
 * fragment is handed one shared listener, and the activity keeps the current index and a running
 * count of correct answers, moving by delayed handler messages. When the index reaches the list
 * size, a result fragment receives the paper ids and all quizzes.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.test.TestQuiz;
import com.rentalor.zhitu.phone.logic.ParseHelper;
import com.rentalor.zhitu.phone.ui.study.AudioActivity;
import com.rentalor.zhitu.phone.ui.study.PDFActivity;
import com.rentalor.zhitu.phone.ui.study.VideoOffLineActivity;
import com.rentalor.zhitu.phone.ui.study.VideoOnLineActivity;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.rentalor.zhitu.phone.widget.HtmlTextView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import io.vov.vitamio.widget.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class TestActivity extends FragmentActivity {

	public ZhituApplication app;
	public View studyTopLayout;
	public String chapterId;
	private SharedPreferences prefs;
	private String itemId;
	public long userId;
	public DbManager dbManager;
	private HtmlTextView quizContent;

	private static final int SHOW_NEXT = 1;
	private static final int SHOW_LAST = 3;

	private static final int DELAYED_TIME = 100;

	List<TestQuiz> quizs;

	public String chapterNo;
	protected String testpaperid;
	protected int times;
	protected String paperid;
	private OnTestOperateListener onTestOperateListener;
	public Chapter chapter;
	private final String TAG = TestActivity.class.getSimpleName();
	private String withkey = "0";
	private TextView chapter_no_txtView, lecture_name_txtView;
	private String readoverScore = "";
	protected String submitId;
	private TextView lecture_no_txt;
	int order = 0, correct = 0, size = 0;
	protected int usetime = 50;
	Handler mHandler;
	private ImageView typeImg;
	private TextView typeTxt, curTxt, totalTxt;
	protected int testNum;
	protected String testNumFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		app = (ZhituApplication) getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		itemId = getIntent().getStringExtra("itemId");
		// The launching intent must carry withkey, because this replaces the default and
		// initGeneral calls equals on it.
		withkey = getIntent().getStringExtra("withkey");
		// initGeneral must run first, since it looks up the views that testDataOk and nextFragment
		// later write to.
		initGeneral();
		initTestData();
		app.addActivity(this);
	}

	private void initGeneral() {
		// 初始化数据库
		dbManager = new DbManager(getApplicationContext());
		userId = MyPreference.getLoginUserId(prefs);
		// 状态栏
		Lecture lecture = app.sd.getCurLecture();
		chapterId = lecture.chapterId;

		// Scales a 150-unit width for a 480-high screen, so a screen height of 960 gives a width
		// of 300.
		int width = (int) (150.0 * app.screenHeight / 480.0);
		ScreenUtil.setViewParamsWidth(findViewById(R.id.test_guide_layout), width);

		typeImg = (ImageView) findViewById(R.id.quiz_type_img);
		typeTxt = (TextView) findViewById(R.id.quiz_type_txt);
		quizContent = (HtmlTextView) findViewById(R.id.quiz_content);

		chapter_no_txtView = (TextView) findViewById(R.id.chapter_no_txt);
		lecture_name_txtView = (TextView) findViewById(R.id.lecture_name_txt);
		textView2 = (TextView) findViewById(R.id.textView2);
		// When withkey is "0", the score label and its caption are hidden.
		if (withkey.equals("0")) {
			lecture_name_txtView.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
		}
		curTxt = (TextView) findViewById(R.id.current_num_txt);
		totalTxt = (TextView) findViewById(R.id.total_num_txt);
		lecture_no_txt = (TextView) findViewById(R.id.lecture_no_txt);
		lecture_no_txt.setText(lecture.lectureName);
	}

	private void initTestData() {
		quizs = new ArrayList<TestQuiz>();
		// Navigation runs from these messages, so showNext executes on the main thread
		// DELAYED_TIME ms after the listener call rather than inside it.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case SHOW_NEXT:
					showNext(1);
					break;
				case SHOW_LAST:
					showNext(-1);
					break;
				default:
					break;
				}
			};
		};
		onTestOperateListener = new OnTestOperateListener() {

			@Override
			public void onSubmit() {
				// Both branches advance; the userCorrect flag only decides whether nextOrder
				// increments correct.
				if (quizs.get(order).userCorrect) {
					nextOrder(order, true);
				} else {
					nextOrder(order, false);
				}
			}

			@Override
			public void onLast() {
				// Reads the previous quiz, so onLast must only be invoked when order is at least
				// 1, otherwise get(-1) throws.
				boolean lastRight = quizs.get(order - 1).userCorrect;
				if (lastRight) {
					lastOrder(order, true);
				} else {
					lastOrder(order, false);
				}
			}

		};
		if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
			getTestData();
		} else {
			// Without a network no request is sent, and the dialog's button closes the activity.
			new AlertDialog.Builder(TestActivity.this).setTitle("对不起")
					.setMessage("网络不可用，请检查网络连接!").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TestActivity.this.finish();
						}
					}).setCancelable(true).show();
		}
	}

	private void getTestData() {
		app.showProgressDialog(this);
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "exam.get.test");
		params.addBodyParameter("client", "cnmooc");
		params.addBodyParameter("itemid", itemId);
		params.addBodyParameter("withkey", withkey);
		// The signature input is the four body values in the order they were added, followed by a
		// fixed salt; if hashing throws, the exception is swallowed and the request is still sent.
		List<String> list = new ArrayList<String>();
		list.add("exam.get.test");
		list.add("cnmooc");
		list.add(itemId);
		list.add(withkey);
		list.add("sign-salt@mail.example");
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
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response cookie is stored before parsing, so later requests through CookUtil
				// carry it.
				CookUtil.setCook(responseInfo, app);
				testDataOk(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				app.dismissProgressDialog();
				Toast.makeText(TestActivity.this, "获取信息失败...", Toast.LENGTH_SHORT).show();
			}
		});

	}

	int topicCount;
	/**
	 * Message 1 closes the activity with a slide animation; message 2 fills the counter and shows
	 * the first question. size must be set before initFragment, because nextFragment compares
	 * order with size, and with size still 0 the result fragment would appear at once.
	 */
	Handler fHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				finish();
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
				break;
			case 2:
				size = quizs.size();
				curTxt.setText("1");
				totalTxt.setText("/" + size);
				initFragment();
				break;
			default:
				break;
			}
		}
	};

	private void testDataOk(String backFromServer) {
		try {
			JSONObject root = new JSONObject(backFromServer);
			int returnCode = root.optInt("code");
			String msg = root.optString("message");
			// A nonzero code shows the server message and closes the activity after one second,
			// unless the back key has already cleared fHandler.
			if (returnCode != 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				app.dismissProgressDialog();
				if (fHandler != null)
					fHandler.sendEmptyMessageDelayed(1, 1000);
				return;
			}
			JSONObject data = root.optJSONObject("result");
			submitId = data.optString("submitId");
			paperid = data.optString("paperId");
			testpaperid = data.optString("testPaperId");
			readoverScore = data.optString("readoverScore");
			lecture_name_txtView.setText(readoverScore);
			// The list is cleared before parsing, so a reply replaces any earlier quizzes instead
			// of appending to them.
			quizs.clear();
			ParseHelper.parseTestQuizs(data.optJSONArray("paper"), quizs, app);
			if (fHandler != null)
				fHandler.sendEmptyMessage(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after a JSONException, so the progress dialog closes whether parsing
		// succeeds or fails.
		app.dismissProgressDialog();
	}

	/**
	 * 初始化默认的第一个题型
	 */
	private void initFragment() {
		// 开启事物
		Fragment fr = nextFragment();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.test_content_layout, fr);
		// commitAllowingStateLoss lets the commit go through even if the activity state was
		// already saved when message 2 arrives.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 展示alpha为值的下一题
	 * 
	 * @param alpha
	 */
	private void showNext(int alpha) {
		// order changes before the fragment is built. With 5 quizzes, moving forward from order 4
		// gives 5, so a ResultFragment is shown and the guide panel is hidden; otherwise the
		// counter shows order + 1.
		order += alpha;
		Fragment fr = nextFragment();
		// A null fragment comes from a quiz type other than 1, 2, 4 or 5; only a toast is shown,
		// and order keeps its new value.
		if (fr != null) {
			FragmentManager fm = getSupportFragmentManager();
			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.test_content_layout, fr);
				ft.commit();
				if (order >= size) {
					findViewById(R.id.test_guide_layout).setVisibility(View.GONE);
				} else {
					curTxt.setText("" + (order + 1));
				}
			}
		} else {
			Toast.makeText(this, "切换异常！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Besides building the fragment, each quiz branch updates the shared header: type icon, type
	 * label and question HTML. The result branch leaves the header as it was.
	 */
	private Fragment nextFragment() {
		Fragment fragment = null;

		if (order >= size) {
			fragment = new ResultFragment();
			((ResultFragment) fragment).setData(app, paperid, testpaperid, submitId, quizs, withkey, readoverScore);
		} else {
			TestQuiz testQuiz = quizs.get(order);
			// 1 单选, 2 多选, 4 判断, 5 排序
			switch (testQuiz.quizType) {
			case 1:
				typeImg.setBackgroundResource(R.drawable.srudy_question_singlechose);
				typeTxt.setText("单选题");
				quizContent.setHtmlText(testQuiz.quizContent);
				RadioFragment radio = new RadioFragment();
				radio.setQuiz(testQuiz, order, size, withkey);
				radio.setOnTestOperateListener(onTestOperateListener);
				fragment = radio;
				break;
			case 2:
				typeImg.setBackgroundResource(R.drawable.srudy_question_multiplechose);
				typeTxt.setText("多选题");
				quizContent.setHtmlText(testQuiz.quizContent);
				MultipleFragment multiple = new MultipleFragment();
				multiple.setQuiz(testQuiz, order, size, withkey);
				multiple.setOnTestOperateListener(onTestOperateListener);
				fragment = multiple;
				break;
			case 4:
				// True/false questions reuse RadioFragment and the single-choice icon and differ
				// only in the label.
				typeImg.setBackgroundResource(R.drawable.srudy_question_singlechose);
				typeTxt.setText("判断题");
				quizContent.setHtmlText(testQuiz.quizContent);
				RadioFragment judge = new RadioFragment();
				judge.setQuiz(testQuiz, order, size, withkey);
				judge.setOnTestOperateListener(onTestOperateListener);
				fragment = judge;
				break;
			case 5:
				typeImg.setBackgroundResource(R.drawable.srudy_question_sort);
				typeTxt.setText("排序题");
				quizContent.setHtmlText(testQuiz.quizContent);
				SortFragment sort = new SortFragment();
				sort.setQuiz(testQuiz, order, size, withkey);
				sort.setOnTestOperateListener(onTestOperateListener);
				fragment = sort;
				break;
			default:
				break;
			}
		}
		return fragment;
	}

	/**
	 * 下一题;如果为最后一题则跳到答题结果
	 */
	private void nextOrder(int order, boolean isCorrect) {
		// The order parameter shadows the field with the same value. Both branches post SHOW_NEXT,
		// and only a correct answer bumps correct; nothing is posted once order reaches size.
		if (order < size) {
			if (isCorrect) {
				correct++;
				mHandler.sendEmptyMessageDelayed(SHOW_NEXT, DELAYED_TIME);
			} else
				mHandler.sendEmptyMessageDelayed(SHOW_NEXT, DELAYED_TIME);
		}
	}

	/**
	 * Going back removes the previous answer from the count if it was correct: with correct at 3,
	 * returning to a question answered right leaves 2, so answering it again does not count it
	 * twice.
	 */
	private void lastOrder(int order, boolean isCorrect) {
		if (order >= 0) {
			if (isCorrect) {
				correct--;
			}
			mHandler.sendEmptyMessageDelayed(SHOW_LAST, DELAYED_TIME);
		}
	}

	/**
	 * Question fragments call onSubmit after the current quiz is answered and onLast to return to
	 * the previous one.
	 */
	public interface OnTestOperateListener {

		void onSubmit();

		void onLast();

	}

	private TextView textView2;

	/**
	 * itemType 10 opens a video screen, offline when downStatus is 3 and online otherwise; other
	 * types open PDFActivity. The intent carries no extras, and this activity finishes before the
	 * next one starts.
	 */
	private void showNextLecture(Lecture lec) {
		Intent intent;
		if (lec.itemType == 10) {
			if (lec.downStatus == 3) {
				intent = new Intent(this, VideoOffLineActivity.class);
			} else {
				intent = new Intent(this, VideoOnLineActivity.class);
			}
		} else if (lec.itemType == 10) {
			intent = new Intent(this, AudioActivity.class);
		} else {
			intent = new Intent(this, PDFActivity.class);
		}
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		startActivity(intent);
	}

	private void flushNext(String backFromServer) {
		try {
			JSONObject root = new JSONObject(backFromServer);
			// This reply uses the returnCode key with 200 for success, unlike the code key checked
			// in testDataOk, and the progress dialog closes only on 200.
			int returnCode = root.optInt("returnCode");
			if (returnCode == 200) {
				app.dismissProgressDialog();
				JSONObject data = root.optJSONObject("data");
				boolean canLearning = data.optBoolean("canLearning", false);
				if (canLearning) {
					int i = app.sd.point;
					// Walks the tags from app.sd.point upward: each tag containing "lecture" is
					// marked status 1 in memory, in the change list and in the database, until a
					// tag containing "chapter" opens the current lecture and ends the loop.
					while (true) {
						String key = app.sd.getTag(i);
						if (key.contains("chapter")) {
							Lecture lec = app.sd.getCurLecture();
							showNextLecture(lec);
							break;
						}
						if (key.contains("lecture")) {
							Lecture lec = app.sd.getLecture(key);
							lec.status = 1;
							app.sd.addChangeLecture(lec.lectureId);
							dbManager.updateLectureStatus(userId, lec.lectureId, 1);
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

	private void nextNot() {

		// Confirm closes the activity; cancel only moves app.sd.point back by one and leaves the
		// activity open.
		new AlertDialog.Builder(this).setTitle("未满足进入下一章的学习条件,将返回课程目录页面")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						TestActivity.this.finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						TestActivity.this.app.sd.point = TestActivity.this.app.sd.point - 1;
					}
				}).create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clearing fHandler stops testDataOk from posting further messages after back is
			// pressed; messages already queued still reach the handler object.
			fHandler = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
