/*
 * A mutable holder for one lecture download. DownloadManager fills it from its database rows and
 * from the live HttpHandler callbacks. It does no work of its own.
 */
package com.rentalor.zhitu.phone.entity;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/** One lecture download: where it comes from and goes to, its state and how far it got. */
public class DownloadInfo {

	/**
	 * The database row id. 0 means the row is not yet saved; DownloadManager's first save sets it
	 * to the inserted row's id.
	 */
	private long id;
	/**
	 * Kept in memory only and never saved. It is null for downloads loaded from the database until
	 * they are resumed.
	 */
	private HttpHandler<File> handler;
	/**
	 * Starts as WAITING until a handler or the database sets a real state.
	 */
	private HttpHandler.State state = HttpHandler.State.WAITING;
	private String downloadUrl;
	private String fileName;
	private String fileSavePath;
	/**
	 * Bytes received so far, taken from the current value in onLoading.
	 */
	private long progress;
	/**
	 * Total bytes, taken from the total value in onLoading.
	 */
	private long fileLength;
	/**
	 * Passed straight to HttpUtils.download, together with autoRename.
	 */
	private boolean autoResume;
	private boolean autoRename;
	private long userId;
	private String courseId;
	private String lectureId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public HttpHandler<File> getHandler() {
		return handler;
	}

	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public void setState(HttpHandler.State state) {
		this.state = state;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public boolean isAutoResume() {
		return autoResume;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public boolean isAutoRename() {
		return autoRename;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getLectureId() {
		return lectureId;
	}

	public void setLectureId(String lectureId) {
		this.lectureId = lectureId;
	}

	/**
	 * Produces one log line. The trailing "; " keeps entries apart when several are printed in a
	 * row.
	 */
	public String toPrint() {
		return "lectureId= " + lectureId + ", state= " + state + ", progress= " + progress + "/" + fileLength
				+ ", url= " + downloadUrl + ", path= " + fileSavePath + "; ";
	}
}
