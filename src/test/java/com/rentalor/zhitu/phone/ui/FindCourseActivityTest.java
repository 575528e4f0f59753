/*
 * Exercises course browsing reached from the launcher without logging in: the recommended list,
 * paging by pull-up, the category grid, one category's paged list and the empty state. open waits
 * until the app has loaded four categories before clicking through, because the grid's count
 * depends on them. Each list follows the same paging pattern: a first page of 5 rows, a pull-up
 * after a failed one that adds more, and a final pull-up that only shows the no-more-courses
 * toast.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.LaucherActivity;
import com.rentalor.zhitu.phone.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Browsing without login: recommended courses and categories (job 4). */
public class FindCourseActivityTest extends AppHost {

	/**
	 * Waits for app.categoryList to reach four entries before leaving the launcher, so the find
	 * screen's grid has its data.
	 */
	private FindCourseActivity open() throws Exception {
		LaucherActivity launcher = launcher();
		waitFor("subjects", new Callable<Boolean>() {
			public Boolean call() {
				return app.categoryList.size() == 4;
			}
		});
		click(launcher, R.id.textViewgyg);
		return next(launcher, FindCourseActivity.class);
	}

	@Test
	public void recommendedCoursesThenACategoryPagedOnPullUp() throws Exception {
		FindCourseActivity find = open();
		ListView recommended = (ListView) find.findViewById(R.id.my_course_listview);
		// The recommended list starts at 5 rows and reaches 7 after the pull-up that follows a
		// failure, so the second page holds 2 rows. The next pull-up adds nothing and shows
		// "无更多课程~".
		waitForRows(recommended, 5);
		pullUpAfterAFailure(find.findViewById(R.id.mycourse_pull_refresh_view), recommended);
		waitForRows(recommended, 7);
		pullUp(find.findViewById(R.id.mycourse_pull_refresh_view), recommended);
		assertEquals("无更多课程~", ShadowToast.getTextOfLatestToast());

		click(find, R.id.courseinfo_category_btn);
		assertEquals(View.VISIBLE, find.findViewById(R.id.tab_category).getVisibility());
		assertEquals("课程分类", ((TextView) find.findViewById(R.id.title_find)).getText().toString());
		GridView grid = (GridView) find.findViewById(R.id.parentcotegory);
		assertEquals(4, grid.getAdapter().getCount());
		// Grid item 0 opens the category titled "理学". Its list goes from 5 rows to 6 after the
		// pull-up, then reports no more courses.
		shadowOf(grid).performItemClick(0);
		CategoryInfoActivity category = next(find, CategoryInfoActivity.class);
		assertEquals("理学", ((TextView) category.findViewById(R.id.titleid)).getText().toString());
		ListView courses = (ListView) category.findViewById(R.id.my_course_listview);
		waitForRows(courses, 5);
		pullUpAfterAFailure(category.findViewById(R.id.mycourse_pull_refresh_view), courses);
		waitForRows(courses, 6);
		pullUp(category.findViewById(R.id.mycourse_pull_refresh_view), courses);
		assertEquals("无更多课程~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingBeforeTheListArrives() throws Exception {
		// Both screens are started from bare intents. The category screen also needs its
		// "titlename" and "categoryid" extras.
		leaveBeforeTheReply(new Intent(app, FindCourseActivity.class), FindCourseActivity.class);
		leaveBeforeTheReply(new Intent(app, CategoryInfoActivity.class).putExtra("titlename", "理学")
				.putExtra("categoryid", "01"), CategoryInfoActivity.class);
	}

	@Test
	public void aCategoryWithoutCoursesSaysSo() throws Exception {
		FindCourseActivity find = open();
		click(find, R.id.courseinfo_category_btn);
		// Item 3 is the last of the four categories. Its list comes back empty, so the no-course
		// layout shows and the course list layout is GONE.
		shadowOf((GridView) find.findViewById(R.id.parentcotegory)).performItemClick(3);
		final CategoryInfoActivity category = next(find, CategoryInfoActivity.class);
		waitFor("empty state", new Callable<Boolean>() {
			public Boolean call() {
				return category.findViewById(R.id.no_course_layout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, category.findViewById(R.id.newcourse_layout).getVisibility());
	}
}
