/*
 * Runs real downloads through the download manager against the test server. It checks that each
 * download's state is stored and reloaded by a new manager for the same user. One download is
 * started, stopped partway, reloaded, resumed to completion and removed, and a second test follows
 * a request for a missing file to its failure. The shared callback keeps the last failure message
 * for the test to read.
 */
package com.rentalor.zhitu.phone.logic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.entity.DownloadInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** A download's state follows it, survives a restart and goes with its file. */
public class DownloadManagerTest extends AppHost {

	/**
	 * Success needs no action because the test checks the state on the download info instead; a
	 * failure's message is kept in the field below.
	 */
	private final RequestCallBack<File> screen = new RequestCallBack<File>() {
		public void onSuccess(ResponseInfo<File> responseInfo) {
		}

		public void onFailure(HttpException error, String msg) {
			failure = msg;
		}
	};
	private String failure;

	/**
	 * Each download saves into the app's files directory under its lecture id and resumes from
	 * what is already on disk.
	 */
	private DownloadInfo info(String url, String lectureId) {
		DownloadInfo info = new DownloadInfo();
		info.setDownloadUrl(url);
		info.setFileSavePath(new File(app.getFilesDir(), lectureId).getPath());
		info.setAutoResume(true);
		info.setUserId(USER_ID);
		info.setLectureId(lectureId);
		return info;
	}

	/**
	 * Waits until the download reaches the given state, naming the wait after that state.
	 */
	private static void waitForState(final DownloadInfo info, final HttpHandler.State state) throws Exception {
		waitFor(state.name(), new Callable<Boolean>() {
			public Boolean call() {
				return info.getState() == state;
			}
		});
	}

	@Test
	public void stoppedDownloadsComeBackStoppedAndResumeWhereTheyWere() throws Exception {
		DownloadManager manager = new DownloadManager(app, USER_ID);
		DownloadInfo info = info(server.base() + "media/video/d1.mp4", "d1");
		manager.addNewDownload(info, screen);
		waitForState(info, HttpHandler.State.LOADING);
		manager.stopDownload(info);
		waitForState(info, HttpHandler.State.STOPPED);
		// After the stop the file holds part of the media: more than nothing, less than the whole.
		long kept = new File(info.getFileSavePath()).length();
		byte[] served = server.media("media/video/d1.mp4");
		assertTrue(kept > 0 && kept < served.length);

		// A new manager reads the stopped download back from storage, but only for the user who
		// owns it.
		DownloadManager restarted = new DownloadManager(app, USER_ID);
		DownloadInfo again = restarted.getDownloadInfo(USER_ID, "d1");
		assertEquals(HttpHandler.State.STOPPED, again.getState());
		assertNull(restarted.getDownloadInfo(USER_ID + 1, "d1"));
		restarted.resumeDownload(again, screen);
		waitForState(again, HttpHandler.State.SUCCESS);
		// Resuming finishes with a file of the served length and identical bytes, and yet another
		// manager sees the success state.
		assertEquals(served.length, again.getFileLength());
		assertArrayEquals(served, Files.readAllBytes(new File(again.getFileSavePath()).toPath()));
		assertEquals(HttpHandler.State.SUCCESS, new DownloadManager(app, USER_ID).getDownloadInfo(USER_ID, "d1").getState());

		// Removing a download deletes both its file and its stored record.
		restarted.removeDownload(again);
		assertFalse(new File(again.getFileSavePath()).exists());
		assertNull(new DownloadManager(app, USER_ID).getDownloadInfo(USER_ID, "d1"));
	}

	@Test
	public void aMissingFileFailsTheDownload() throws Exception {
		DownloadManager manager = new DownloadManager(app, USER_ID);
		DownloadInfo info = info(server.base() + "nothing/here.mp4", "d2");
		manager.addNewDownload(info, screen);
		waitForState(info, HttpHandler.State.FAILURE);
		// The callback receives the server's "Not Found" reason, and the failure state is stored
		// as well.
		assertEquals("Not Found", failure);
		assertEquals(HttpHandler.State.FAILURE, new DownloadManager(app, USER_ID).getDownloadInfo(USER_ID, "d2").getState());
	}
}
