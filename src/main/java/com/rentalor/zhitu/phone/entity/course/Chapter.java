/*
 * Holds one chapter: user, course, session and chapter ids, display number, order, name, size and
 * best score, plus its sections.
 */
package com.rentalor.zhitu.phone.entity.course;

import java.util.List;

public class Chapter {
    public long userId;
    public String courseId;
    public String chapterId;
    public String chapterNo;
    public String chapterOrder;
    public String chapterName;
    public int size;
    public int bestScore;
    public String courseSessionId;
    /**
     * Neither constructor creates this list, so it stays null until assigned.
     */
    public List<Section> section;

    public Chapter(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public Chapter() {
    }

	public String toPrint() {
		return "chapterNo= " + chapterNo +", "+"chapterName= " +chapterName +", "+"size= " +size+"; ";
	}
}
