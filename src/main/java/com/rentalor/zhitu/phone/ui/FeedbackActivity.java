/*
 * Sends the text typed on the feedback screen to the server and tells the user how it went. A
 * button click checks the network and calls feedback(), which rejects empty input and otherwise
 * starts a worker thread that posts the text as a UTF-8 form. The thread reads the shared content
 * field and reports back through handler with arg1 set to FeedBack_OK or FeedBack_DEFEATE. The
 * toasts then run on the thread that created handler. A progress dialog is shown before the thread
 * starts and dismissed on each reply path.
 */
package com.rentalor.zhitu.phone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FeedbackActivity extends Activity {
	/**
	 * Result codes carried in Message.arg1; handler switches on arg1 only, never on what.
	 */
	private final int FeedBack_OK = 0;
	private final int FeedBack_DEFEATE = -1;

	private ZhituApplication app;
	private Button submitBtn;
	private EditText adviceET;
	private String content;
	/**
	 * Sent with every submission as the from_os form field.
	 */
	private String formOS = "android_phone";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advice);
		app = (ZhituApplication) getApplication();
		initView();
		app.addActivity(this);
	}

	private void initView() {
		submitBtn = (Button) findViewById(R.id.advice_submit_btn);
		adviceET = (EditText) findViewById(R.id.advice_edit);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isNetworkAvalible(FeedbackActivity.this)) {
					feedback();
				} else {
					Toast.makeText(FeedbackActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Built as a field initializer, so it is tied to the looper of the thread that creates the
	 * activity, and the worker thread's messages run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case FeedBack_OK:
				Toast.makeText(FeedbackActivity.this, "提交成功！！", Toast.LENGTH_SHORT).show();
				adviceET.setText("");
				break;

			case FeedBack_DEFEATE:
				// Holds the server's msg field, or the text failed() puts in the bundle, appended
				// to the fixed failure text.
				String returnMsg = msg.getData().getString("returnMsg");
				Toast.makeText(FeedbackActivity.this, "提交失败!!" + returnMsg, Toast.LENGTH_SHORT)
						.show();
			default:
				break;
			}
		}
	};

	private void feedback() {
		// Kept in a field because the worker thread reads it after this method returns.
		content = adviceET.getText().toString();
		if (StringUtil.isEmpty(content)) {
			Toast.makeText(this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
			// An empty submission is counted as a null_submit event and sends no request.
			StatService.onEvent(getApplicationContext(), "feedback_event", "null_submit", 1);
		} else {
			StatService.onEvent(getApplicationContext(), "feedback_event", "content_submit", 1);
			app.showProgressDialog(this);
			Runnable feedbackTask = new Runnable() {
				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					// The two fields are URL-encoded as UTF-8, so non-ASCII feedback reaches the
					// server intact.
					HttpPost httppost = new HttpPost(Constants.Http_ZhiTu_Prefix + "pad.feedback.do");
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("content", content));
						nameValuePairs.add(new BasicNameValuePair("from_os", formOS));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
						HttpResponse response = httpclient.execute(httppost);
						// Success needs two checks: HTTP status 200 here and then a returnCode of
						// 200 inside the JSON body.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String backFromServer = EntityUtils.toString(response.getEntity());
							LogUtil.d("dev1----->意见反馈返回", "backFromServer = " + backFromServer);
							JSONObject root = new JSONObject(backFromServer);

							// optInt gives 0 when returnCode is missing, which takes the failure
							// branch; optString gives the empty string for a missing msg.
							int returnCode = root.optInt("returnCode");
							String returnMsg = root.optString("msg");

							// Another status, an IOException or a JSONException dismisses it in
							// failed() and reports a failure.
							app.dismissProgressDialog();

							if (200 == returnCode) {
								Message msg = new Message();
								msg.arg1 = FeedBack_OK;
								handler.sendMessage(msg);
							} else {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("returnMsg", returnMsg);
								msg.setData(b);
								msg.arg1 = FeedBack_DEFEATE;
								handler.sendMessage(msg);
							}

						} else {
							failed();
						}
					} catch (IOException e) {
						e.printStackTrace();
						failed();
					} catch (JSONException e) {
						e.printStackTrace();
						failed();
					} finally {
						// Runs on every path, including after the handler message has been sent.
						httpclient.getConnectionManager().shutdown();
					}
				}
			};
			Thread t = new Thread(feedbackTask);
			t.start();
		}
	}

	/** Ends a submission that got no reply: the dialog goes and the failure is shown. */
	private void failed() {
		app.dismissProgressDialog();
		// obtainMessage(0, FeedBack_DEFEATE, 0) sets what to 0, arg1 to -1 and arg2 to 0; only
		// arg1 picks the failure case.
		Message msg = handler.obtainMessage(0, FeedBack_DEFEATE, 0);
		msg.getData().putString("returnMsg", "");
		handler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each close of the screen is logged as a back event.
		StatService.onEvent(getApplicationContext(), "feedback_event", "back", 1);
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
}
