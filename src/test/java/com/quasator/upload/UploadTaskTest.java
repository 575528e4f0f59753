/*
 * Checks that an upload paused part-way resumes from the server's range: the listener records
 * progress and pauses the task once 100 KB is reported, the test checks the server holds exactly
 * the bytes sent, then clears the pause flag, resumes and compares the whole file.
 */
package com.quasator.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentalor.zhitu.phone.AppHost;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.Callable;

/** A video upload sent in ranges, paused part-way and resumed where the server left off (job 20). */
public class UploadTaskTest extends AppHost {

	private UploadTask task;
	private long sent;
	private String videoId;
	private String finishedVideo;
	private Exception failure;
	/**
	 * Cleared before resuming, so the listener stops pausing and instead records the first
	 * progress after the resume.
	 */
	private boolean pauseAtOneHundredKilobytes = true;
	private long resumedAt;

	private final UploadListenner listener = new UploadListenner() {
		public void handleProcess(long uploaded, long total, String videoId, UploadInfo uploadInfo) {
			sent = uploaded;
			UploadTaskTest.this.videoId = videoId;
			// Only the first progress value reported after the flag is cleared is kept.
			if (!pauseAtOneHundredKilobytes && resumedAt == 0) {
				resumedAt = uploaded;
			}
			if (uploaded >= 100 * 1024 && pauseAtOneHundredKilobytes) {
				task.pause();
			}
		}

		public void handleFinish(String videoId, UploadInfo uploadInfo) {
			finishedVideo = videoId;
		}

		public void handleDelete(UploadInfo uploadInfo) {
		}

		public void handleException(Exception ex, UploadInfo uploadInfo) {
			failure = ex;
		}

		public void handleStatus(UploadInfo uploadInfo, int status) {
		}
	};

	@Test
	public void uploadStopsAndResumesFromTheServersRange() throws Exception {
		byte[] video = new byte[300 * 1024];
		// A fixed seed gives the same 300 KB content on each run.
		new Random(7).nextBytes(video);
		File file = new File(app.getFilesDir(), "lecture.mp4");
		FileOutputStream out = new FileOutputStream(file);
		out.write(video);
		out.close();
		UploadInfo info = new UploadInfo("1001", file.getPath());
		CCVideoUploader uploader = new CCVideoUploader();

		task = new UploadTask(listener, info, uploader);
		task.upload();
		// Copied to a final local so the callback can compare the server's stored length with it.
		final long stoppedAt = sent;
		assertTrue(stoppedAt >= 100 * 1024 && stoppedAt < video.length);
		waitFor("the part sent", new Callable<Boolean>() {
			public Boolean call() {
				return server.uploaded(videoId).length == stoppedAt;
			}
		});
		assertEquals(null, finishedVideo);

		pauseAtOneHundredKilobytes = false;
		task.resume();
		assertEquals(videoId, finishedVideo);
		assertEquals(null, failure);
		// The first report after resuming must be 1024 bytes past the pause: a pause at 102400
		// means a next report of 103424.
		assertEquals(stoppedAt + 1024, resumedAt);
		assertEquals(video.length, sent);
		// The server's copy must equal the whole file, so no range was lost or sent twice.
		assertArrayEquals(video, server.uploaded(videoId));
	}
}
