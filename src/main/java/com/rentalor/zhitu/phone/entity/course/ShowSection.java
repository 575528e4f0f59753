/*
 * Represents a section as a list entry. getType returns TYPE_SECTION (3). chapterId is a String
 * and sectionId a long.
 */
package com.rentalor.zhitu.phone.entity.course;

public class ShowSection implements IContent{
    public long userId;
    public String courseId;
    public String  chapterId;
    public String sectionNo;
    public long sectionId;
    public String sectionName;
    public ShowSection(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public ShowSection() {
    }

	/**
	 * Reads size, which is declared further down; field order does not matter to the method.
	 */
	public String toPrint() {
		return "sectionNo= " + sectionNo +", "+"sectionName= " +sectionName +", "+"size= " +size
				+"; ";
	}
    public int size;
    public int bestScore;



    @Override
    public int getType() {
        return IContent.TYPE_SECTION;
    }

}
