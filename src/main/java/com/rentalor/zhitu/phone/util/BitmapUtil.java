/*
 * Scales drawables and bitmaps into fixed-size thumbnails, and decodes bitmaps from resources or
 * files. The drawing methods share one static Canvas, one Paint and two Rects: each call points
 * the canvas at its new bitmap and overwrites the rects. Every thumbnail signature takes the
 * height before the width.
 */
package com.rentalor.zhitu.phone.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {
    private static final Paint sPaint = new Paint();
    private static final Rect sBounds = new Rect();
    private static Rect sOldBounds = new Rect();
    private static Canvas sCanvas = new Canvas();

    static {
        // Clears dithering and turns on bitmap filtering for every draw through the shared canvas.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    // 等比例缩放并裁剪
    public static Drawable createIconThumbnail(Drawable icon, Context context,
                                               int iHeight, int iWidth) {
        // width and height start as the target size and may be shrunk to the icon's aspect ratio.
        // iWidth and iHeight keep the full canvas size.
        int width = iWidth;
        int height = iHeight;
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        // A PaintDrawable takes the target as its intrinsic size. iconWidth and iconHeight were
        // read before this, so the fit below still uses the old values.
        if (icon instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) icon;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }
        if (width > 0 && height > 0) {
            Bitmap.Config config = null;
            // Example: a 200x100 icon into 100x100 gives a ratio of 2.0, so height becomes 50, x
            // is 0 and y is 25. The icon is drawn into (0,25)-(100,75), centered, with empty bands
            // above and below. A square icon keeps the full target.
            if ((width < iconWidth) || (height < iconHeight)) {
                float ratio = (float) iconWidth / iconHeight;
                if (iconWidth > iconHeight) { // 以宽度为准，裁剪高度
                    height = (int) (width / ratio);
                } else if (iconHeight > iconWidth) {
                    width = (int) (height * ratio);
                }
                // Only the shrink path can pick RGB_565, and only for opaque icons. The else-if
                // below is the exact complement of this condition, so config is always set.
                if (icon.getOpacity() != PixelFormat.OPAQUE) {
                    config = Bitmap.Config.ARGB_8888;
                } else {
                    config = Bitmap.Config.RGB_565;
                }
            } else if ((iconWidth <= width) && (iconHeight <= height)) {
                config = Bitmap.Config.ARGB_8888;
            }
            Bitmap thumb = Bitmap.createBitmap(iWidth, iHeight, config);
            final Canvas canvas = sCanvas;
            canvas.setBitmap(thumb);
            // The icon's own bounds are saved and restored after drawing, so the caller's drawable
            // keeps its layout.
            sOldBounds.set(icon.getBounds());
            int x = (Math.abs(iWidth - width) / 2);
            int y = (Math.abs(iHeight - height) / 2);
            icon.setBounds(x, y, x + width, y + height);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);
            icon = new FastBitmapDrawable(thumb);
            if (thumb != null && !thumb.isRecycled()) {
            }
            System.gc();
        }
        // With a zero or negative target size, the original drawable comes back untouched.
        return icon;
    }

    /**
     * Stretches the whole source onto the target without keeping its aspect ratio. For example,
     * 400x300 into 100x100 shrinks width by 4 and height by 3. If either size is not positive, the
     * source is recycled and null is returned.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, Context context,
                                               int iconHeight, int iconWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        LogUtil.e("thumbnail", bitmapWidth + ":" + bitmapHeight);
        if (iconWidth > 0 && iconHeight > 0) {
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, config);
            final Canvas canvas = sCanvas;
            final Paint paint = sPaint;
            canvas.setBitmap(thumb);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            sBounds.set(0, 0, iconWidth, iconHeight);
            sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
            bitmap = thumb;
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
        }
        return bitmap;
    }

    /**
     * Does the same steps as the overload above, without a Context.
     */
    public static Bitmap createBitmapThumbnail(Bitmap bitmap,
                                               int iconHeight, int iconWidth) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        LogUtil.e("thumbnail", bitmapWidth + ":" + bitmapHeight);
        if (iconWidth > 0 && iconHeight > 0) {
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, config);
            final Canvas canvas = sCanvas;
            final Paint paint = sPaint;
            canvas.setBitmap(thumb);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            sBounds.set(0, 0, iconWidth, iconHeight);
            sOldBounds.set(0, 0, bitmapWidth, bitmapHeight);
            canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
            bitmap = thumb;
        } else {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
        }
        return bitmap;
    }

    /**
     * Decodes the whole raw resource only to read its pixel width.
     */
    public static int getBitmapWidth(Context context, int resId) {
        Resources res = context.getResources();
        InputStream is = res.openRawResource(resId);
        BitmapDrawable bmpDraw = new BitmapDrawable(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        Bitmap bitmap = bmpDraw.getBitmap();
        return bitmap.getWidth();
    }

    public static Bitmap getBitmap(Context context, int resId) {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // ALPHA_8 is only a preferred config. Purgeable, input-shareable decoding lets the system
        // drop the pixel memory and decode again later, and a sample size of 1 keeps full
        // resolution.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inSampleSize = 1;
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public static Bitmap getBitmap(String file) {
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
        bitmapOptions.inPurgeable = true;
        bitmapOptions.inInputShareable = true;
        bitmapOptions.inSampleSize = 1;
        // Uses the same options as the resource version, and returns null when the file cannot be
        // decoded.
        return BitmapFactory.decodeFile(file, bitmapOptions);
    }
}
