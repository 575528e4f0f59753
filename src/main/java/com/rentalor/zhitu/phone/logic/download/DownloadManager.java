/*
 * Holds one user's downloads in a list that is loaded from SQLite when the manager is built, and
 * writes each change back through DownloadDb. Starting or resuming creates a new xUtils
 * HttpHandler wrapped in a ManagerCallBack, puts that handler on the DownloadInfo and saves. The
 * callback then copies the handler's state and progress into the info and the database before
 * forwarding each event. Stop, remove and backup save too, which keeps the list and the table in
 * step. A DbException reaches the caller, except inside callbacks, where it is only logged.
 */
package com.rentalor.zhitu.phone.logic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.rentalor.zhitu.phone.entity.DownloadInfo;
import com.rentalor.zhitu.phone.util.FileUtil;
import com.rentalor.zhitu.phone.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The lecture downloads of one user. Each download's state and progress follow its callbacks and
 * are kept in a database of their own, so a later run shows them again; downloads that were
 * running when the app stopped come back as stopped.
 */
public class DownloadManager {

	private static final String TAG = "DownloadManager";

	/**
	 * Holds only this user's rows, in id order, plus downloads added in this run.
	 */
	private final List<DownloadInfo> downloadInfoList;
	private final DownloadDb db;

	public DownloadManager(Context appContext, long userId) {
		db = new DownloadDb(appContext);
		downloadInfoList = db.load(userId);
	}

