/*
 * Drives one downloader through pause, resume and delete: it starts at offset 0, pauses once bytes
 * arrive, restarts from the kept count, waits for the finish and then deletes. The listener writes
 * to volatile fields and a copy-on-write list, which the test thread reads while polling.
 */
package com.quasator.videoplayer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasator.videoplayer.DownloadListenner;
import com.rentalor.zhitu.phone.AppHost;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Video downloads from the video host: pause, resume, delete (job 20). */
public class CCFileDownloaderTest extends AppHost {

	private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	private volatile long done;
	private volatile boolean finished;
	private volatile boolean deleted;

	private final DownloadListenner listener = new DownloadListenner() {
		public void handleException(Exception ex, String vid) {
		}

		public void handleProcess(long downloaded, long total, String vid) {
			done = downloaded;
		}

		public void handleFinish(String vid) {
			finished = true;
		}

		public void handleStatus(String vid, int status) {
			statuses.add(status);
		}

		public void handleDelete(String vid) {
			deleted = true;
		}
	};

	@Test
	public void downloadPausesResumesAndIsDeleted() throws Exception {
		File file = new File(app.getFilesDir(), "v7.mp4");
		final CCFileDownloader downloader = new CCFileDownloader("u3", "v7", file, listener);
		downloader.beginDownload(0);
		waitFor("some bytes", new Callable<Boolean>() {
			public Boolean call() {
				return done > 0;
			}
		});
		downloader.pauseDownload();
		// Waits so the count read next is the one the pause left.
		Thread.sleep(300);
		long kept = done;
		byte[] served = server.media("file/u3/v7.mp4");
		// Shows the pause came before the end, so the resume has bytes left to fetch.
		assertTrue(kept < served.length);

		// Resumes from the count reported so far.
		downloader.beginDownload(kept);
		waitFor("the rest", new Callable<Boolean>() {
			public Boolean call() {
				return finished;
			}
		});
		assertEquals(CCFileDownloader.STATUS_DONE, downloader.getStatus());
		byte[] saved = Files.readAllBytes(file.toPath());
		// The saved file is compared without its first two and last two bytes, so it must hold the
		// served bytes with two extra bytes at each end.
		assertArrayEquals(served, Arrays.copyOfRange(saved, 2, saved.length - 2));
		// Each start reports waiting then downloading, giving one pair per start.
		assertEquals(Arrays.asList(CCFileDownloader.STATUS_WAITING, CCFileDownloader.STATUS_DOWNLOADING,
				CCFileDownloader.STATUS_WAITING, CCFileDownloader.STATUS_DOWNLOADING), statuses);

		// Deleting returns the downloader to its initial status and must also report through
		// handleDelete.
		assertEquals(CCFileDownloader.STATUS_INIT, downloader.deleteDownload());
		assertTrue(deleted);
	}
}
