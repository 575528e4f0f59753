/*
 * The camera is opened in onResume and released in onPause, so it is held only while the screen is
 * in front. Each preview frame goes to the zxing QR reader.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rentalor.zhitu.phone.R;

import java.io.IOException;

/**
 * Scans a check-in QR code with the camera; a code holding a web address opens Sign with it as
 * postUrl.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

	private Camera camera;
	private SurfaceView preview;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		preview = (SurfaceView) findViewById(R.id.capture_preview);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any failure here, including an unavailable camera, is caught below. The user sees a
			// toast and no scanning happens.
			camera = Camera.open();
			camera.setPreviewDisplay(preview.getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Set to null so the next onPause skips the release.
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		// Scans the whole frame, starting at 0,0 at full preview size, unmirrored, using the
		// luminance bytes of the YUV data.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			// Throws ReaderException when the frame holds no readable code.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			handleDecode(result.getText());
		} catch (ReaderException e) {
			// No code in this frame; the next frame is tried.
		}
	}

	private void handleDecode(String text) {
		if (text.startsWith("http://") || text.startsWith("https://")) {
			// Stops frame delivery, so a later frame cannot decode the same code and start Sign a
			// second time.
			camera.setPreviewCallback(null);
			Intent intent = new Intent(this, Sign.class);
			intent.putExtra("postUrl", text);
			startActivity(intent);
			finish();
		} else {
			// Scanning continues, so this toast shows again on every frame that decodes the same
			// text.
			Toast.makeText(this, "不是签到二维码", Toast.LENGTH_SHORT).show();
		}
	}
}
