/*
 * Downloads one file over HTTP into a local file on a worker thread, resuming from a byte offset
 * and reporting to a DownloadListenner. When the total length is unknown, begin() first learns it
 * with a separate GET. It then requests the remaining range and writes the bytes two positions
 * further into the file; on completion it appends two zero bytes. pause() and setDelete() set
 * flags that the read loop and its tail check, and CCFileDownloader's status is set on each
 * outcome.
 */
package com.quasator.videoplayer.utils;

import android.util.Log;

import com.quasator.videoplayer.DownloadListenner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

class HttpDownloader {
	private final int BUFFER_SIZE = 8 * 1024;
	private boolean delete = false;//判断是否要在下载暂停时之后deleteDownload
	
	private URL url;

	private File file;
	
	/**
	 * start is the next content byte to fetch and grows as data arrives. end holds the total
	 * content length, with zero or less meaning unknown.
	 */
	private long start;
	private long end;
	
	private boolean stop;
	
	private InputStream inputStream;
	
	private RandomAccessFile randomAccessFile;
	
	private HttpURLConnection httpUrlConnection;
	
	private CCFileDownloader ccFileDownloader;
	
	private DownloadListenner downloadListenner;
	
	private String vid;
	
	public HttpDownloader(URL url,File file,DownloadListenner downloadListenner,String vid){
		this.url = url;
		this.file = file;
		this.stop = false;
		this.downloadListenner = downloadListenner;
		this.vid = vid;
	}


	
	/**
	 * On a 200 reply, end becomes the content length. That is -1 when the server sends none, so
	 * begin still treats it as unknown.
	 */
	private void setEnd(URL url,DownloadListenner downloadListenner,String vid){
		
		try {
			httpUrlConnection = (HttpURLConnection)url.openConnection();
			setRequest(httpUrlConnection);
			
			httpUrlConnection.connect();
			

			if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				end = httpUrlConnection.getContentLength();
				
				
				if(httpUrlConnection != null){
					httpUrlConnection.disconnect();

				}
			} else {
				downloadListenner.handleException(new RuntimeException("网络错误"),vid);
			}
		} catch (IOException e) {

			downloadListenner.handleException(new Exception("网络错误"),vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
		}

	}
	
	/**
	 * Content byte n is stored at file position n plus two. Example: end 1000 downloaded from 0
	 * fills positions 2 to 1001, then zero bytes at 1002 and 1003, giving a 1004-byte file.
	 */
	private final long CODE_START_LENGTH = 2;
	private final long CODE_END_LENGTH = 2;
	public void begin() {
		
		ccFileDownloader.setStatus(CCFileDownloader.STATUS_DOWNLOADING);
		
		downloadListenner.handleStatus(vid, CCFileDownloader.STATUS_DOWNLOADING);
		if(end<=0){
			setEnd(url, downloadListenner,vid);
		}
		if (end<=0) {

			downloadListenner.handleException(new Exception("网络错误"), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}

		
		try {
			httpUrlConnection = (HttpURLConnection)url.openConnection();
			setRequest(httpUrlConnection);
		} catch (IOException e) {
			downloadListenner.handleException(new Exception("网络错误"), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		System.out.println(start+"---start");
		System.out.println(end+"----end");
		// Example: start 300 and end 1000 give the header bytes=300-1000.
		httpUrlConnection.setRequestProperty("Range", "bytes=" + start + "-"
				+ end);



		try {
			// Mode "rwd" writes each content update to storage synchronously.
			randomAccessFile = new RandomAccessFile(file, "rwd");
			randomAccessFile.seek(start+CODE_START_LENGTH);
					
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(
					CCFileDownloader.FILE_CREATE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		

		
		try {
			inputStream = httpUrlConnection.getInputStream();
		} catch (IOException e1) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
			}
			downloadListenner.handleException(new Exception("网络错误"), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		
		
		byte[] buffer = new byte[BUFFER_SIZE];

		int length = -1;

		Log.i("startdown", System.currentTimeMillis()+"");
		try {
			// A pause takes effect at the next read. The chunk read after stop is set is dropped,
			// and start stays after the last written byte.
			while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				if (!stop) {
					randomAccessFile.write(buffer, 0, length);

					start += length;
					
					// Completion needs start to equal end exactly. It then stops the loop, marks
					// the status done and calls handleFinish before the last progress report.
					if(start == end){
						Log.i("finishdown", System.currentTimeMillis()+"");
						randomAccessFile.write(new byte[(int) CODE_END_LENGTH]);
						stop = true;
						ccFileDownloader.setStatus(CCFileDownloader.STATUS_DONE);
						downloadListenner.handleFinish(vid);
					}
					
					
					downloadListenner.handleProcess(start,end, vid);

				} else {
					break;
				}
			}
		} catch (IOException e1) {
			try {
				randomAccessFile.close();
				inputStream.close();
			} catch (IOException e) {
			}
			httpUrlConnection.disconnect();
			downloadListenner.handleException(new Exception(
					CCFileDownloader.FILE_WRITE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		
		// A delete requested while downloading is reported here, once the loop has stopped and
		// before the file is closed.
		if(delete){
			downloadListenner.handleDelete(vid);
			delete = false;
		}
		try {
			randomAccessFile.close();
		} catch (IOException e) {
			downloadListenner.handleException(new Exception(
					CCFileDownloader.FILE_CLOSE_FAILED), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			downloadListenner.handleException(new Exception("网络错误"), vid);
			ccFileDownloader.setStatus(CCFileDownloader.STATUS_PAUSE);
			return;
		}
		
		httpUrlConnection.disconnect();
		

	}

	/**
	 * Only sets the flag; the worker thread sees it on its next read and does the closing itself.
	 */
	public void pause() {
		stop = true;
	}
	
	
	private void setRequest(HttpURLConnection httpUrlConnection) throws ProtocolException{
		// This static call changes the redirect default for every HttpURLConnection in the
		// process, not just this one.
		HttpURLConnection.setFollowRedirects(true);
		httpUrlConnection.setConnectTimeout(5000);
		httpUrlConnection.setReadTimeout(5000);
		httpUrlConnection.setRequestMethod("GET");
		httpUrlConnection
				.setRequestProperty(
						"Accept",
						"image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
		httpUrlConnection.setRequestProperty("Accept-Language", "zh-CN");
		httpUrlConnection.setRequestProperty("Referer",
				"http://union.video-host.example/flash/player.swf");
		httpUrlConnection.setRequestProperty("Charset", "UTF-8");
		httpUrlConnection.setRequestProperty("User-Agent",
				"Android,iPhone");
		httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
		
	}
	

	void setCcFileDownloader(CCFileDownloader ccFileDownloader) {
		this.ccFileDownloader = ccFileDownloader;
	}



	void setStart(long start) {
		this.start = start;
	}



	void setStop(boolean stop) {
		this.stop = stop;
	}



	void setDelete(boolean delete) {
		this.delete = delete;
	}
}
