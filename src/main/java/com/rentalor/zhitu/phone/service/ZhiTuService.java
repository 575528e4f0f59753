/*
 * Receives request intents, each tagged by a "ServiceFlag" string extra, reads that request's
 * parameters from the extras, and posts them as a form to a path under
 * Constants.Http_ZhiTu_Prefix. Most requests go through commExecute. It sends the stored cookie,
 * posts synchronously on the service's worker thread, saves any new cookies, and broadcasts the
 * raw response body under an action string, with an optional Bundle of context values. The
 * category request is the exception: it signs its parameters, sends asynchronously through xUtils,
 * and writes parsed categories into the application's categoryList instead of broadcasting. The
 * cookie kept through CookUtil on the application object is the state shared by every request.
 */
package com.rentalor.zhitu.phone.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.Category;
import com.rentalor.zhitu.phone.util.CookUtil;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.SecurityUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与智图的接口  业务
 */
public class ZhiTuService extends IntentService {
    /**
     * The name passed to super is the name IntentService gives to the worker thread it creates.
     */
    public ZhiTuService() {
        super("ZhiTuService");
    }
    public static final String TAG = "ZhiTuService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, in arrival order, so
     * the blocking posts in commExecute do not overlap each other. An intent whose flag matches no
     * branch is dropped without any log or broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // 接口请求  
        String flag = intent.getStringExtra("ServiceFlag");	     
        // The literal is the receiver of equals, so a missing flag (null) just fails every
        // comparison and falls through.
        if("My_Course_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 我的课程   过时了废弃 ---------");
        	int curPage = intent.getIntExtra("curPage", 1); 	 
            // The page size is fixed at 5 here, so any pageCount extra on this intent is ignored.
            int pageCount = 5 ;               	
        	startMyCourse(curPage, pageCount);
        }else if("Course_Resources_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 资源列表 ---------");
        	String courseId = intent.getStringExtra("courseId");
        	getResources(courseId);
        }else if("Get_Course_Comm_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 获取课程评价 ---------");
        	// -1 is the default when the extra is absent; getComments only logs userId and does
        	// not post it.
        	long userId = intent.getLongExtra("userId",-1);
        	String courseId = intent.getStringExtra("courseId");
        	int curPage = intent.getIntExtra("curPage", 1); 	 
        	int pageCount = intent.getIntExtra("pageCount", 10);        	
        	getComments(userId,courseId,curPage,pageCount);
        }else if("Course_Info_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 课程信息 (已选课程，包括课程描述、讲师介绍、考核标准) ---------");
        	// getCourseInfos posts userId as a form field, so an intent without the extra sends
        	// "-1".
        	long userId = intent.getLongExtra("userId",-1);
        	String courseId = intent.getStringExtra("courseId");
        	getCourseInfos(userId, courseId);
        }else if("More_Course_category_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 课程类别 ---------" );
        	startCourseCategory();
        }else if("More_Course_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 更多课程  ---------" );
        	// -1 is the "no category" sentinel that chooses the overload below.
        	long categoryId = intent.getLongExtra("categoryId",-1);
        	int curPage = intent.getIntExtra("curPage", 1); 	 
        	long userId = intent.getLongExtra("userId",-1);
        	int pageCount = intent.getIntExtra("pageCount", 5);
            // Example: an intent without categoryId reads -1 and calls the three-argument
            // overload, which leaves categoryId out of the form. categoryId=7 calls the
            // four-argument overload, which posts categoryId=7.
            if(categoryId==-1){
            	startMoreCourse(userId,curPage, pageCount);
            }else{
        	   startMoreCourse(userId,curPage, pageCount, categoryId);
            }
        }else if("Search_Course_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 搜索课程  ---------" );
        	int curPage = intent.getIntExtra("curPage", 1); 	 
        	long userid = intent.getLongExtra("userId", -1);
        	int pageCount = intent.getIntExtra("pageCount", 5);
        	String keyWord = intent.getStringExtra("keyWord"); 	
        	startSearch(userid,curPage, pageCount, keyWord);
        }else if("Course_Details_Service_Flag".equals(flag)){
            LogUtil.w(TAG, "----- onHandleIntent ----- 课程详情 (更多课程，包括目录、评论、简介) ---------" );
            String courseId = intent.getStringExtra("courseId");                           
            int curPage = intent.getIntExtra("curPage", 1);              
            int pageCount = intent.getIntExtra("pageCount", 10);  
            // tag is never posted; it only rides back in the broadcast bundle, so the receiver can
            // tell which caller asked.
            String tag = intent.getStringExtra("tag"); 
            getCourseDetail(courseId, curPage, pageCount,tag);
        }else if("Course_Grade_Service_Flag".equals(flag)){
        	LogUtil.d(TAG, "----- onHandleIntent ----- 课程评分评价 ---------" );
        	long userId = intent.getLongExtra("userId",-1);
            String courseId = intent.getStringExtra("courseId");
            // If the caller omits the rating, 4 stars are posted.
            int star = intent.getIntExtra("star", 4); 	 
            String content = intent.getStringExtra("content");
            int pageCount = intent.getIntExtra("pageCount", 10);        	
            courseGrade(userId,courseId,star,content,pageCount);
        }else if("Real_Time_Update_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 进度更新（实时） ---------" );
            String courseId = intent.getStringExtra("courseId");
            long lectureId = intent.getLongExtra("lectureId", -1);
            int progress = intent.getIntExtra("progress", 0); 	 
            // isOver defaults to 1 and is posted under the name videoOver.
            int isOver = intent.getIntExtra("isOver",1);  
            updateProgress(courseId,lectureId,progress,isOver);
        }else if("Progress_Update_List_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 进度更新（离线学习，后上线） ---------" );
        	long userId = intent.getLongExtra("userId",-1);
            // The progresses string is forwarded unchanged; its format is whatever the server
            // expects.
            String progresses = intent.getStringExtra("progresses");             
            updateProgress(userId,progresses);
        }else if("Submit_Score_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 提交测试结果  ---------" );
        	long userId = intent.getLongExtra("userId",-1);
            long chapterId = intent.getLongExtra("chapterId", -1);
            int score = intent.getIntExtra("score",0); 	 
            submitScore(userId,chapterId,score);
        }else if("Can_Next_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 判断能否进入下一讲学习  ---------" );
        	long userId = intent.getLongExtra("userId",-1);
            long chapterId = intent.getLongExtra("chapterId", -1);	 
            canNext(userId,chapterId);
        }else if("Get_Test_Service_Flag".equals(flag)){
        	LogUtil.w(TAG, "----- onHandleIntent ----- 请求测试数据  ---------" );
        	long userId = intent.getLongExtra("userId",-1);
            long chapterId = intent.getLongExtra("chapterId", -1);
            // If the caller omits the count, 5 items are requested.
            int itemsCount = intent.getIntExtra("itemsCount", 5);	 
            getTestData(userId,chapterId,itemsCount);
        }
    }   
    
    
    /**
     * Only chapterId and itemsCount are posted. userId appears only in the log.
     */
    private void getTestData(long userId, long chapterId, int itemsCount) {
    	// This url only feeds the log line. commExecute joins the same prefix and tail itself, so
    	// a path must be changed in both places to keep the logs accurate; the same holds in the
    	// methods below.
    	String url =Constants.Http_ZhiTu_Prefix + "pad.test.do";
        LogUtil.i(TAG, "222请求测试数据 url: "+url);
        LogUtil.i(TAG, "222请求测试数据 : userId="+userId+"&chapterId="+chapterId+"&itemsCount="+itemsCount);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2); 
        nameValuePairs.add(new BasicNameValuePair("chapterId", chapterId+""));
        nameValuePairs.add(new BasicNameValuePair("itemsCount", itemsCount+""));
        commExecute("pad.test.do",nameValuePairs,"com.rentalor.zhitu.phone.Get_Test_Action",null);
	}

	/**
     * 课程评分评价
     */
	private void courseGrade(long userId, String courseId, int star,String content,int pageCount) {
        // userId is logged but not posted. courseId, star, content and pageCount form the request
        // body.
        String url =Constants.Http_ZhiTu_Prefix + "pad.courseComment.do";
    	LogUtil.i(TAG, "课程评分评价 url: "+url);
    	LogUtil.i(TAG, "课程评分评价 : userId="+userId+"&courseId="+courseId+"&star="+star+"&content="+content+"&pageCount="+pageCount);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4); 	    	
    	nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
    	nameValuePairs.add(new BasicNameValuePair("star", star+""));
        nameValuePairs.add(new BasicNameValuePair("content", content));
        nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
        commExecute("pad.courseComment.do",nameValuePairs,"com.rentalor.zhitu.phone.Course_Grade_Action",null);
	}

	/**
     * 实时更新进度
     */
	private void updateProgress(String courseId, long lectureId, int progress,int isOver) {
        // courseId is logged but not posted. The server identifies the lecture by lectureId alone.
        String url =Constants.Http_ZhiTu_Prefix + "pad.updateMyDuration.do";
    	LogUtil.i(TAG, "实时更新进度 url: "+url);
    	LogUtil.i(TAG, "实时更新进度 : courseId="+courseId+"&lectureId="+lectureId+"&progress="+progress+"&videoOver="+isOver);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3); 
        nameValuePairs.add(new BasicNameValuePair("lectureId", lectureId+""));
        nameValuePairs.add(new BasicNameValuePair("progress",progress+""));
        nameValuePairs.add(new BasicNameValuePair("videoOver", isOver+""));
        commExecute("pad.updateMyDuration.do",nameValuePairs,"com.rentalor.zhitu.phone.Real_Time_Update_Action",null);
	}

	/**
     * 提交测试结果
     */
	private void submitScore(long userId, long chapterId, int score) {
    	String url =Constants.Http_ZhiTu_Prefix + "pad.submitScore.do";
        LogUtil.i(TAG, "222提交测试结果  url: "+url);
        LogUtil.i(TAG, "222提交测试结果 : userId="+userId+"&chapterId="+chapterId+"&score="+score);           
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2); 
        nameValuePairs.add(new BasicNameValuePair("chapterId", chapterId+""));
        nameValuePairs.add(new BasicNameValuePair("score", score+""));
        // The broadcast action here is the bare string "submitScore", not the package-prefixed
        // form the other methods use, so a receiver must register exactly that string.
        commExecute("pad.submitScore.do",nameValuePairs,"submitScore",null);
	}


    /**
     * 判断能否进入下一讲学习
     */
    private void canNext(long userId, long chapterId) {
    	// Logged at error level, unlike the neighbouring methods. Only chapterId is posted.
    	String url =Constants.Http_ZhiTu_Prefix + "pad.next.do";
        LogUtil.e(TAG, "判断能否进入下一讲学习  url: "+url);
        LogUtil.e(TAG, "判断能否进入下一讲学习 : userId="+userId+"&chapterId="+chapterId);           
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("chapterId", chapterId+""));
        commExecute("pad.next.do",nameValuePairs,"com.rentalor.zhitu.phone.Can_Next_Action",null);
	}

    /**
     * 更新进度（离线学习，后上线）
     */
    private void updateProgress(long userId, String progresses) {
    	String url =Constants.Http_ZhiTu_Prefix + "pad.updateDurationOffline.do";
        LogUtil.i(TAG, "更新进度（离线学习，后上线） url: "+url);
        LogUtil.i(TAG, "更新进度（离线学习，后上线） : userId="+userId+"&progresses="+progresses);           
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("userId", userId+""));
        nameValuePairs.add(new BasicNameValuePair("progresses", progresses));
        commExecute("pad.updateDurationOffline.do",nameValuePairs,"com.rentalor.zhitu.phone.Progress_Update_List_Action",null);
	}

    /**
     * 获取课程详情信息
     */
    private void getCourseInfos(long userId, String courseId) {
		// No bundle is passed, so the receiver gets only backFromServer and cannot tell which
		// courseId the reply belongs to.
		String url =Constants.Http_ZhiTu_Prefix + "pad.selectedCourseDetail.do";	          
        LogUtil.d(TAG, "获取课程详情信息 请求 = url："+url);
        LogUtil.d(TAG, "获取课程详情信息 请求 = userId="+userId+"&courseId="+courseId);  
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
        nameValuePairs.add(new BasicNameValuePair("userId", userId+""));		
		commExecute("pad.selectedCourseDetail.do",nameValuePairs,"com.rentalor.zhitu.phone.Course_Info_Action",null);
	}

	/**
    * 获取课程详细信息(更多课程)
    */
    private void getCourseDetail(String courseId,int curPage, int pageCount, String tag) {
		String url =Constants.Http_ZhiTu_Prefix + "pad.courseDetail.do";
        LogUtil.d(TAG, "222请求 课程信息(更多页面) ------ url:"+url);
        LogUtil.d(TAG, "222请求 课程信息(更多页面) ------ courseId="+courseId+"&curPage="+curPage+"&pageCount="+pageCount);				
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
		nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
        nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
        // The bundle carries the caller's tag into the broadcast, alongside the response body.
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        commExecute("pad.courseDetail.do",nameValuePairs,"com.rentalor.zhitu.phone.Course_Details_Action",bundle);
  }

	   /**
     * 请求我的课程
     */
     private void startMyCourse(int curPage, int pageCount) {
		// The bundle echoes curPage, so the receiver can match the response body to the page it
		// asked for.
		String url =Constants.Http_ZhiTu_Prefix + "pad.myCourse.do";
        LogUtil.i(TAG, "222我的课程的请求 url: "+url);
        LogUtil.i(TAG, "222我的课程的请求 : curPage="+curPage+"&pageCount="+pageCount);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);        
        nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
        nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
        Bundle bundle = new Bundle();
        bundle.putInt("curPage", curPage);
        commExecute("pad.myCourse.do",nameValuePairs,"com.rentalor.zhitu.phone.My_Course_Action",bundle);
  }
     
     /**
      * 请求课程类别，结果存入 application 的 categoryList
      */
     private void startCourseCategory() {             
       // The cast requires the application class to be ZhituApplication. app is captured by the
       // callback below and used after this method returns.
       ZhituApplication app = (ZhituApplication) getApplication();	
       RequestParams params = new RequestParams();
       params.setHeader("Cookie", CookUtil.getCook(app));
       // These three fields are posted to the bare prefix, with no ".do" tail, unlike every
       // commExecute request.
       params.addBodyParameter("cmd", "course.subject");
       params.addBodyParameter("client", "cnmooc");
       params.addBodyParameter("level", "1"); 
       
       // The sign is an MD5 computed by SecurityUtils over these values in this order, followed by
       // a fixed string. If a body value above changes, the matching entry here must change too,
       // or the sign will no longer correspond to the body.
       List<String> signParam = new ArrayList<String>();		
       signParam.add("course.subject");	
       signParam.add("cnmooc");
       signParam.add("1"); 
       signParam.add("signer@portal.example");		
       String sign = "";
		try {
			sign =SecurityUtils.setHashMD5List(signParam);
		} catch (Exception e1) {
		}
		// The hash is lowercased before it is sent.
		params.addBodyParameter("sign", sign.toLowerCase());       
 		
       // send is asynchronous, so this method returns at once. onHandleIntent can move on to later
       // intents before the categories arrive.
       HttpUtils http = new HttpUtils();
       http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
                new RequestCallBack<String>() {                       
                    @Override
                    public void onStart() {
                    }                       
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                       LogUtil.d(TAG, "我的课程  返回： "+responseInfo.result);                            
                       // The cookie is stored on every successful HTTP response, before the
                       // response code is checked.
                       CookUtil.setCook(responseInfo, app);                              
                       String returnMsg = "服务器或网络出现错误，请稍后再试~";
                       try {
                           JSONObject root = new JSONObject(responseInfo.result);
                           String returnCode = root.optString("code");
                           root.optString("message",returnMsg);
                           // Only code "000000" leads to parsing. Any other code or a
                           // JSONException leaves categoryList as it was, and in no case is a
                           // broadcast sent.
                           if("000000".equals(returnCode)){
                        	   JSONObject resultObj = root.getJSONObject("result");
                        	   JSONArray categorys = resultObj.optJSONArray("subjects");
                        	   // The parsed entries are appended to the shared app.categoryList.
                        	   ZhiTuService.this.parseCategory(categorys,app.categoryList);
                        	   									
                               // 提取cookie放入application
                               CookUtil.setCook(responseInfo, app);
                           }
                     } catch (JSONException e) {
						e.printStackTrace();
					}                                									
                    }      
			// A failed request logs nothing and leaves categoryList unchanged.
			@Override
			public void onFailure(HttpException error, String msg) {
			}
               });          
     }

	/**
	 * Appends one Category per array element, copying code to id, name to name and icon to url.
	 * optString gives "" for a missing key. The list is not cleared first, so a second successful
	 * call adds a second set of entries after the first.
	 */
	private void parseCategory(JSONArray array,
			List<Category> categoryList) {
		for(int i=0; i<array.length();i++){
			JSONObject pJson = array.optJSONObject(i);
			Category cat = new Category();
         	cat.id = pJson.optString("code");
         	cat.name = pJson.optString("name");
         	cat.url = pJson.optString("icon");		                 	
         	categoryList.add(cat);		                 	
			}		                                              
	}	  

    /**
     * 请求更多课程
     */
    private void startMoreCourse(long userId,int curPage, int pageCount) {
		// userId is only logged. The form carries just the two paging fields.
		String url =Constants.Http_ZhiTu_Prefix + "pad.moreCourse.do";
        LogUtil.d(TAG, "222请求更多课程 url: "+url);
        LogUtil.d(TAG, "222请求更多课程 : userId="+userId+"&curPage="+curPage+"&pageCount="+pageCount);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
        nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));	
        Bundle bundle = new Bundle();
        bundle.putInt("curPage", curPage);		
        commExecute("pad.moreCourse.do",nameValuePairs,"com.rentalor.zhitu.phone.More_Course_Action",bundle);		
    }
  
    /**
     * 请求更多课程
     */
    private void startMoreCourse(long userId,int curPage, int pageCount,long categoryId) {
 		// Same endpoint and action as the overload above, plus a categoryId field to narrow the
 		// list.
 		String url =Constants.Http_ZhiTu_Prefix + "pad.moreCourse.do";
         LogUtil.d(TAG, "222请求更多课程 url: "+url);
         LogUtil.d(TAG, "222请求更多课程 : userId="+userId+"&curPage="+curPage+"&pageCount="+pageCount+"&categoryId="+categoryId);
         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);        
         nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
         nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
         nameValuePairs.add(new BasicNameValuePair("categoryId", categoryId+""));
         Bundle bundle = new Bundle();
         bundle.putInt("curPage", curPage);		
         commExecute("pad.moreCourse.do",nameValuePairs,"com.rentalor.zhitu.phone.More_Course_Action",bundle);		
     }
 
    /**
     * 请求搜索课程
     */
    private void startSearch(long userId,int curPage, int pageCount,String keyWord) {         	                 
        // Posts to pad.moreCourse.do, the same path as the course listing, with an added keyWord
        // field. The reply is broadcast as Search_Action. userId is logged only.
        LogUtil.w(TAG, "222请求搜索课程 userId: "+userId+", curPage: "+curPage+", pageCount: "+pageCount+", keyWord:"+keyWord);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
        nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
        nameValuePairs.add(new BasicNameValuePair("keyWord", keyWord));		
        Bundle bundle = new Bundle();
        bundle.putInt("curPage", curPage);
        // keyWord and curPage are echoed back, so the receiver can pair the results with the query
        // and the page.
        bundle.putString("keyWord", keyWord);
        commExecute("pad.moreCourse.do",nameValuePairs,"com.rentalor.zhitu.phone.Search_Action",bundle);		
    }
   
  /**
   * 资源列表 、进度信息请求
   * @param courseId
   */
  private void getResources(String courseId) {
		// courseId is both posted and echoed in the bundle for the receiver.
		String url =Constants.Http_ZhiTu_Prefix + "pad.selectedCourse.do";	          
      LogUtil.i(TAG, "222资源列表 、进度信息请求 url: "+url);
      LogUtil.i(TAG, "222资源列表 、进度信息请求 : courseId="+courseId); 
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
      nameValuePairs.add(new BasicNameValuePair("courseId", courseId));	
      Bundle bundle = new Bundle();
      bundle.putString("courseId", courseId);
      commExecute("pad.selectedCourse.do",nameValuePairs,"com.rentalor.zhitu.phone.Course_Resources_Action",bundle);		
}
  
  /**
   * 查看课程评价
   * @param courseId
   */
  private void getComments(long userId, String courseId,int curPage, int pageCount) {
		// userId is logged but not posted. courseId and curPage are echoed, so replies for
		// different courses or pages can be told apart.
		String url =Constants.Http_ZhiTu_Prefix + "pad.courseCommentList.do";	          
    LogUtil.i(TAG, "222查看课程评价 请求  url: "+url);
    LogUtil.i(TAG, "222查看课程评价 : userId="+userId+"&courseId="+courseId+"&curPage="+curPage+"&pageCount="+pageCount); 
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
    nameValuePairs.add(new BasicNameValuePair("courseId", courseId));
    nameValuePairs.add(new BasicNameValuePair("curPage", curPage+""));
    nameValuePairs.add(new BasicNameValuePair("pageCount", pageCount+""));
    Bundle bundle = new Bundle();
    bundle.putString("courseId", courseId);
    bundle.putInt("curPage", curPage);
    commExecute("pad.courseCommentList.do",nameValuePairs,"com.rentalor.zhitu.phone.Course_Comment_Action",bundle);		
}
  
    /**
     * Blocks until the response is read, which is why it must run on the IntentService worker
     * thread. The reply goes out as a broadcast on action, never as a return value. The body is
     * broadcast whatever the HTTP status code is.
     */
    private void commExecute(String tailUrl,
			List<NameValuePair> nameValuePairs,
			String action, Bundle bundle) {
    	ZhituApplication app = (ZhituApplication) getApplication();
    	// Example: tailUrl "pad.next.do" posts to Constants.Http_ZhiTu_Prefix + "pad.next.do".
    	HttpPost httppost = new HttpPost(Constants.Http_ZhiTu_Prefix + tailUrl);
    	try {
    		// The stored cookie is attached before sending, so the server sees the session from
    		// earlier responses.
    		httppost.setHeader("Cookie", CookUtil.getCook(app));
    		// UTF-8 form encoding keeps non-ASCII values such as comment content or search
    		// keywords intact.
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
    		// Each call creates a new DefaultHttpClient, so the cookie header above is the only
    		// session state carried between requests.
    		HttpResponse response = new DefaultHttpClient().execute(httppost);
    		String backFromServer = EntityUtils.toString(response.getEntity(), "utf-8");
    		// Cookies from this response are saved for the next request, whether it goes through
    		// commExecute or startCourseCategory.
    		CookUtil.setCook(response.getHeaders("Set-Cookie"), app);
    		Intent intent = new Intent(action);
    		// The bundle extras are added first and backFromServer after them, so a bundle key
    		// named "backFromServer" would be overwritten by the body.
    		if (bundle != null) {
    			intent.putExtras(bundle);
    		}
    		intent.putExtra("backFromServer", backFromServer);
    		sendBroadcast(intent);
    	} catch (IOException e) {
    		LogUtil.e(TAG, "" + e.getMessage());
    	}
	}

}
