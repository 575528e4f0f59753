/*
 * Gathers one course's detail: identity, languages, attributes as string maps, dates and week
 * counts as strings, teachers, this week's lecture window and the chapter tree. attributes and
 * teachers start as empty lists, so adding to them needs no null check, while chapters stays null
 * until assigned. Each constructor fills a different subset and leaves the rest at null or 0.
 */
package com.rentalor.zhitu.phone.entity.course;

import com.rentalor.zhitu.phone.entity.Course;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CourseInfo {
    public String id;
    public String courseName;
    public String courseCoverUrl;
    public String sessionName;
    public String sessionId;
    public String courseVideoUrl;
    public int progress;
    public String courseLanguage;
    public String captionLanguage;
    public String signupleftTime;

    /**
     * 课程属性
     */
    public List<Map<String,String>> attributes=new ArrayList<Map<String,String>>();
    public String startDate;
    public String endDate;
    /**
     * Week counts are Strings here, whereas Course holds them as int.
     */
    public String elapsedWeek;
    public String totalWeek;
    public String hourPerWeek;


    /**
     * 老师  包括姓名,类型,头像url,学校
     */

    public List<Teacher> teachers=new ArrayList<Teacher>();


    /**
     * 本周最新课程  开始时间,结束时间,剩余时间
     * 最新课程编号
     */
    public  String   start;
    public  String   end;
    public  String   leftTime;
    public  int      status;//0待观看,1已完成,2过期未完成,3已观看未完成
    public  String    lastLectureId;
    public  String  lastPosition;

    /**
     * Not initialised by any constructor, so it is null until assigned.
     */
    public List<Chapter> chapters;



    public CourseInfo(){

    }

    public CourseInfo(String id){
        this.id=id;
    }


	public String toPrint() {
		return "id= " + id +", "+"courseName= " +courseName+"; ";
	}

    /**
     * Copies only id, name and cover URL from the Course; sessionId, progress, dates and the rest
     * stay at their defaults, and later changes to the Course's fields do not reach this object.
     */
    public CourseInfo(Course mCourse){
        this.id=mCourse.id;
        this.courseName=mCourse.courseName;
        this.courseCoverUrl=mCourse.courseCoverUrl;
    }

    public CourseInfo(String courseId,String courseName){
        this.id=courseId;
        this.courseName=courseName;
    }

    /**
     * Sets only these five fields; progress stays 0 and status stays 0.
     */
    public CourseInfo(String courseId ,String courseName,String sessionId,String courseCoverUrl,String courseVideoUrl){
        this.id=courseId;
        this.courseName=courseName;
        this.sessionId=sessionId;
        this.courseCoverUrl=courseCoverUrl;
        this.courseVideoUrl=courseVideoUrl;
    }
}
