package org.vudroid.core;

import android.content.ContentResolver;
import android.view.View;

import org.vudroid.pdfdroid.codec.PdfContext;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for vudroid's decoding service (a PDF renderer, not rebuilt). It opens a PDF file and
 * counts its page objects; it draws nothing.
 */
public class DecodeServiceBase {

	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

	private ContentResolver contentResolver;
	private View containerView;
	private int pageCount;

	public DecodeServiceBase(PdfContext codecContext) {
	}

	public void setContentResolver(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	public void setContainerView(View containerView) {
		this.containerView = containerView;
	}

	/** Throws when the file cannot be read or is not a PDF with pages. */
	public void open(String fileName) throws IOException {
		InputStream in = new FileInputStream(fileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String text = bytes.toString("ISO-8859-1");
		if (!text.startsWith("%PDF-")) {
			throw new IOException("not a PDF file: " + fileName);
		}
		// Counts page objects by matching text, unlike vudroid, which gets the count from the
		// decoded document.
		Matcher m = PAGE.matcher(text);
		pageCount = 0;
		while (m.find()) {
			pageCount++;
		}
		if (pageCount == 0) {
			throw new IOException("no pages in " + fileName);
		}
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getEffectivePagesWidth() {
		return containerView == null ? 0 : containerView.getWidth();
	}

	public void recycle() {
		pageCount = 0;
		containerView = null;
	}
}
