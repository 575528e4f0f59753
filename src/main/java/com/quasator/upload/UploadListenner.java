package com.quasator.upload;

/**
 * What an upload reports: bytes sent of the file's length, the end, a deletion, a failure and each
 * status change.
 */
public interface UploadListenner {
	/**
	 * uploaded and total are byte counts; total is the file's length.
	 */
	void handleProcess(long uploaded, long total, String videoId, UploadInfo uploadInfo);

	void handleFinish(String videoId, UploadInfo uploadInfo);

	void handleDelete(UploadInfo uploadInfo);

	void handleException(Exception ex, UploadInfo uploadInfo);

	void handleStatus(UploadInfo uploadInfo, int status);
}
