/*
 * Represents a lecture as a list entry. getType returns TYPE_LECTURE (1). The entry can also hold
 * the Lecture it stands for and a DownloadInfo; both stay null until their setters are called.
 */
package com.rentalor.zhitu.phone.entity.course;

import com.rentalor.zhitu.phone.entity.DownloadInfo;

public class ShowLecture implements IContent{
    public long userId;
    public String chapterNo;
    /**
     * chapterId and lectureId are longs, while Lecture keeps its ids as Strings.
     */
    public long chapterId;
    public long lectureId;
    public String lectureName;
    public String introduction;
    public String lectureNo;
    public int lectureNum;
    public int contentType;
    public long start;
    public long end;
    public int sortId;
    public String nodeId;
    public String vid;
    public String uid;
    public String url;
    public int duration;
    public int myDuration;
    public int maxDuration;
    public int status;
    public int downStatus;
    public String filePath;
    public int isUpdate;
    public int isOver;

    private DownloadInfo downloadInfo;

    private Lecture lecture;

    public ShowLecture(long chapterId, long userId) {
        this.chapterId = chapterId;
        this.userId = userId;
    }


	public ShowLecture() {
	}
    
	public String toPrint() {
		return "lectureId= " + lectureId + ", " + "lectureName= " + lectureName + ", "
				+ "contentType= " + contentType + ", " + "downStatus= " + downStatus + ", "
				+ "uid= " + uid + ", " + "vid= " + vid + ", " + "url= " + url + ", "
				+ "filePath= " + filePath + ", " + "duration= " + duration + "; ";
	}

    @Override
    public int getType() {
        return TYPE_LECTURE;
    }

    /**
     * Stores the reference as given; changes made through either holder are seen by both.
     */
    public void setLecture(Lecture lec) {
        lecture = lec;
    }

    public Lecture getLecture() {
        return lecture;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }
    
    /**
     * When no DownloadInfo was set, each call returns a new empty one that is not stored, so two
     * calls give different objects and changes to the returned one are not kept.
     */
    public DownloadInfo getDownloadInfoNotNull() {
        return downloadInfo != null ? downloadInfo : new DownloadInfo();
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        
    }


}
