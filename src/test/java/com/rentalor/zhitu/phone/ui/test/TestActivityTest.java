/*
 * Walks through a four-question chapter test in TestActivity. It shows one fragment per question
 * in test_content_layout: single choice, multiple choice, true/false and a sort list, then a
 * ResultFragment with the score. The helpers tap options by index and go forward with submit_btn
 * or back with last_question_btn, each followed by 200 ms of clock. marked counts options whose
 * icon has the selected drawable. The first test takes the paper from the course list with withkey
 * "0", scores 75, waits for the course row to show it and opens the review with withkey "1". The
 * second checks that the loading and submission spinners close when the network is down and that
 * no score reaches the server.
 */
package com.rentalor.zhitu.phone.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Chapter tests: taking one, its score, the course reloading, and the review (job 14). */
public class TestActivityTest extends AppHost {

	/**
	 * The fragment in the question area tells the tests which question kind, or the result, is
	 * showing.
	 */
	private static Fragment shown(TestActivity test) {
		return test.getSupportFragmentManager().findFragmentById(R.id.test_content_layout);
	}

	/**
	 * Taps option rows by zero-based index in the order given; a multiple choice takes several.
	 */
	private static void choose(TestActivity test, int... options) {
		ViewGroup list = (ViewGroup) test.findViewById(R.id.options_layout);
		for (int option : options) {
			tap(list.getChildAt(option));
		}
	}

	private static void next(TestActivity test) {
		click(test, R.id.submit_btn);
		// The 200 ms pass lets the fragment swap finish before the next lookup.
		pass(200);
	}

	private static void back(TestActivity test) {
		click(test, R.id.last_question_btn);
		pass(200);
	}

