package com.quasator.upload;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;

/** The video host's upload calls. */
final class SparkAPI {
	/** The video host, "http://host/"; the system property zhitu.videohost sets it. */
	private static final String API = System.getProperty("zhitu.videohost", "http://union.video-host.example/") + "api/";

	/** Makes a video for the file on the host; null when the host cannot be reached. */
	static VideoInfo getVideoInfo(UploadInfo uploadInfo) {
		try {
			File file = new File(uploadInfo.getPath());
			// The name and user id are URL-encoded so a space or '&' cannot split the query; a
			// missing file gives filesize 0.
			String url = API + "video/create?userid=" + URLEncoder.encode(uploadInfo.getUserId(), "UTF-8")
					+ "&filename=" + URLEncoder.encode(file.getName(), "UTF-8") + "&filesize=" + file.length();
			JSONObject reply = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8"));
			// Each field is null when the reply lacks it, so callers check error and the id before
			// use.
			return new VideoInfo(reply.optString("videoid", null), reply.optString("server", null),
					reply.optString("error", null));
		} catch (Exception e) {
			// Any network or JSON failure gives null rather than a VideoInfo.
			return null;
		}
	}

	/** How many bytes of the video the server holds, or -6 on failure. */
	static long getFileRangeFromServer(VideoInfo videoInfo, String userId) {
		// server is used as a prefix, so it must end with '/'.
		return new RangeRequester(videoInfo.getServer() + "servlet/uploadrange?ccvid=" + videoInfo.getVideoId()
				+ "&userid=" + userId).request();
	}
}
