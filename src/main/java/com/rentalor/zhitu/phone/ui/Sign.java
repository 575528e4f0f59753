/*
 * Sends a sign-in POST to the URL passed in the intent extra postUrl and shows the server's reply.
 * onCreate binds the views before initData starts the request, so the callback can fill them. The
 * request carries the stored cookie, and onStart opens a progress dialog. On success the callback
 * fills the four text views, picks a success or failure image, stores the response cookie and
 * closes the dialog.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Sign extends Activity {
	
	private Button  backBtn ;
	private ZhituApplication app;
	private TextView titleText,contextText,biggoText,resultText;
	private ImageView imageView;
	private String postUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign);
		app = (ZhituApplication) getApplication();
		postUrl = getIntent().getStringExtra("postUrl");
		initView();
		initData();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sign.this.finish();
			}
		});
		
		titleText = (TextView) findViewById(R.id.textView1);
		contextText=(TextView) findViewById(R.id.textView2);
		biggoText=(TextView) findViewById(R.id.textView3);
		resultText=(TextView) findViewById(R.id.textView4);
		imageView=(ImageView) findViewById(R.id.imageView1);
	}
	
	private void initData(){
		RequestParams params = new RequestParams();
		// The cookie saved from earlier responses is sent so the server sees the same session.
		params.setHeader("Cookie", CookUtil.getCook(app));
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, postUrl, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				app.showProgressDialog(Sign.this,"正在签到...");
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String msg = "服务器或网络出现错误，请稍后再试~";
				try {
					JSONObject root = new JSONObject(response.result);
					String code = root.optString("code");
					// The key is read as "messsage"; when it is absent, the generic error text
					// stays in msg and is shown in biggoText.
					msg = root.optString("messsage", msg);
					String title = root.optString("title", "");
					String detail = root.optString("detail", "");
					String result = root.optString("result", "");
					titleText.setText(title);
					contextText.setText(detail);
					biggoText.setText(msg);
					resultText.setText(result);
					// The success image needs both code "000000" and this exact message; any other
					// code or message, or a body that is not JSON, shows the failure image.
					if("000000".equals(code)){
						if(msg.equals("签到成功")){
							imageView.setBackgroundResource(R.drawable.biggo);
						}else{
							imageView.setBackgroundResource(R.drawable.failure);
						}
					}else{
						imageView.setBackgroundResource(R.drawable.failure);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					imageView.setBackgroundResource(R.drawable.failure);
				}
				// Runs after parsing even when the body could not be parsed, so the cookie is
				// still updated; on a network failure no cookie is stored.
				CookUtil.setCook(response, app);
				app.dismissProgressDialog();
				
			}

			@Override
			public void onFailure(HttpException error, final String msg) {
				// On failure the text views keep their layout text and the user sees only the
				// toast.
				app.dismissProgressDialog();
				Toast.makeText(Sign.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
}
