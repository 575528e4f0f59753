/*
 * Represents a chapter's test as a list entry. getType returns TYPE_TEST (2), and the entry can
 * carry the Chapter it was built from.
 */
package com.rentalor.zhitu.phone.entity.course;

public class ShowTest implements IContent{
    public long userId;
    public String courseId;
    public long chapterId;
    public String chapterNo;
    public String chapterName;
    public int size;
    public int bestScore;

    public ShowTest(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public ShowTest() {
    }

	public String toPrint() {
		return "chapterNo= " + chapterNo + ", "	+ "chapterName= " + chapterName + ", "
				+ "size= " + size + "; ";
	}

    @Override
    public int getType() {
        return TYPE_TEST;
    }

    /**
     * Null until setChapter is called, so getChapter can return null.
     */
    private Chapter chapter;

    public void setChapter(Chapter cha) {
        chapter = cha;
    }

    public Chapter getChapter() {
        return chapter;
    }
}
