/*
 * Checks the application object's lecture download queue and the image queue that feeds the image
 * download service. It also checks the helpers that turn seconds and timestamps into display text
 * and that hash a string. The download test relies on lectures being matched by id against both
 * the one downloading and those already queued.
 */
package com.rentalor.zhitu.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.rentalor.zhitu.phone.entity.Image;
import com.rentalor.zhitu.phone.entity.course.Lecture;

import org.junit.Test;

/** The application's download queue, image queue and time texts. */
public class ZhituApplicationTest extends AppHost {

	/**
	 * Builds a bare lecture whose id doubles as its name, with the given download status.
	 */
	private static Lecture lecture(String id, int downStatus) {
		Lecture l = new Lecture();
		l.lectureId = id;
		l.lectureName = id;
		l.downStatus = downStatus;
		return l;
	}

	@Test
	public void lecturesAreQueuedOnceBehindTheOneDownloading() {
		// A null lecture is ignored, and the first lecture added becomes the one downloading
		// rather than joining the queue.
		app.addDownloadLecture(null);
		assertFalse(app.hasMoreDownloadLecture());
		Lecture first = lecture("a", 1);
		app.addDownloadLecture(first);
		assertSame(first, app.downloadingLec);
		assertFalse(app.hasMoreDownloadLecture());
		// A lecture with the downloading id is not queued, a repeated id is queued once, and a
		// lecture with status 1 is still accepted, so the queue yields b, then c, then null.
		app.addDownloadLecture(lecture("a", 0));
		app.addDownloadLecture(lecture("b", 0));
		app.addDownloadLecture(lecture("b", 0));
		app.addDownloadLecture(lecture("c", 1));
		assertEquals("b", app.pollDownloadLecture().lectureId);
		assertEquals("c", app.pollDownloadLecture().lectureId);
		assertNull(app.pollDownloadLecture());
	}

	@Test
	public void newImagesGoAheadOfThoseWaitingAndStartTheServiceOnce() {
		app.imgUrls.add(new Image("old.png"));
		app.imgList.add(new Image("new.png", Image.Course_Img));
		// Starting the service moves the new images ahead of those already waiting, empties the
		// new list and starts the service by its action.
		app.startImgDownService();
		assertEquals("new.png", app.imgUrls.poll().imgUrls);
		assertEquals("old.png", app.imgUrls.poll().imgUrls);
		assertEquals(0, app.imgList.size());
		assertEquals("com.rentalor.zhitu.phone.imgdownservice", shadowOf(app).getNextStartedService().getAction());
		// With both lists drained, a second call starts no service.
		app.startImgDownService();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void timesReadInTheLargestUnit() {
		// "0" gives an empty text; otherwise the largest unit wins and the rest is dropped, so 150
		// seconds reads as 2 minutes and 864000 as exactly 10 days. Only a day count also shows
		// hours, since 93600 is 86400 plus 7200, while getTimes keeps the days alone.
		assertEquals("", app.getTime("0"));
		assertEquals("59秒", app.getTime("59"));
		assertEquals("2分钟", app.getTime("150"));
		assertEquals("3小时", app.getTime("10800"));
		assertEquals("1天2小时", app.getTime("93600"));
		assertEquals("10天", app.getTime("864000"));
		assertEquals("1天", app.getTimes("93600"));
		// The time of day is dropped and only the date part kept; an empty input gives an empty
		// text.
		assertEquals("2026-09-01", app.getStrTime("2026-09-01 08:00:00"));
		assertEquals("", app.getStrTime(""));
	}

	@Test
	public void md5IsLowerCaseHex() throws Exception {
		// The digest comes back as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", ZhituApplication.getMD5("abc"));
	}
}
