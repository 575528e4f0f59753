/*
 * Represents a chapter as a list entry. getType returns TYPE_CHAPTER (0), so a list holding
 * IContent items can tell it apart from lectures, tests and sections.
 */
package com.rentalor.zhitu.phone.entity.course;

public class ShowChapter implements IContent{
    public long userId;
    public String courseId;
    /**
     * A long here, while Chapter keeps chapterId as a String.
     */
    public long chapterId;
    public String chapterNo;
    public String chapterName;
    public int size;
    public int bestScore;
    public ShowChapter(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public ShowChapter() {
    }

	public String toPrint() {
		return "chapterNo= " + chapterNo +", "+"chapterName= " +chapterName +", "+"size= " +size
				+"; ";
	}

    @Override
    public int getType() {
        return TYPE_CHAPTER;
    }

}
