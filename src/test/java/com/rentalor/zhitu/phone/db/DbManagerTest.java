/*
 * Exercises the database manager against the app's own database. It covers course pages upserted
 * per user, lecture progress and study logs held until marked sent, subtitle rows, download counts
 * and resource changes, chapters looked up by number, and the search history. Each test opens a
 * fresh manager on the application context and reads its results back through the manager's own
 * queries.
 */
package com.rentalor.zhitu.phone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.entity.MyLog;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.Lecture;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules of the app's database that the jobs rest on. */
public class DbManagerTest extends AppHost {

	/**
	 * A course with the given id and status and a 16-week length, so that a later change of the
	 * length can be seen.
	 */
	private static Course course(String id, int status) {
		Course c = new Course("课程" + id);
		c.id = id;
		c.status = status;
		c.courseTotalWeek = 16;
		return c;
	}

	/**
	 * A lecture under one fixed course, chapter, section and session, whose url is derived from
	 * its id so that a changed url can be told apart.
	 */
	private static Lecture lecture(String id) {
		Lecture l = new Lecture(USER_ID, "c1", "101", "l11");
		l.lectureId = id;
		l.lectureName = "讲" + id;
		l.url = "http://video/" + id;
		l.courseSessionId = "s101";
		return l;
	}

	@Test
	public void myCoursesAreUpsertedAndReadByPageAndStatus() {
		DbManager db = new DbManager(app);
		// Course a is stored on page 1, then written again on page 2 with status 40 and 18 weeks,
		// so rows are keyed by course id and the later write replaces the earlier one.
		db.addOrUpdateMyCourse(USER_ID, Arrays.asList(course("a", 10), course("b", 20)), 1, 5);
		Course moved = course("a", 40);
		moved.courseTotalWeek = 18;
		db.addOrUpdateMyCourse(USER_ID, Arrays.asList(moved, course("c", 10)), 2, 5);
		// Page 1 keeps only b after a has moved away; page 2 holds a and c.
		assertEquals(1, db.getMyCourses(USER_ID, 1, 0).size());
		List<Course> page2 = db.getMyCourses(USER_ID, 2, 0);
		assertEquals(2, page2.size());
		// A status of 0 returns every status on the page, while 40 narrows it to the moved course
		// with its new length.
		assertEquals(1, db.getMyCourses(USER_ID, 2, 40).size());
		assertEquals(18, db.getMyCourses(USER_ID, 2, 40).get(0).courseTotalWeek);
		assertEquals(0, db.getMyCourses(USER_ID + 1, 2, 0).size());
		// Another user sees none of these rows, while the call without a user returns all three
		// distinct courses.
		assertEquals(3, db.getMyCourse().size());
	}

	@Test
	public void progressAndLogsWaitUntilMarkedSent() {
		DbManager db = new DbManager(app);
		db.addLecture(lecture("x1"), USER_ID, "c1", "s101", "101", "l11");
		db.addLecture(lecture("x2"), USER_ID, "c1", "s101", "101", "l11");
		// The five-argument update stores the positions without marking the lecture for upload;
		// only the variant with a trailing 1 queues it.
		db.updateLectureProgress(USER_ID, "x1", 1, 5000, 9000);
		assertTrue(db.getNeedUpdateStudyProgressLectures(USER_ID).isEmpty());
		db.updateLectureProgress(USER_ID, "x2", 1, 7000, 8000, 1);
		Lecture pending = db.getNeedUpdateStudyProgressLectures(USER_ID).get(0);
		assertEquals("x2", pending.lectureId);
		assertEquals(7000, pending.lastPos);
		assertEquals(8000, pending.maxPos);
		// Marking progress as sent clears the pending list for that user.
		db.updateLecturesProgressUpdated(USER_ID);
		assertTrue(db.getNeedUpdateStudyProgressLectures(USER_ID).isEmpty());

		MyLog log = new MyLog();
		log.setItemId("x1");
		log.setIn("zh_CN");
		log.setAt("hd");
		log.setAd("50");
		// The log is added under the user id as a string and read back with the numeric id.
		db.addLog(USER_ID + "", log);
		MyLog kept = db.getNeedUpdateLog(USER_ID).get(0);
		assertEquals("x1", kept.itemId);
		assertEquals("zh_CN", kept.in);
		assertEquals("hd", kept.at);
		db.updateLecturesLogUpdated(USER_ID);
		assertTrue(db.getNeedUpdateLog(USER_ID).isEmpty());
	}

