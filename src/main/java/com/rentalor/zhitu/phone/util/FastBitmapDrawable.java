/*
 * Wraps one bitmap as a Drawable that paints it at the canvas origin at its own pixel size,
 * reporting the bitmap's width and height as its intrinsic size; alpha and colour filter go to one
 * Paint used on every draw.
 */
package com.rentalor.zhitu.phone.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Draws a bitmap at its own size, without scaling. */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint = new Paint();

	public FastBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the bitmap holds, so nothing beneath it is skipped.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}
}
