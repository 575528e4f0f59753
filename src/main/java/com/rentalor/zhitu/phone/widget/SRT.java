/*
 * Holds one subtitle cue's times and text in mutable fields; the setters take any values, with no
 * check that endTime follows beginTime.
 */
package com.rentalor.zhitu.phone.widget;

/** One subtitle cue: shown from beginTime to endTime, in milliseconds. */
public class SRT {
	private int beginTime;
	private int endTime;
	private String srtBody;

	public int getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(int beginTime) {
		this.beginTime = beginTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public String getSrtBody() {
		return srtBody;
	}

	public void setSrtBody(String srtBody) {
		this.srtBody = srtBody;
	}
}