	@Test
	public void subtitlesAreStoredFoundAndUpdated() {
		DbManager db = new DbManager(app);
		Lecture l = lecture("x3");
		l.courseId = "c1";
		// Subtitles are stored with an empty local path, so the single-language lookup returns an
		// empty string until a file path is recorded.
		db.addSubtitle(USER_ID, l, "中文", "", "zh", "http://srt/x3/zh.srt");
		db.addSubtitle(USER_ID, l, "English", "", "en", "http://srt/x3/en.srt");
		assertTrue(db.isExistLectureSub(USER_ID, "c1", "s101", "101", "l11", "x3"));
		assertEquals("", db.getSubtitle(USER_ID, "x3", "zh"));
		db.updateSub(USER_ID, l, "zh", "/sd/x3/zh.srt");
		assertEquals("/sd/x3/zh.srt", db.getSubtitle(USER_ID, "x3", "zh"));
		// The list lookup returns one map per language in the order they were added, with the
		// language under the "code" key.
		List<Map<String, String>> subs = db.getSubtitle(USER_ID, "x3");
		assertEquals(2, subs.size());
		assertEquals("en", subs.get(1).get("code"));
	}

	@Test
	public void downloadsAreCountedAndAChangedResourceResetsThem() {
		DbManager db = new DbManager(app);
		Lecture l = lecture("x4");
		db.addLecture(l, USER_ID, "c1", "s101", "101", "l11");
		db.addLecture(lecture("x5"), USER_ID, "c1", "s101", "101", "l11");
		db.updateLectureDownloadStatus(USER_ID, "x4", 3, "/sd/x4");
		db.updateLectureDownloadStatus(USER_ID, "x5", 1, "/sd/x5");
		Course c1 = course("c1", 10);
		// Of the two lectures only the one with status 3 is counted, giving a download count of 1.
		db.getAndUpdateCourseDownloadNum(USER_ID, c1);
		assertEquals(1, c1.downloadNum);
		l.url = "http://video/x4-new";
		// Updating with a changed url and the flag set resets the download status to 0, and the
		// resource lookup then returns the new url.
		db.updateLecture(l, USER_ID, "c1", "s101", "101", "l11", true);
		assertEquals(0, db.getLecture(USER_ID, "x4").downStatus);
		assertEquals("http://video/x4-new", db.isExistLectureRes(USER_ID, "c1", "s101", "101", "l11", "x4"));
	}

	@Test
	public void aChapterIsFoundByItsId() {
		DbManager db = new DbManager(app);
		Chapter chapter = new Chapter(USER_ID, "c1");
		chapter.chapterId = "101";
		chapter.chapterName = "函数";
		chapter.chapterOrder = "1";
		db.addChapter(chapter, USER_ID, "c1", "s101");
		// The chapter stored with the string id "101" is found by the number 101.
		assertEquals("函数", db.getChapter(USER_ID, 101).chapterName);
	}

	@Test
	public void searchHistoryIsNewestFirstAndCleared() {
		DbManager db = new DbManager(app);
		db.addSearch("数学");
		db.addSearch("物理");
		// The newest search comes first, and clearing leaves nothing.
		assertEquals(Arrays.asList("物理", "数学"), db.getMySearch());
		db.clearMySearch();
		assertTrue(db.getMySearch().isEmpty());
	}
}
