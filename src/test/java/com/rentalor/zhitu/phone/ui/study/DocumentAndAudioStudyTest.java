/*
 * Exercises the PDF and audio study screens against the fake server. PDF tests open a lecture from
 * the course list, or build PDFActivity with no intent after app.sd.make stores a lecture. They
 * wait for a DocumentView to be added to pdf_layout before checking anything. Checks cover the
 * page label and the cached file against the server's bytes. They also cover progress and logs
 * sent on page moves and on leaving, and re-fetching a failed, partial or deleted cache. The rest
 * are a chapter refusal from ZhiTuService and an error dialog for a URL that points at a video.
 * The audio test plays a lecture, waits for its server position, toggles playback and checks that
 * no timer runs after destroy.
 */
package com.rentalor.zhitu.phone.ui.study;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.service.ZhiTuService;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.vudroid.core.DocumentView;

/** PDF study (job 13) and audio study (job 12). */
public class DocumentAndAudioStudyTest extends AppHost {

	/**
	 * Returns the first DocumentView child, or null while the document is still loading; opened
	 * polls on this.
	 */
	static DocumentView document(PDFActivity pdf) {
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof DocumentView) {
				return (DocumentView) layout.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void pdfIsCachedOpenedAtTheLastPageAndPageMovesAreLogged() throws Exception {
		logIn();
		final CourseMainActivity main = courseOnWifi(app);
		// Row 3 of the course list is the i112 document lecture; the tap records the start intent
		// read next.
		tap(row((ListView) main.findViewById(R.id.content_list), 3).findViewById(R.id.lecture_layout));
		PDFActivity pdf = opened(Robolectric.buildActivity(PDFActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		pass(100);
		TextView page = null;
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		// Keeps the last TextView child, which is the page label. It stays null if there is none,
		// and getText below would then throw.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextView) {
				page = (TextView) layout.getChildAt(i);
			}
		}
		assertEquals("1/3", page.getText().toString());
		Lecture cached = new DbManager(app).getLecture(USER_ID, "i112");
		// The lecture's cache status must read 3, and the cached file must equal the server's
		// bytes exactly.
		assertEquals(3, cached.cacheDownStatus);
		assertArrayEquals(server.media("media/pdf/i112.pdf"), Files.readAllBytes(new File(cached.cacheFilePath).toPath()));

		DocumentView view = document(pdf);
		// goToPage takes a zero-based index: 2 is the third page, so the label reads 3/3.
		view.goToPage(2);
		pass(100);
		assertEquals("3/3", page.getText().toString());
		// The server keeps the page one-based in p[0], so 3 here matches index 2.
		waitFor("page progress", new Callable<Boolean>() {
			public Boolean call() {
				long[] p = server.position(USER_ID, "i112");
				return p != null && p[0] == 3;
			}
		});
		// Index 1 is a move back a page. The 1200 ms pass lets timed work after the move run
		// before the back key.
		view.goToPage(1);
		pass(1200);
		pdf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("logs of opening, going back a page and leaving", new Callable<Boolean>() {
			public Boolean call() {
				return actions("i112").containsAll(java.util.Arrays.asList("10", "30", "50"));
			}
		});

		// Built with no intent, the activity reopens the last lecture on 2/3, the page it was left
		// at. The course screen then offers to continue from that lecture.
		PDFActivity again = Robolectric.buildActivity(PDFActivity.class).setup().get();
		pass(100);
		assertEquals("2/3", page(again));
		assertEquals("从函数讲义继续学习", text(courseOnWifi(app), R.id.position_txt));
	}

	/**
	 * Assumes the label is the layout's last child; on an empty layout getChildAt returns null and
	 * the cast call throws.
	 */
	static String page(PDFActivity pdf) {
		ViewGroup layout = (ViewGroup) pdf.findViewById(R.id.pdf_layout);
		return ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString();
	}

	static PDFActivity opened(final PDFActivity pdf) throws Exception {
		waitFor("document", new Callable<Boolean>() {
			public Boolean call() {
				return document(pdf) != null;
			}
		});
		return pdf;
	}

	@Test
	public void aCacheThatFailedStoppedOrWentIsFetchedAgain() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		// Stores i112 with sd.make so the PDFActivity built without an intent below opens it.
		Lecture lecture = main.app.sd.getLecture("lecture-i112");
		main.app.sd.make(lecture);
		networkDown();
		PDFActivity failed = Robolectric.buildActivity(PDFActivity.class).setup().get();
		waitFor("failure", new Callable<Boolean>() {
			public Boolean call() {
				return "网络连接失败，请稍后再试~".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failed fetch the container holds no document view and no page label.
		assertEquals(0, ((ViewGroup) failed.findViewById(R.id.pdf_layout)).getChildCount());
		networkBack();

		byte[] pdf = server.media("media/pdf/i112.pdf");
		File cache = new File(lecture.cacheFilePath);
		// Leaves only the first 100 bytes and sets cacheStart to 100, as if the download stopped
		// there. Opening must then complete the file to the server's bytes.
		Files.write(cache.toPath(), Arrays.copyOf(pdf, 100));
		lecture.cacheStart = 100;
		opened(Robolectric.buildActivity(PDFActivity.class).setup().get());
		assertArrayEquals(pdf, Files.readAllBytes(cache.toPath()));

		// A deleted cache file must be fetched again in full.
		cache.delete();
		opened(Robolectric.buildActivity(PDFActivity.class).setup().get());
		assertArrayEquals(pdf, Files.readAllBytes(cache.toPath()));
	}

	@Test
	public void aClosedChapterSaysSoOnTheStudyScreen() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		main.app.sd.make(main.app.sd.getLecture("lecture-i212"));
		opened(Robolectric.buildActivity(PDFActivity.class).setup().get());
		// Starts ZhiTuService directly with the Can_Next flag for chapter 102; the dialog title
		// waited for below is the refusal.
		Robolectric.buildService(ZhiTuService.class, new Intent(app, ZhiTuService.class)
				.putExtra("ServiceFlag", "Can_Next_Service_Flag").putExtra("chapterId", 102L)).create().startCommand(0, 1);
		waitFor("the chapter's answer", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && "未满足进入下一章的学习条件,将返回课程目录页面"
						.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			}
		});
	}

