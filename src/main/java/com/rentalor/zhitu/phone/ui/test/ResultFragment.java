/*
 * Shows the outcome of a finished test and closes the test screen two seconds later. A caller must
 * hand over data through setData before the view is created, because onActivityCreated reads
 * withkey straight away. When withkey is "1" the score passed in as readoverScore is shown as it
 * is. Otherwise getTestData turns the quizzes into an answers JSON array, signs the request, posts
 * it, and shows the score the server returns. Both branches end by posting message 1 to mHandler,
 * which finishes TestActivity.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.test.TestQuiz;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ResultFragment extends Fragment {
    private final String TAG = "ResultFragment";
    
    protected TestActivity mActivity;
    private View mParent;
    TextView scoreTxt;
    
    int score;
    public ZhituApplication app;
    String paperid;
    String testpaperid;
    String submitId;
    List<TestQuiz> quizs;
    public String readoverScore;
    String chapterId;
    long userId;
    public TextView restult_congratulation;
    public String withkey;
    
    /**
     * Message 1 finishes TestActivity. The broadcast goes out only when this fragment submitted
     * the answers itself (withkey not "1"). withkey must be non-null, or equals throws.
     */
    Handler mHandler=new Handler(){
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		if(msg.what==1){
    			mActivity.finish();
    			if(!withkey.equals("1")){
    				Intent intent = new Intent();
    				intent.setAction("android.intent.action.MyBroadcastReceiver");
    				mActivity.sendBroadcast(intent);
    			}
    		}
    	}
    };
    
    public void setData(int correct, int total, long userId_par, String chapterId_par) {
        LogUtil.d(TAG, "correct:"+correct+", total:"+total);
        // Rounds the percentage to the nearest integer: 7 of 9 gives 77.78 + 0.5, which truncates
        // to 78. With total 0 the double is NaN (cast to 0) or Infinity (cast to
        // Integer.MAX_VALUE).
        score = (int)(correct * 100.0 / total + 0.5);
        userId = userId_par;
        chapterId = chapterId_par;
    }
    
    /**
     * Has to run before onActivityCreated, which reads withkey, app, quizs and the ids.
     */
    public void setData(ZhituApplication app, String paperid, String testpaperid, String submitId,
    		List<TestQuiz> quizs,String witnKey_par,String readoverScore_par) {
    	this.app = app;
    	this.paperid = paperid;
    	this.testpaperid = testpaperid;
    	this.submitId = submitId;
    	this.quizs = quizs;
    	this.withkey = witnKey_par;
    	this.readoverScore = readoverScore_par;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Without a container no view is made, so getView() in onActivityCreated would return
        // null.
        return container == null ? null : inflater.inflate(R.layout.fragment_test_result, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = getView();
        mActivity = (TestActivity) getActivity();
        scoreTxt = (TextView)mParent.findViewById(R.id.score_txt);
        restult_congratulation = (TextView)mParent.findViewById(R.id.restult_congratulation);
        
        // A "1" means the score is already known, so nothing is sent to the server.
        if(withkey.equals("1")){
        	restult_congratulation.setText("您的本次测试得分：");
        	scoreTxt.setText(readoverScore);
        	mHandler.sendEmptyMessageDelayed(1, 2000);
        }else{
        	getTestData();
        }
    }
    
    private void getTestData(){
    	app.showProgressDialog(mActivity);
    	
    	// Each quiz becomes an object with quizId, userAnswer and useTime. Types other than 1, 2
    	// and 4 get only quizId.
    	JSONArray array=new JSONArray();
    	try {
			for (int i = 0; i < quizs.size(); i++) {
				JSONObject ob=new JSONObject();
				ob.put("quizId", quizs.get(i).quizId);
				if (quizs.get(i).quizType==2) {
					String multid = "";
					// Joins the ids of the selected options with commas, in option order.
					// Selections [true, false, true] give "id of option 0,id of option 2", and no
					// selection gives "".
					for (int j = 0; j < quizs.get(i).multipleSelecteds.length; j++) {
						if (quizs.get(i).multipleSelecteds[j]) {
							if (multid.equals("")) {
								multid=quizs.get(i).options.get(j).optionId;
							}else{
								multid=multid+","+quizs.get(i).options.get(j).optionId;
							}
						}
					}
					ob.put("userAnswer", multid);
					ob.put("useTime", "10");
				}else if (quizs.get(i).quizType==1 || quizs.get(i).quizType==4) {
						// radioSelected indexes into options. An out-of-range index throws, and
						// the catch ends the loop, so the array keeps only the quizzes already
						// added.
						int key=quizs.get(i).radioSelected;
						String id=quizs.get(i).options.get(key).optionId;
						ob.put("userAnswer", id);
						ob.put("useTime", "10");
				}
				array.put(ob);
			}
		}catch (Exception e) {
		}
    	
    	 RequestParams params = new RequestParams();  
    	 params.setHeader("Cookie",CookUtil.getCook(app));
    	 params.addBodyParameter("cmd","exam.submit.test");
    	 params.addBodyParameter("client","cnmooc");
    	 params.addBodyParameter("paperid",paperid);
    	 params.addBodyParameter("testpaperid",testpaperid);
    	 params.addBodyParameter("submitid",submitId );
    	 params.addBodyParameter("usetime", "300");
    	 params.addBodyParameter("answers", array.toString());
    	 // The MD5 input lists the same values in the same order as the body parameters, then a
    	 // fixed salt. If hashing throws, sign stays "" and is sent that way.
    	 String sign="";
    	try {
			List<String> list=new ArrayList<String>();
			list.add("exam.submit.test");
			list.add("cnmooc");
			list.add(paperid);
			list.add(testpaperid);
			list.add(submitId );
			list.add("300");
			list.add(array.toString());
			// signing salt appended after the request values
			list.add("SIGN_SALT_PLACEHOLDER");
			sign=SecurityUtils.setHashMD5List(list);
    	} catch (Exception e) {
    	}
    	params.addBodyParameter("sign",sign.toLowerCase());
    	HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,  
                new RequestCallBack<String>() {  
                    @Override  
                    public void onStart() {  
                    }  
                    
                    @Override  
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    	// Stores the cookie from the response before parsing, so later requests
                    	// send it through CookUtil.getCook.
                    	CookUtil.setCook(responseInfo, app);
                    	testDataOk(responseInfo.result);
                    	app.dismissProgressDialog();
                    	// Closing is scheduled after every successful HTTP response, even when
                    	// testDataOk saw an error code or bad JSON.
                    	mHandler.sendEmptyMessageDelayed(1, 2000);
                    }  
   
                    @Override  
                    public void onFailure(HttpException error, String msg) {  
                    	app.dismissProgressDialog();
                    	// A duration of 0 equals Toast.LENGTH_SHORT.
                    	Toast.makeText(mActivity, "获取信息失败...", 0).show();
                    	mHandler.sendEmptyMessageDelayed(1, 2000);
                    }
                    
                    private void testDataOk(String result) {
        				try {
							JSONObject root = new JSONObject(result);
							String returnCode = root.optString("code");
							String msg = root.optString("message");
							// Only code "000000" counts as success, and the score then comes from
							// result.readoverScore. Any other code shows the server message and
							// finishes the activity at once. JSON errors are only printed.
							if (returnCode.equals("000000")) {
								JSONObject data=root.optJSONObject("result");
								scoreTxt.setText(data.optString("readoverScore"));
		    				}else{
		    					Toast.makeText(mActivity, msg, 0).show();
		    					app.dismissProgressDialog();
		    					mActivity.finish();
		    				}
						} catch (JSONException e) {
							e.printStackTrace();
						}
				
        			} 
                });  
    }
}
