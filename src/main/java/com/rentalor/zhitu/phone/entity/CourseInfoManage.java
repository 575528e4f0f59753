package com.rentalor.zhitu.phone.entity;

/** A course kept on this device: its id and name. */
public class CourseInfoManage {
	/**
	 * Public fields; the setters add no checks.
	 */
	public String course_id;
	public String course_name;

	public void setCourse_id(String course_id) {
		this.course_id = course_id;
	}

	public void setCourse_name(String course_name) {
		this.course_name = course_name;
	}
}
