/*
 * Holds one section: its ids, order, name and size, plus the lectures beneath it.
 */
package com.rentalor.zhitu.phone.entity.course;

import java.util.List;

public class Section{

    public long userId;
    public String courseId;
    public String chapterId;
    public String sectionNo;
    public String sectionOrder;
    public String sectionName;
    public String sectionId;
    public int size;
    public String courseSessionId;
    /**
     * Neither constructor creates this list, so it stays null until assigned.
     */
    public List<Lecture> lectures;

    public Section(long userId, String courseId, String chapId) {
        this.userId = userId;
        this.courseId = courseId;
        this.chapterId = chapId;
    }

    public Section() {
    }
    
	/**
	 * Prints only the section name.
	 */
	public String toPrint() {
		return "sectionName= " + sectionName + ", ; ";
	}
}
