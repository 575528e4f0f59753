/*
 * Uploads one local video file to its server with resume support, reporting progress, completion,
 * errors and status through an UploadListenner. upload() fetches the video's metadata through
 * SparkAPI, then resume() asks the server how many bytes it already holds, seeks the file there
 * and calls uploadChunks, which streams the rest in 1 KB pieces over a chunked POST. pause() and
 * markForDelete() set flags that the streaming loop and its tail read, and each failure path runs
 * reportUploadError, leaving the uploader paused.
 */
package com.quasator.upload;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

final class UploadTask {
	private HttpURLConnection connection;
	private OutputStream outputStream = null;
	private UploadListenner listener;
	private UploadInfo uploadInfo;
	private RandomAccessFile file;
	private long uploadedBytes = 0;
	private CCVideoUploader uploader;
	private VideoInfo videoInfo;
	private boolean paused;
	private boolean deleteAfterUpload = false;

	public UploadTask(UploadListenner listener, UploadInfo uploadInfo,
			CCVideoUploader uploader) {
		this.listener = listener;
		this.uploadInfo = uploadInfo;
		this.uploader = uploader;
	}

	public UploadTask(UploadListenner listener, UploadInfo uploadInfo,
			CCVideoUploader uploader, VideoInfo videoInfo) {
		this.listener = listener;
		this.uploadInfo = uploadInfo;
		this.uploader = uploader;
		this.videoInfo = videoInfo;
	}

	/**
	 * Each pass writes the chunk just read, records the file pointer as the uploaded count and
	 * reports progress. The paused check comes after the read, so a pause stops the loop at the
	 * next chunk boundary.
	 */
	private void uploadChunks(String url, UploadListenner listener) {
		String result;  
		byte[] chunks = new byte[1024];
		int readBytes;

		try {
			connection = createConnection(url);
			if(connection == null){
				reportUploadError();
				return;
			}
			outputStream = connection.getOutputStream();

			while ((readBytes = file.read(chunks)) != -1 && !paused) {
				outputStream.write(chunks, 0, readBytes);
				uploadedBytes = file.getFilePointer();
				listener.handleProcess(uploadedBytes, file.length(), videoInfo.getVideoId(),uploadInfo);
			}
			// Only a file sent to its end has its reply read; a paused upload goes straight to
			// cleanup.
			if (uploadedBytes == file.length()) {
				result = readServerResponse();
				// Reading the response closed the request stream, so it is not flushed again below.
				outputStream = null;
				// 仅当服务器返回"1"时视为上传完成
				if(result.equals("1")){
					Log.i("result", "" + Integer.valueOf(result));
					listener.handleFinish(videoInfo.getVideoId(),uploadInfo);
					uploader.setStatus(CCVideoUploader.FINISH);
				}else if(result.length() > 0){
					reportUploadError();
				}

			}
			// 如果删除标记为真，删除正在上传的这个视频
			if(deleteAfterUpload){
				listener.handleDelete(uploadInfo);
				deleteAfterUpload = false;
			}


		} catch (IOException e) {
			e.printStackTrace();
			reportUploadError();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				file.close();
			} catch (IOException e) {
				e.printStackTrace();	
				reportUploadError();
			}	
			if (connection != null) {
				connection.disconnect();
			}
		}
	}


	/**
	 * Returns null when the URL can't be parsed or opened. Chunked streaming lets the body be sent
	 * without a known length.
	 */
	private static HttpURLConnection createConnection(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setChunkedStreamingMode(1024);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} 
		return connection;
	}

	private void reportUploadError() {
		uploader.setStatus(CCVideoUploader.PAUSE);
		listener.handleException(new Exception("上传失败，请检查网络后重试"),uploadInfo);
		listener.handleStatus(uploadInfo, CCVideoUploader.PAUSE);
	}

	/**
	 * Reads only the first byte of the reply. For example, a body whose first byte is 1 yields
	 * "1", which uploadChunks takes as success.
	 */
	private String readServerResponse() {
		byte[] buf = new byte[1];
		String result = "";
		try {
			InputStream instream = connection.getInputStream();
			instream.read(buf);
			instream.close();
			result = new String(buf, "GBK");
		} catch (IOException e) {
			e.printStackTrace();	
			reportUploadError();
		}
		return result;
	}

	/**
	 * The deletion is reported by uploadChunks after its loop ends, so it takes effect at the end
	 * of the current or next upload run.
	 */
	public final void markForDelete(){
		deleteAfterUpload=true;
		paused = false;
	}
	
	public final void pause() {
		paused = true;
		uploader.setStatus(CCVideoUploader.PAUSE);
	}


	public final void resume() {
		paused = false;
		uploader.setStatus(CCVideoUploader.UPLOADING);
		listener.handleStatus(uploadInfo, CCVideoUploader.UPLOADING);
		long resumeRange = SparkAPI.getFileRangeFromServer(videoInfo, uploadInfo.getUserId());
		// A range of -6 from the server is handled as an error and nothing is sent.
		if(resumeRange == -6){
			reportUploadError();
		}else{
			videoInfo.setRange(resumeRange);

			Log.i("startUpload", "---" + resumeRange + "----");
			try {
				// A fresh file handle is opened on each resume and closed by uploadChunks. Each
				// resume therefore starts from the server's range, not the local position.
				file = new RandomAccessFile(uploadInfo.getPath(), "r");
				file.seek(videoInfo.getRange());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				reportUploadError();
				return;
			} catch (IOException e) {
				e.printStackTrace();	
				reportUploadError();
				return;
			}
			uploadChunks(videoInfo.getServer() + "servlet/resumereceive" + "?ccvid=" + videoInfo.getVideoId()
					+ "&range=" + videoInfo.getRange(), listener);
		}
	}


	public final void upload() {
		uploader.setStatus(CCVideoUploader.UPLOADING);
		listener.handleStatus(uploadInfo, CCVideoUploader.UPLOADING);

		videoInfo = SparkAPI.getVideoInfo(uploadInfo);
		uploader.setVideoInfo(videoInfo);
		if(videoInfo != null && videoInfo.getError() == null){
			resume();
		}else{
			reportUploadError();
		}

	}


}
