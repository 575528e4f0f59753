package com.quasator.upload;

/** One video upload: its status and the video the host made for it. */
public class CCVideoUploader {
	/**
	 * Values for setStatus; status stays 0, which is none of these, until setStatus is called.
	 */
	public static final int UPLOADING = 1;
	public static final int PAUSE = 2;
	public static final int FINISH = 3;

	private int status;
	private VideoInfo videoInfo;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.videoInfo = videoInfo;
	}
}