	@Test
	public void aBrokenDocumentIsReported() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		Lecture lecture = main.app.sd.getLecture("lecture-i112");
		// Points the document lecture at a video file, which the PDF reader cannot open.
		lecture.url = server.base() + "media/video/i111.mp4";
		main.app.sd.make(lecture);
		Robolectric.buildActivity(PDFActivity.class).setup();
		waitFor("error dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& "对不起".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			}
		});
	}

	@Test
	public void audioPlaysAndRecordsProgress() throws Exception {
		logIn();
		CourseMainActivity main = courseOnWifi(app);
		main.app.sd.make(main.app.sd.getLecture("lecture-i122"));
		ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class).setup();
		AudioActivity audio = controller.get();
		assertEquals("极限导读", text(audio, R.id.lecture_name_txt));
		// 9.5 s of playback must push a server position above 8000 ms.
		pass(9500);
		waitFor("progress of i122", new Callable<Boolean>() {
			public Boolean call() {
				long[] p = server.position(USER_ID, "i122");
				return p != null && p[0] > 8000;
			}
		});
		// A clickable next button is taken as the sign that the player is prepared.
		assertTrue("prepared", audio.findViewById(R.id.next_btn).isClickable());
		// Tapping the video area shows the controls; the play button then pauses at 00:09.
		click(audio, R.id.video_layout);
		click(audio, R.id.video_play_btn);
		assertTrue(text(audio, R.id.video_hasplayed_time).startsWith("00:09"));
		click(audio, R.id.video_play_btn);
		// After destroy, ticking must report no timer still running.
		controller.pause().stop().destroy();
		assertFalse(ticking(audio));
	}
}