	/**
	 * A linear scan. A null lectureId never matches, and null is returned when nothing matches.
	 */
	public DownloadInfo getDownloadInfo(long userId, String lectureId) {
		for (DownloadInfo info : downloadInfoList) {
			if (info.getUserId() == userId && info.getLectureId() != null && info.getLectureId().equals(lectureId)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * The info is listed before resuming. It gets its database id on the first save inside
	 * resumeDownload. Adding the same object twice lists it twice.
	 */
	public void addNewDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		downloadInfoList.add(downloadInfo);
		resumeDownload(downloadInfo, callback);
	}

	/**
	 * Every call creates a fresh handler. Events from a handler set here earlier then fail the
	 * check in sync, so they no longer change this info.
	 */
	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		ManagerCallBack managerCallBack = new ManagerCallBack(downloadInfo, callback);
		HttpHandler<File> handler = new HttpUtils().download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(), downloadInfo.isAutoRename(),
				managerCallBack);
		// The callback needs its own handler to tell its events apart from those of a later
		// resume.
		managerCallBack.handler = handler;
		downloadInfo.setHandler(handler);
		// The saved row records whatever state the new handler reports at start.
		downloadInfo.setState(handler.getState());
		db.save(downloadInfo);
	}

	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		// Only a handler that is still running is stopped. A finished one is left as it is.
		if (handler != null && handler.getState() != HttpHandler.State.SUCCESS
				&& handler.getState() != HttpHandler.State.FAILURE) {
			handler.stop();
		}
		// SUCCESS is kept. Every other state, FAILURE included, is recorded as STOPPED.
		if (downloadInfo.getState() != HttpHandler.State.SUCCESS) {
			downloadInfo.setState(HttpHandler.State.STOPPED);
		}
		db.save(downloadInfo);
	}

	/**
	 * A DbException on one download ends the loop, and the downloads after it are not stopped.
	 */
	public void stopAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			stopDownload(info);
		}
	}

	/** Stops the download, forgets it and deletes what it wrote. */
	public void removeDownload(DownloadInfo downloadInfo) throws DbException {
		// Stopped whatever its state, before the row and the file are deleted.
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null) {
			handler.stop();
		}
		downloadInfoList.remove(downloadInfo);
		db.delete(downloadInfo);
		FileUtil.delFile(downloadInfo.getFileSavePath());
	}

	/** Saves every download as it stands now. */
	public void backupDownloadInfoList() throws DbException {
		// Each live handler's state is copied first. Infos without a handler, such as loaded rows
		// never resumed, are saved as they are.
		for (DownloadInfo info : downloadInfoList) {
			if (info.getHandler() != null) {
				info.setState(info.getHandler().getState());
			}
			db.save(info);
		}
	}

	public void printDownloadList() {
		for (DownloadInfo info : downloadInfoList) {
			LogUtil.d(TAG, info.toPrint());
		}
	}

	/**
	 * Keeps the DownloadInfo in step with its download, then passes each event on to the screen's
	 * callback. Events of a download that was since resumed by a new one no longer change the info.
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		/**
		 * Fixed at creation. Events only update this info while its handler is the one this
		 * callback belongs to.
		 */
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;
		private HttpHandler<File> handler;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
		}

		public RequestCallBack<File> getBaseCallBack() {
			return baseCallBack;
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		@Override
		public Object getUserTag() {
			return baseCallBack == null ? null : baseCallBack.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (baseCallBack != null) {
				baseCallBack.setUserTag(userTag);
			}
		}

		/**
		 * Returns false and changes nothing when another handler has since replaced this one.
		 * Otherwise it copies the state, saves it, and logs a DbException instead of throwing it
		 * because callbacks cannot throw it. It returns true only when there is a callback to
		 * forward to.
		 */
		private boolean sync() {
			if (downloadInfo.getHandler() != handler) {
				return false;
			}
			downloadInfo.setState(handler.getState());
			try {
				db.save(downloadInfo);
			} catch (DbException e) {
				LogUtil.e(TAG, "" + e.getMessage());
			}
			return baseCallBack != null;
		}

		@Override
		public void onStart() {
			if (sync()) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onStopped() {
			if (sync()) {
				baseCallBack.onStopped();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Progress is written before sync saves, so the stored row holds the new numbers. For
			// example, total 1000 and current 250 store 250/1000.
			if (downloadInfo.getHandler() == handler) {
				downloadInfo.setFileLength(total);
				downloadInfo.setProgress(current);
			}
			if (sync()) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (sync()) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (sync()) {
				baseCallBack.onFailure(error, msg);
			}
		}
	}

	/** The downloads' own database. */
	private static class DownloadDb extends SQLiteOpenHelper {

		/**
		 * Schema version 1 in the file downloads.db.
		 */
		DownloadDb(Context context) {
			super(context, "downloads.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE download_info (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER,"
					+ " course_id TEXT, lecture_id TEXT, url TEXT, file_name TEXT, file_path TEXT, state TEXT,"
					+ " progress INTEGER, file_length INTEGER, auto_resume INTEGER, auto_rename INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Rows of one user, in insertion order by id.
		 */
		synchronized List<DownloadInfo> load(long userId) {
			List<DownloadInfo> list = new ArrayList<DownloadInfo>();
			Cursor c = getReadableDatabase().query("download_info", null, "user_id = ?",
					new String[] { String.valueOf(userId) }, null, null, "id");
			try {
				while (c.moveToNext()) {
					DownloadInfo info = new DownloadInfo();
					info.setId(c.getLong(c.getColumnIndex("id")));
					info.setUserId(c.getLong(c.getColumnIndex("user_id")));
					info.setCourseId(c.getString(c.getColumnIndex("course_id")));
					info.setLectureId(c.getString(c.getColumnIndex("lecture_id")));
					info.setDownloadUrl(c.getString(c.getColumnIndex("url")));
					info.setFileName(c.getString(c.getColumnIndex("file_name")));
					info.setFileSavePath(c.getString(c.getColumnIndex("file_path")));
					// save stores the enum's name, which valueOf turns back into the constant.
					HttpHandler.State state = HttpHandler.State.valueOf(c.getString(c.getColumnIndex("state")));
					// No handler exists after a restart, so only the final states SUCCESS and
					// FAILURE survive. Any other saved state comes back as STOPPED.
					info.setState(state == HttpHandler.State.SUCCESS || state == HttpHandler.State.FAILURE ? state
							: HttpHandler.State.STOPPED);
					info.setProgress(c.getLong(c.getColumnIndex("progress")));
					info.setFileLength(c.getLong(c.getColumnIndex("file_length")));
					// Booleans are stored as 1 or 0.
					info.setAutoResume(c.getInt(c.getColumnIndex("auto_resume")) == 1);
					info.setAutoRename(c.getInt(c.getColumnIndex("auto_rename")) == 1);
					list.add(info);
				}
			} finally {
				c.close();
			}
			return list;
		}

		synchronized void save(DownloadInfo info) throws DbException {
			ContentValues values = new ContentValues();
			values.put("user_id", info.getUserId());
			values.put("course_id", info.getCourseId());
			values.put("lecture_id", info.getLectureId());
			values.put("url", info.getDownloadUrl());
			values.put("file_name", info.getFileName());
			values.put("file_path", info.getFileSavePath());
			values.put("state", info.getState().name());
			values.put("progress", info.getProgress());
			values.put("file_length", info.getFileLength());
			values.put("auto_resume", info.isAutoResume() ? 1 : 0);
			values.put("auto_rename", info.isAutoRename() ? 1 : 0);
			try {
				// Id 0 means the row was never inserted. insertOrThrow returns the new row id, so
				// later saves update that row.
				if (info.getId() == 0) {
					info.setId(getWritableDatabase().insertOrThrow("download_info", null, values));
				} else {
					getWritableDatabase().update("download_info", values, "id = ?",
							new String[] { String.valueOf(info.getId()) });
				}
			} catch (SQLException e) {
				// Wrapped so callers deal with the xUtils DbException only.
				throw new DbException(e);
			}
		}

		synchronized void delete(DownloadInfo info) throws DbException {
			try {
				getWritableDatabase().delete("download_info", "id = ?", new String[] { String.valueOf(info.getId()) });
			} catch (SQLException e) {
				throw new DbException(e);
			}
		}
	}
}
