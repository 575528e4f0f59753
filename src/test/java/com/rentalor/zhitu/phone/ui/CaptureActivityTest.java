/*
 * Tests check-in by QR code. A logged-in user opens the scanner from home, and camera frames
 * carrying a drawn QR code are fed to its preview callback. A check-in link starts the sign
 * screen, which posts the check-in and shows the result. The frame helper paints the code into the
 * luma plane of an NV21 buffer so the scanner can decode it.
 */
package com.rentalor.zhitu.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rentalor.zhitu.phone.AppHost;
import com.rentalor.zhitu.phone.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Check-in by scanning the code shown in class (job 16). */
public class CaptureActivityTest extends AppHost {

	/** A camera frame (NV21) that shows the text as a QR code. */
	static byte[] frame(Camera.Size size, String text) throws Exception {
		// The code is 40 pixels shorter than the frame height so it fits with a margin; for a
		// 640x480 preview it is asked for at 440 by 440.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height - 40, size.height - 40);
		// NV21 holds one luma byte per pixel followed by chroma at half that size, so 640x480
		// needs 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma; every luma byte is overwritten below.
		Arrays.fill(frame, (byte) 128);
		// The code is centred, so at 440 wide in a 640x480 frame it starts at x 100 and y 20.
		int left = (size.width - code.getWidth()) / 2;
		int top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight()
						&& code.get(x - left, y - top);
				// Dark modules are black and every other pixel white, leaving a clear border
				// around the code.
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		return frame;
	}

	@Test
	public void aScannedCodeChecksIn() throws Exception {
		logIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, R.id.sm);
		CaptureActivity capture = next(home, CaptureActivity.class);
		// The scanner's camera is read from its private field so the test can get the preview size
		// and push frames.
		Camera device = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = device.getParameters().getPreviewSize();
		ShadowCamera camera = shadowOf(device);
		// Text that is not a link is rejected with a toast.
		camera.invokePreviewCallback(frame(size, "not a link"));
		assertEquals("不是签到二维码", ShadowToast.getTextOfLatestToast());
		// A link to the server's check-in path starts the sign screen, with the full link as the
		// url to post to.
		camera.invokePreviewCallback(frame(size, server.base() + "checkin/ck101"));
		Intent sign = shadowOf(capture).getNextStartedActivity();
		assertEquals(server.base() + "checkin/ck101", sign.getStringExtra("postUrl"));
		final Sign result = Robolectric.buildActivity(Sign.class, sign).setup().get();
		// The sign screen posts asynchronously, so the test waits for its success text before
		// checking the course line, the user's name and the single check-in the server recorded.
		waitFor("checked in", new Callable<Boolean>() {
			public Boolean call() {
				return "签到成功".equals(text(result, R.id.textView3));
			}
		});
		assertEquals("高等数学 第14周签到", text(result, R.id.textView1));
		assertEquals("张同学", text(result, R.id.textView4));
		assertEquals(1, server.checkins().size());
		assertEquals("ck101", server.checkins().get(0).get("code"));
	}
}
