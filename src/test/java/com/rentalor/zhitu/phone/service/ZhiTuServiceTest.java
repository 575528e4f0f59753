/*
 * Drives the older service one request at a time. Each request intent names its job in the
 * "ServiceFlag" extra, and the service posts it and broadcasts the reply under a matching action.
 * A receiver keeps the last broadcast for each action, and the call helper runs the service, waits
 * for that action, checks the reply's code and hands back its data. The test then checks values
 * from the data, extras echoed on the broadcast and what the test server recorded, and checks the
 * category request through the application's category list.
 */
package com.rentalor.zhitu.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentalor.zhitu.phone.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each request of the old service is posted and its reply broadcast under its action (job 17). */
public class ZhiTuServiceTest extends AppHost {

	/**
	 * Last broadcast per action, keyed by the action without the package prefix; a repeated action
	 * would overwrite the earlier reply.
	 */
	private final Map<String, Intent> replies = new HashMap<String, Intent>();

	/**
	 * Runs one request and returns the "data" object of the reply carried in the "backFromServer"
	 * extra, or null when there is none, after checking that the return code is 200.
	 */
	private JSONObject call(final String action, Intent request) throws Exception {
		Robolectric.buildService(ZhiTuService.class, request).create().startCommand(0, 1);
		waitFor(action, new Callable<Boolean>() {
			public Boolean call() {
				return replies.containsKey(action);
			}
		});
		JSONObject reply = new JSONObject(replies.get(action).getStringExtra("backFromServer"));
		assertEquals(200, reply.getInt("returnCode"));
		return reply.optJSONObject("data");
	}

	/**
	 * A request intent for the service with the given job flag; callers add the job's own extras.
	 */
	private Intent flag(String flag) {
		return new Intent(app, ZhiTuService.class).putExtra("ServiceFlag", flag);
	}

	@Test
	public void everyRequestIsAnsweredUnderItsAction() throws Exception {
		logIn();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "My_Course_Action", "Course_Resources_Action", "Course_Comment_Action",
				"Course_Info_Action", "More_Course_Action", "Search_Action", "Course_Details_Action", "Course_Grade_Action",
				"Real_Time_Update_Action", "Progress_Update_List_Action", "Can_Next_Action", "Get_Test_Action" }) {
			// Actions are registered with the package prefix, while submitScore is registered bare
			// and passes through the receiver's replace unchanged.
			filter.addAction("com.rentalor.zhitu.phone." + action);
		}
		filter.addAction("submitScore");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.put(intent.getAction().replace("com.rentalor.zhitu.phone.", ""), intent);
			}
		}, filter);

		assertEquals(8, call("My_Course_Action", flag("My_Course_Service_Flag")).getInt("count"));
		// The reply broadcast echoes request details such as the page number and the course id.
		assertEquals(1, replies.get("My_Course_Action").getIntExtra("curPage", 0));
		assertEquals(2, call("Course_Resources_Action", flag("Course_Resources_Service_Flag").putExtra("courseId", "c1"))
				.getJSONArray("units").length());
		assertEquals("c1", replies.get("Course_Resources_Action").getStringExtra("courseId"));
		assertEquals(2, call("Course_Comment_Action", flag("Get_Course_Comm_Service_Flag").putExtra("courseId", "c1"))
				.getJSONArray("comments").length());
		assertEquals("高等数学", call("Course_Info_Action", flag("Course_Info_Service_Flag").putExtra("courseId", "c1"))
				.getString("courseName"));
		assertEquals(1, call("More_Course_Action", flag("More_Course_Service_Flag").putExtra("categoryId", 3L))
				.getInt("count"));
		assertEquals(6, call("Search_Action", flag("Search_Course_Service_Flag").putExtra("keyWord", "数"))
				.getInt("count"));
		assertEquals("数", replies.get("Search_Action").getStringExtra("keyWord"));
		call("Course_Details_Action", flag("Course_Details_Service_Flag").putExtra("courseId", "c1").putExtra("tag", "intro"));
		assertEquals("intro", replies.get("Course_Details_Action").getStringExtra("tag"));
		assertEquals("太难了", call("Course_Grade_Action", flag("Course_Grade_Service_Flag").putExtra("courseId", "c1")
				.putExtra("star", 2).putExtra("content", "太难了")).getJSONArray("comments").getJSONObject(0).getString("content"));
		// The progress post is checked on the server, which holds position 4000 for lecture 111.
		call("Real_Time_Update_Action", flag("Real_Time_Update_Service_Flag").putExtra("lectureId", 111L).putExtra("progress", 4000));
		assertEquals(4000, server.position(USER_ID, "111")[0]);
		// The list of progresses is sent as text, and the test finds it in the server's records at
		// the end.
		call("Progress_Update_List_Action", flag("Progress_Update_List_Service_Flag").putExtra("userId", USER_ID)
				.putExtra("progresses", "i111:4000"));
		call("submitScore", flag("Submit_Score_Service_Flag").putExtra("chapterId", 101L).putExtra("score", 80));
		// After a score is submitted for chapter 101, chapter 102 still reports that it cannot be
		// studied.
		assertEquals(false, call("Can_Next_Action", flag("Can_Next_Service_Flag").putExtra("chapterId", 102L))
				.getBoolean("canLearning"));
		assertEquals(2, call("Get_Test_Action", flag("Get_Test_Service_Flag").putExtra("chapterId", 101L)
				.putExtra("itemsCount", 2)).getJSONArray("quizzes").length());
		assertTrue(server.records().toString().contains("i111:4000"));

		// The category request is checked through the list it fills, so the list is cleared first
		// and the test waits for it to hold four categories again.
		app.categoryList.clear();
		Robolectric.buildService(ZhiTuService.class, flag("More_Course_category_Service_Flag")).create().startCommand(0, 1);
		waitFor("categories", new Callable<Boolean>() {
			public Boolean call() {
				return app.categoryList.size() == 4;
			}
		});
	}
}