	/** How many options show the chosen mark. */
	private static int marked(TestActivity test) {
		ViewGroup list = (ViewGroup) test.findViewById(R.id.options_layout);
		// Drawables from separate lookups are separate objects, so the match is made on their
		// constant state.
		Drawable.ConstantState chosen = test.getResources().getDrawable(R.drawable.srudy_bt_radiobox_selected).getConstantState();
		int marked = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			Drawable mark = list.getChildAt(i).findViewById(R.id.radio_item_icon).getBackground();
			// A row with no background counts as unmarked.
			if (mark != null && chosen.equals(mark.getConstantState())) {
				marked++;
			}
		}
		return marked;
	}

	private static TestActivity paper(Intent take) throws Exception {
		final TestActivity test = Robolectric.buildActivity(TestActivity.class, take).setup().get();
		waitFor("paper", new Callable<Boolean>() {
			public Boolean call() {
				// The paper is ready once the first question's RadioFragment is showing.
				return shown(test) instanceof RadioFragment;
			}
		});
		return test;
	}

	/** Answers the paper: three of four right. */
	private static void answer(TestActivity test) {
		// Picks option 1, then options 0 and 2, then option 0, then moves the first sort item to
		// third. The last next only leaves the sort question; the caller's extra next submits.
		choose(test, 1);
		next(test);
		choose(test, 0, 2);
		next(test);
		choose(test, 0);
		next(test);
		((DragSortListView) ((ViewGroup) test.findViewById(R.id.options_layout)).getChildAt(0)).moveItem(0, 2);
		next(test);
	}

	@Test
	public void takeTheTestThenReviewIt() throws Exception {
		logIn();
		final CourseMainActivity main = courseOnWifi(app);
		final ListView content = (ListView) main.findViewById(R.id.content_list);
		tap(row(content, 4).findViewById(R.id.lecture_layout));
		Intent take = shadowOf(main).getNextStartedActivity();
		assertEquals("0", take.getStringExtra("withkey"));
		final TestActivity test = paper(take);
		assertEquals("单选题", text(test, R.id.quiz_type_txt));
		assertEquals("/4", text(test, R.id.total_num_txt));
		// Moving on with nothing chosen must only toast a warning and keep the single-choice
		// question.
		next(test);
		assertEquals("请把当前的题目做完，才可以进入下一题~~", ShadowToast.getTextOfLatestToast());
		assertEquals(RadioFragment.class, shown(test).getClass());
		choose(test, 1);
		next(test);
		back(test);
		// Option 1 was chosen before; after choosing 0 and coming back only one mark must show, so
		// a new choice replaces the old one.
		choose(test, 0);
		next(test);
		back(test);
		assertEquals(1, marked(test));
		// Returns to option 1, the same answer answer() gives.
		choose(test, 1);
		next(test);
		assertEquals("多选题", text(test, R.id.quiz_type_txt));
		choose(test, 0, 2);
		next(test);
		assertEquals("判断题", text(test, R.id.quiz_type_txt));
		Spanned quiz = (Spanned) ((TextView) test.findViewById(R.id.quiz_content)).getText();
		// The true/false question holds an inline image whose bounds must have a width above zero.
		assertTrue(quiz.getSpans(0, quiz.length(), ImageSpan.class)[0].getDrawable().getBounds().width() > 0);
		choose(test, 0);
		next(test);
		assertEquals(SortFragment.class, shown(test).getClass());
		ViewGroup sortOptions = (ViewGroup) test.findViewById(R.id.options_layout);
		((DragSortListView) sortOptions.getChildAt(0)).moveItem(0, 2);
		// The first next leaves the sort question and the second submits the paper.
		next(test);
		next(test);
		waitFor("score", new Callable<Boolean>() {
			public Boolean call() {
				return shown(test) instanceof ResultFragment
						&& "75".equals(((TextView) test.findViewById(R.id.score_txt)).getText().toString());
			}
		});
		assertEquals("75", server.score(USER_ID, "i113"));
		// About two seconds after the result the activity must finish by itself.
		pass(2100);
		assertEquals(true, test.isFinishing());

		// The reloaded course row must show the score and the review entry.
		waitFor("course reloaded", new Callable<Boolean>() {
			public Boolean call() {
				View row = row(content, 4);
				return "得分:75".equals(((TextView) row.findViewById(R.id.lecture_duration_txt)).getText().toString())
						&& row.findViewById(R.id.text_yl_layout).isShown();
			}
		});
		tap(row(content, 4).findViewById(R.id.text_yl_layout));
		Intent review = shadowOf(main).getNextStartedActivity();
		assertEquals("1", review.getStringExtra("withkey"));
		TestActivity reviewed = paper(review);
		// In review, the lecture name field shows the score.
		assertEquals("75", text(reviewed, R.id.lecture_name_txt));
		ViewGroup options = (ViewGroup) reviewed.findViewById(R.id.options_layout);
		TextView chosen = (TextView) options.getChildAt(1).findViewById(R.id.radio_item_content);
		// Option 1, chosen in the test, is shown in green.
		assertEquals(reviewed.getResources().getColor(R.color.green), chosen.getCurrentTextColor());
	}

	@Test
	public void aFailedPaperOrSubmissionEndsItsSpinner() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		tap(row((ListView) main.findViewById(R.id.content_list), 4).findViewById(R.id.lecture_layout));
		Intent take = shadowOf(main).getNextStartedActivity();
		// With the network down before the paper loads, a failure toast shows and the loading
		// dialog must close.
		networkDown();
		Robolectric.buildActivity(TestActivity.class, take).setup();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return "获取信息失败...".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		networkBack();
		final TestActivity test = paper(take);
		// The paper loads with the network up and only the submission meets the outage.
		networkDown();
		answer(test);
		next(test);
		// The result fragment still shows with its spinner closed, and the server must hold no
		// score.
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return shown(test) instanceof ResultFragment && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		pass(2100);
		assertTrue(test.isFinishing());
		assertEquals(null, server.score(USER_ID, "i113"));
	}
}
