/*
 * Covers keyword search started from the find screen: the start screen with its history, the
 * results screen and opening a result. Each step builds the next activity from the intent the
 * previous one started, so the keyWord and addTag extras carry the search between screens. enter
 * sets the field's text and sends it a complete Enter key press.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Search: history, results, a result's detail (job 5). */
public class SearchActivityTest extends AppHost {

	private static void enter(SearchStartActivity start, String keyword) {
		EditText edit = (EditText) start.findViewById(R.id.search_edit);
		edit.setText(keyword);
		// Sends a down event and then an up event, making a complete Enter press.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void searchKeepsHistoryAndOpensAResult() throws Exception {
		FindCourseActivity find = Robolectric.buildActivity(FindCourseActivity.class).setup().get();
		click(find, R.id.search);
		Intent open = shadowOf(find).getNextStartedActivity();
		ActivityController<SearchStartActivity> controller = Robolectric.buildActivity(SearchStartActivity.class, open).setup();
		SearchStartActivity start = controller.get();
		assertEquals(View.VISIBLE, start.findViewById(R.id.nosearchlayou).getVisibility());

		// A blank keyword is refused with a toast and starts nothing.
		enter(start, " ");
		assertEquals("请输入关键字！", ShadowToast.getTextOfLatestToast());
		enter(start, "数学");
		Intent search = shadowOf(start).getNextStartedActivity();
		// A typed keyword starts the results with addTag "1". Picking the same keyword from
		// history later uses "2".
		assertEquals("1", search.getStringExtra("addTag"));
		SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.search_result);
		waitFor("results", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals(View.GONE, results.findViewById(R.id.search_first_img).getVisibility());
		// The search stores its keyword, so the history table then holds only "数学".
		assertEquals(Arrays.asList("数学"), new DbManager(app).getMySearch());

		// After pause and resume, the history list shows the one stored keyword.
		controller.pause().resume();
		ListView history = (ListView) start.findViewById(R.id.listView1);
		assertEquals(1, history.getAdapter().getCount());
		shadowOf(history).performItemClick(0);
		Intent again = shadowOf(start).getNextStartedActivity();
		assertEquals("数学", again.getStringExtra("keyWord"));
		assertEquals("2", again.getStringExtra("addTag"));
		// Clearing history empties the list and brings back the no-search layout.
		click(start, R.id.deletebtn);
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, start.findViewById(R.id.nosearchlayou).getVisibility());

		// The earlier results list is still in use, and its first result opens course info for
		// course c1.
		shadowOf(list).performItemClick(0);
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(CourseInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("c1", detail.getStringExtra("courseId"));
	}

	@Test
	public void aKeywordWithoutMatchesShowsNothingFound() throws Exception {
		// Builds the results screen directly with a keyword that matches nothing. Once the
		// not-found view shows, the list adapter is empty.
		Intent search = new Intent(app, SearchActivity.class).putExtra("keyWord", "量子").putExtra("addTag", "1");
		final SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		waitFor("nothing found", new Callable<Boolean>() {
			public Boolean call() {
				return results.findViewById(R.id.search_nofind).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, ((ListView) results.findViewById(R.id.search_result)).getAdapter().getCount());
	}
}
