/*
 * Walks the study cursor over a list of lectures, a section and a chapter, each found by a tag
 * made of its kind and id. It also checks that clean resets the cursor and list while keeping the
 * changed lectures.
 */
package com.rentalor.zhitu.phone.logic.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;

import org.junit.Test;

/** The study cursor over a course's lectures, sections and chapters. */
public class StudyDataTest {

	private static Lecture lecture(String id) {
		Lecture l = new Lecture();
		l.lectureId = id;
		return l;
	}

	@Test
	public void theCursorFollowsTheTagsOfEachKind() {
		StudyData sd = new StudyData();
		Lecture a = lecture("1");
		Lecture b = lecture("2");
		Section s = new Section();
		s.sectionId = "1";
		Chapter c = new Chapter();
		c.chapterId = "1";
		// Items are listed in the order added, so a and b sit at 0 and 1, the section at 2 and the
		// chapter at 3.
		sd.addLecture(a);
		sd.addLecture(b);
		sd.addSection(s);
		sd.addChapter(c);
		// Pointing at b moves the cursor to index 1; the current section is null because the
		// current item is a lecture.
		sd.make(b);
		assertEquals(1, sd.point);
		assertSame(b, sd.getCurLecture());
		assertNull(sd.getCurSection());
		sd.make(c);
		assertEquals("chapter-1", sd.getCur());
		assertSame(c, sd.getCurChapter());
		assertNull(sd.getCurLecture());
		// A lecture that is not in the list leaves the cursor where it was, at 3.
		sd.make(lecture("missing"));
		assertEquals(3, sd.point);
		assertSame(s, sd.getSection("section-1"));

		sd.addChangeLecture("2");
		// clean empties the list and resets the cursor, but the changed-lecture list keeps its one
		// entry.
		sd.clean();
		assertEquals(0, sd.point);
		assertEquals(0, sd.list.size());
		assertNull(sd.getLecture("lecture-1"));
		assertEquals(1, sd.cList.size());
	}
}
