/*
 * Queues two test images on the application and builds the image download service from the intent
 * the application starts. It then waits for the broadcast sent once the queue has been downloaded.
 * The files are read back from the app's folder and decoded to check their size, and the waiting
 * queue must be empty.
 */
package com.rentalor.zhitu.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.entity.Image;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;

/** Queued images are downloaded and the app is told (job 18). */
public class ImgDownServiceTest extends AppHost {

	@Test
	public void queuedImagesAreDownloaded() throws Exception {
		// A one-element array lets the anonymous receiver count broadcasts.
		final int[] done = new int[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				done[0]++;
			}
		}, new IntentFilter("com.rentalor.zhitu.phone.Img_Down_Ok_Action"));
		app.imgList.add(new Image("img/match/1.png", Image.Match_Test_Img));
		app.imgList.add(new Image("img/match/2.png", Image.Match_Test_Img));
		app.startImgDownService();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("com.rentalor.zhitu.phone.imgdownservice", start.getAction());
		// The service is created from the captured intent, because a started service is only
		// recorded by the test framework and does not run on its own.
		Robolectric.buildService(ImgDownService.class, start).create().startCommand(0, 1);
		// One broadcast is expected for the whole batch of two images.
		waitFor("images", new Callable<Boolean>() {
			public Boolean call() {
				return done[0] == 1;
			}
		});
		for (String name : new String[] { "1", "2" }) {
			// Each image is saved under the app folder at its relative url and decodes to an
			// 80-pixel-wide bitmap.
			File image = new File(Constants.ZhiTu_Folder_Name + "img/match/" + name + ".png");
			Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
			assertEquals(80, bitmap.getWidth());
		}
		assertTrue(app.imgUrls.isEmpty());
	}
}
