/*
 * Shared constants for download code: result codes for a transfer, Chinese error texts, the states
 * a download item can be in, and the message codes that tell the UI about a state change or a
 * deletion.
 */
package com.rentalor.zhitu.phone.logic.download;

public class DownloadStatus {
	
	public static final int Download_Exception = -1;
	public static final int Download_Progress = 1;
	public static final int Download_Finish = 1001;

	/**
	 * User-facing error texts: network error, file close error, file write failed, and file
	 * creation failed.
	 */
	public static final String NET_EXCEPTION = "网络错误";
	public static final String FILE_CLOSE_FAILED = "文件关闭错误";
	public static final String FILE_WRITE_FAILED = "文件写入失败";
	public static final String FILE_CREATE_FAILED = "建立文件失败";

	/** 初始化状态 **/
	public static final int STATUS_INIT = 0;
	/** 下载中状态 **/
	public static final int STATUS_DOWNLOADING = 1;
	/** 暂停状态 **/
	public static final int STATUS_PAUSE = 2;
	/** 下载完成 **/
	public static final int STATUS_DONE = 3;
	/** 等待下载状态 **/
	public static final int STATUS_WAITING = 4;
	
	/**通知UI下载状态改变**/
	public static final int STATUS_WHAT = 3;
	
	/**通知UI删除**/
	public static final int DELETE_WHAT = 2;
	
}
