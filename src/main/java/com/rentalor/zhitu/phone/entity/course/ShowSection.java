package com.rentalor.zhitu.phone.entity.course;

/**
 * Section entry of an outline list.
 */
public class ShowSection implements IContnet{
    public long userId;
    public String courseId;
    public String  chapterId;
    /**
     * Spelled "seciton"; used as is by toPrint.
     */
    public String secitonNo;
    public long sectionId;
    public String sectionName;
    public ShowSection(long userId, String courseId) {
        this.userId = userId;
        this.courseId = courseId;
    }

    public ShowSection() {
    }

	public String toPrint() {
		// size is declared below this method; field order does not matter in Java.
		return "secitonNo= " + secitonNo +", "+"sectionName= " +sectionName +", "+"size= " +size
				+"; ";
	}
    public int size;
    public int bestScore;



    @Override
    public int getType() {
        return IContnet.TYPE_SECTION;
    }

}
