/*
 * Feeds hand-written JSON replies to the parse helper and checks the objects it fills. It covers
 * course lists, lectures with their last-studied position and subtitles, test quizzes, and the
 * code and message of older replies. Parsed items are appended to the caller's list, so each test
 * reads indexes after whatever was already there.
 */
package com.rentalor.zhitu.phone.logic;

import static org.junit.Assert.assertEquals;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Section;
import com.rentalor.zhitu.phone.entity.test.TestQuiz;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** How the server's replies become the app's objects. */
public class ParseHelperTest extends AppHost {

	@Test
	public void coursesTakeTheFirstCoverVideoAndTeacher() throws Exception {
		List<Course> courses = new ArrayList<Course>();
		courses.add(new Course("kept"));
		// The parsed courses are appended after the course already in the list, so index 1 is c1
		// and index 2 is c2.
		ParseHelper.parseCourses(new JSONArray("[{\"courseId\":\"c1\",\"coverUrl\":[\"a.png\",\"b.png\"],"
				+ "\"videoUrl\":[],\"status\":10,\"teachers\":[{\"name\":\"李\",\"schoolName\":\"甲\"},{\"name\":\"王\"}]},"
				+ "{\"courseId\":\"c2\"}]"), courses);
		assertEquals(3, courses.size());
		// Only the first cover url and the first teacher are taken; an empty video array gives an
		// empty url.
		assertEquals("a.png", courses.get(1).courseCoverUrl);
		assertEquals("", courses.get(1).courseVideoUrl);
		assertEquals("李", courses.get(1).teacherName);
		assertEquals("甲", courses.get(1).courseSchoolName);
		// A course with no cover or teachers gets an empty cover url and a placeholder teacher
		// name, and the more-courses parser uses the same placeholder.
		assertEquals("", courses.get(2).courseCoverUrl);
		assertEquals("暂无", courses.get(2).teacherName);
		ParseHelper.parseMoreCourses(new JSONArray("[{\"courseId\":\"c3\"}]"), courses);
		assertEquals("暂无", courses.get(3).teacherName);
	}

	@Test
	public void theLastLectureIsKnownOrTheFirstOne() throws Exception {
		JSONArray items = new JSONArray("[{\"itemId\":\"i1\",\"itemName\":\"一\",\"captions\":[{\"url\":\"http://h/s/i1/zh.srt\","
				+ "\"label\":\"中文\",\"code\":\"zh\"}]},{\"itemId\":\"i2\",\"itemName\":\"二\",\"dragFlag\":1}]");
		CourseInfo first = new CourseInfo("c1");
		// A last lecture id of "0" means none is known, so the first item becomes the last lecture
		// and its name the last position.
		first.lastLectureId = "0";
		Section section = new Section(1, "c1", "u1");
		ParseHelper.parseLectures(items, section, first);
		assertEquals("i1", first.lastLectureId);
		assertEquals("一", first.lastPosition);
		// A subtitle's name is the last segment of its url, and a drag flag of 1 marks the lecture
		// as over.
		assertEquals("zh.srt", section.lectures.get(0).subList.get(0).get("name"));
		assertEquals(1, section.lectures.get(1).isOver);

		CourseInfo known = new CourseInfo("c1");
		known.lastLectureId = "i2";
		// When the last lecture id matches an item, that item's name becomes the position.
		ParseHelper.parseLectures(items, new Section(1, "c1", "u1"), known);
		assertEquals("二", known.lastPosition);
	}

	@Test
	public void quizzesOfKnownTypesAreKeptAndABadTypeStopsTheRest() throws Exception {
		List<TestQuiz> quizzes = new ArrayList<TestQuiz>();
		// q1 is kept with its type given as a string, q3 is dropped and q5 is kept. The unreadable
		// type "x" ends the parse, so q4 is never read and two quizzes remain.
		ParseHelper.parseTestQuizs(new JSONArray("[{\"quizId\":\"q1\",\"quizTypeId\":\"1\",\"quizOptionses\":[{\"optionId\":\"o1\","
				+ "\"isAnswer\":\"true\"}]},{\"quizId\":\"q3\",\"quizTypeId\":3},{\"quizId\":\"q5\",\"quizTypeId\":5,"
				+ "\"options\":[{\"content\":\"2\",\"order\":2},{\"content\":\"1\",\"order\":1}]},{\"quizTypeId\":\"x\"},"
				+ "{\"quizId\":\"q4\",\"quizTypeId\":4}]"), quizzes, app);
		assertEquals(2, quizzes.size());
		assertEquals("true", quizzes.get(0).options.get(0).isAnswer);
		// Options keep the order they arrive in, not their order field, and each prints as its
		// letter by position followed by its content, so the second one is B.1.
		assertEquals(2, quizzes.get(1).options.get(0).order);
		assertEquals("B.1", quizzes.get(1).options.get(1).toString());
	}

	@Test
	public void oldRepliesGiveTheirCodeAndMessageOrDefaults() {
		// A numeric code comes back as text, a missing one as empty, and a reply that is not JSON
		// as "-1"; a missing message falls back to a fixed default.
		assertEquals("200", ParseHelper.getReturnCode("{\"returnCode\":200,\"msg\":\"好\"}"));
		assertEquals("", ParseHelper.getReturnCode("{}"));
		assertEquals("-1", ParseHelper.getReturnCode("not json"));
		assertEquals("好", ParseHelper.getReturnMsg("{\"returnCode\":200,\"msg\":\"好\"}"));
		assertEquals("服务器出现未知错误，请稍后再试...", ParseHelper.getReturnMsg("{}"));
	}
}
