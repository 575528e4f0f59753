/*
 * Holds one course as public fields that parallel the my_course columns: session, teacher, school,
 * dates, week counts as ints, progress and status. downloadNum has no matching column there.
 */
package com.rentalor.zhitu.phone.entity;

public class Course {
    public String id;
    public String courseName;
    public String courseCoverUrl;
    /**
     * 课程名, 封面url, 老师姓名, 老师头像url, 开课时间, 结课时间, 视频, 剩余时间, 课程讲次, 总讲次, 课程进度, 课程状态
     */
	public String teacherName;
	public String teacherHeadUrl;
	public String endDate;

	public String leftTime;
	public int courseElapsedWeek;
	public int courseTotalWeek;
	public int progress;
	public int status;
	public String courseSessionId;
	public String courseSessionName;
	public long userId;
	public String courseSchoolName;
	public String  courseVideoUrl;
	public String courseStartDate;
	public int downloadNum;
	public Course() {
	}

	public Course(String courseName) {
		this.courseName = courseName;
	}



	/**
	 * Reports only id, name, cover URL and progress; other fields are left out of the string.
	 */
	public String toPrint() {
		return "id= " + id + ", " + "courseName= " + courseName + ", " + "courseCoverUrl= "
				+ courseCoverUrl + ", " + "progress= " + progress + "; ";
	}
}
