/*
 * Text view that renders an HTML string, treating each image tag's source as Base64-encoded image
 * bytes rather than a path or URL.
 */
package com.rentalor.zhitu.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.TextView;

/**
 * 显示HTML文本，图片来源为Base64编码的数据
 */
public class HtmlTextView extends TextView {

    private Context ctx;

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    public HtmlTextView(Context context) {
        super(context);
        ctx = context;
    }

    public void setHtmlText(String htmlText) {
        setText(Html.fromHtml(htmlText, new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                // The src attribute is decoded with default Base64 flags; a malformed string makes
                // Base64.decode throw IllegalArgumentException.
                byte[] d = Base64.decode(source, Base64.DEFAULT);
                Bitmap btm = BitmapFactory.decodeByteArray(d, 0, d.length);
                Drawable drawable = new BitmapDrawable(ctx.getResources(), btm);
                // Html sizes the image span from the drawable's bounds, so without this the image
                // would take no space.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        }, null));
    }

}
