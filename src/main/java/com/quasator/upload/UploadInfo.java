package com.quasator.upload;

/** A file to upload and the user it belongs to. */
public class UploadInfo {
	private final String userId;
	private final String path;

	/**
	 * path names a local file; its name and length are sent to the host.
	 */
	public UploadInfo(String userId, String path) {
		this.userId = userId;
		this.path = path;
	}

	public String getUserId() {
		return userId;
	}

	public String getPath() {
		return path;
	}
}
