package com.quasator.upload;

/**
 * A video the host made for an upload: its id, the upload server and how many bytes the server
 * holds; error is set instead when the host refused.
 */
public class VideoInfo {
	private final String videoId;
	private final String server;
	private final String error;
	/**
	 * range is 0 until set from the server's reply; -6 there means the server could not be asked.
	 */
	private long range;

	/**
	 * Package-private: only the upload code builds one, from the host's reply.
	 */
	VideoInfo(String videoId, String server, String error) {
		this.videoId = videoId;
		this.server = server;
		this.error = error;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getServer() {
		return server;
	}

	public String getError() {
		return error;
	}

	public long getRange() {
		return range;
	}

	public void setRange(long range) {
		this.range = range;
	}
}
