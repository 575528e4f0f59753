/*
 * Controls the download of one video file as a status machine: init, waiting, downloading, paused,
 * done. HttpDownloader also updates this status from its worker thread. beginDownload queues a
 * fresh HttpDownloader on the shared pool, and pauseDownload and deleteDownload set its stop and
 * delete flags. The listener gets status and delete callbacks from both classes.
 */
package com.quasator.videoplayer.utils;

import com.quasator.videoplayer.DownloadListenner;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class CCFileDownloader {
	public static final int STATUS_INIT = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_WAITING = 4;

	public static final String FILE_CLOSE_FAILED = "文件关闭错误";
	public static final String FILE_WRITE_FAILED = "文件写入失败";
	public static final String FILE_CREATE_FAILED = "建立文件失败";
	public static final String NET_EXCEPTION = "网络错误";

	private static final String PREFIX = "http://union.video-host.example/file/";

	private int status;
	private URL url;
	private File file;
	private DownloadListenner downloadListenner;
	private HttpDownloader httpDownloader;
	private String vid;

	private Runnable runnable;

	public CCFileDownloader(String uid, String vid, File file,
			DownloadListenner downloadListenner) {

		// An existing file is taken as partly downloaded, so the downloader starts paused.
		if (!file.exists()) {
			status = STATUS_INIT;
		} else {
			status = STATUS_PAUSE;
		}
		try {

			url = new URL(getCCURI(uid, vid));
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		this.file = file;
		this.vid = vid;
		this.downloadListenner = downloadListenner;
		httpDownloader = new HttpDownloader(url,file,downloadListenner,vid);
		httpDownloader.setCcFileDownloader(this);
	}

	/**
	 * @return 0表示初始化，1表示正在下载，2表示暂停，3表示下载完成，4表示等待中
	 */
	public int beginDownload(long start) {
		// A missing file forces a restart from byte zero, whatever start was passed.
		if (!file.exists()) {
			status = STATUS_INIT;
			start = 0;
		}
		if (status == STATUS_DOWNLOADING || status == STATUS_DONE
				|| status == STATUS_WAITING) {
			
			return status;
		}
		status = STATUS_WAITING;

		
		downloadListenner.handleStatus(vid, STATUS_WAITING);
		
		// A new HttpDownloader is built on each start. The total length is fetched again, and no
		// stop or delete flag carries over.
		httpDownloader = new HttpDownloader(url,file,downloadListenner,vid);
		httpDownloader.setCcFileDownloader(this);
		
		httpDownloader.setStart(start);
		httpDownloader.setStop(false);
		
		runnable = new Runnable(){

			@Override
			public void run() {
				httpDownloader.begin();
			}
			
		};
		ThreadPoolWrap.getThreadPool().executeTask(runnable);
		
		return status;
	}

	public int pauseDownload() {

		
		if (status != STATUS_DOWNLOADING) {
		
			return status;

		}
		status = STATUS_PAUSE;
		
		httpDownloader.pause();
		
		ThreadPoolWrap.getThreadPool().removeTask(runnable);
		
		return status;
	

	}

	/**
	 * This class removes no file; it only routes handleDelete. While downloading, the callback is
	 * left to HttpDownloader after its loop stops. In the other states it is sent at once.
	 */
	public int deleteDownload(){
		if(status == STATUS_INIT){
			downloadListenner.handleDelete(vid);
			
		}else if(status == STATUS_WAITING){
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			downloadListenner.handleDelete(vid);
			
			status = STATUS_INIT;
		}
		    
		else if(status == STATUS_DOWNLOADING){
			ThreadPoolWrap.getThreadPool().removeTask(runnable);
			httpDownloader.setDelete(true);
			httpDownloader.pause();
			status = STATUS_INIT;
		}else{
			downloadListenner.handleDelete(vid);
			status = STATUS_INIT;
		}
		return status;
	}
	/**
	 * Example: uid "u1" and vid "v9" give PREFIX followed by u1/v9.mp4.
	 */
	private String getCCURI(String uid,String vid){
		return PREFIX+uid+"/"+vid+".mp4";
		
	}
	public int getStatus() {
		return status;
	}

	void setStatus(int status){
		this.status = status;
	}
	


}
