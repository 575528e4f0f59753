/*
 * Holds one lecture item: parent ids, order and name, playback positions, subtitle cache state and
 * two sets of video download state. It also carries a list of subtitle entries as string maps.
 */
package com.rentalor.zhitu.phone.entity.course;

import java.util.List;
import java.util.Map;

public class Lecture{
    /**
     * Maps to course_session_id.
     */
    public String courseSessionId;
    public long userId;
    public String courseId;
    public String chapterNo;
    public String chapterId;
    public String sectionNo;
    public String sectionId;
    public String lectureId;//课时id
    public String lectureName;//课时name
    public int itemType;
    public String url;
    public String cacheFilePath;
    public String filePath;
    /**
     * start and end are longs, while cacheStart and cacheEnd below are ints.
     */
    public long start;
    public long end;
    public String lectureOrder;
    public int lastPos;//记录观看进度
    public int maxPos;

    public int meta;
    public int isUpdate;
    public int isOver;
    public int cacheStart;
    public int cacheEnd;
    public int status;//字幕缓存状态，0未缓存，1正在缓存,2缓存完成

    public int downStatus;//视频缓存状态
    public int cacheDownStatus;//退出时保存的视频缓存状态,0未下载和删除一样,３暂停下载,1正在下载,2完成下载
    public String accessFlag;
    /**
     * Not created by any constructor, so it is null until set.
     */
    public List<Map<String,String>> subList;

    public Lecture() {
    }

    /**
     * Sets only the parent ids; courseSessionId, lectureId and the rest stay null or 0.
     */
    public Lecture(long userId, String courseId, String chapId, String sectionId) {
        this.userId = userId;
        this.courseId = courseId;
        this.chapterId = chapId;
        this.sectionId = sectionId;
    }

	/**
	 * Prints itemType under the label contentType and omits positions, parent ids and cache
	 * fields.
	 */
	public String toPrint() {
		return "lectureId= " + lectureId + ", " + "lectureName= " + lectureName + ", "
				+ "contentType= " + itemType + ", " + "downStatus= " + downStatus + ", "
				+ "url= " + url + ", " + "filePath= " + filePath + ", " + "meta= " + meta
				+ "; ";
	}
}
