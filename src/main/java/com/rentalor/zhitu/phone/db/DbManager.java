/*
 * Stores and reads per-user course data in SQLite: the course list, a chapter, section, lecture
 * and subtitle tree, study progress, download and cache state, a queue of logs to upload, and
 * search history. Each method that opens the database takes the one static lock, gets a handle
 * from the shared helper, works inside a transaction and ends and closes the handle in finally.
 * Caught exceptions are logged and leave results at their starting values. fillCourseInfo and
 * getChapters pass their open handle to helpers that neither open nor close it, which works
 * because the lock is reentrant. The flag columns is_update on lecture and isupdate on Log mark
 * rows still to be sent, and the matching clear methods reset them for a whole user.
 */
package com.rentalor.zhitu.phone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.entity.CourseInfoManage;
import com.rentalor.zhitu.phone.entity.MyLog;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;
import com.rentalor.zhitu.phone.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DbManager {
	private final String TAG = "DbManager";
	/**
	 * Static, so every DbManager instance shares this one lock and all database work in this class
	 * runs one call at a time across instances. Java monitors are reentrant, which lets
	 * fillCourseInfo and getChapters call helpers that lock it again while they still hold it.
	 */
	private static final Object synObj = new Object();
	/**
	 * Each method asks the helper for a handle when it is called and closes that handle before
	 * returning.
	 */
	private DbHelper dbHelper;

	public DbManager(Context context) {
		// Only the helper is kept here; no database is opened until a method runs.
		dbHelper = DbHelper.getInstance(context);
	}

	/**
	 * Stores only last_lecture_id for the user's course row. Progress and position are not written
	 * here; they are read back from the lecture table by fillCourseOffLastInfo.
	 */
	public void updateCourseInfo(long userId, CourseInfo cInfo) {
		// The handle is fetched before the try, so if opening fails the exception propagates and
		// there is no transaction to end.
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("last_lecture_id", cInfo.lastLectureId);
				// Matches both user and course, so another user's row for the same course is
				// untouched. If no row matches, nothing is written and no insert follows.
				db.update("'my_course'", values,
						"user_id= ? and course_id = ?", new String[] {
								userId + "", cInfo.id + "" });
				// Reached only if the update did not throw; otherwise endTransaction below rolls
				// the change back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(TAG,
						"Leave :::::::::::::::::::::::::  "
								+ "更新  课程学习进度、上一次学习位置");
			}
		}
	}

	/**
	 * Fills cInfo.lastLectureId from the user's my_course row and, when that value is non-null,
	 * fills progress and lastPosition from the matching lecture row. If the course row is missing,
	 * cInfo keeps the values it had. Nothing is written here.
	 */
	public void fillCourseInfo(long userId, CourseInfo cInfo) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// The transaction is never marked successful, so endTransaction in finally rolls
				// it back; nothing was written, so no data changes.
				db.beginTransaction();
				cursor = db.query("my_course", null,
						"user_id = ? and course_id = ?", new String[] {
								userId + "", cInfo.id + "" }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					// Returning here still runs the finally block, which ends the transaction and
					// closes the handle.
					return;
				}
				if (cursor.getCount() > 0) {
					// If several rows match, only the first is read.
					cursor.moveToFirst();
					cInfo.lastLectureId = cursor.getString(cursor
							.getColumnIndex("last_lecture_id"));
					if (cInfo.lastLectureId != null) {
						// The open handle is handed down and fillCourseOffLastInfo reads through
						// it without closing it; this method closes it in finally. The callee
						// locks synObj again, which succeeds because this thread already holds it.
						fillCourseOffLastInfo(userId, cInfo, cInfo.lastLectureId, db);//db不关闭
					}
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		// Logged after the lock is released; the fields show either the values just filled or the
		// caller's originals.
		LogUtil.i(TAG, "Leave ::::  " + "fillCourseInfo()  from database "
				+ "; progress:" + cInfo.progress + ", lastLectureId:"
				+ cInfo.lastLectureId + ", lastPosition:" + cInfo.lastPosition);
	}
	
	/**
	 * Looks up the lecture named by cInfo.lastLectureId and copies its lastPos into cInfo.progress
	 * and its item_name into cInfo.lastPosition. The caller owns db: it must already be open and
	 * it is left open. Example: a lecture row with lastPos 120 and item_name "Intro" gives
	 * progress 120 and lastPosition "Intro".
	 */
	public void fillCourseOffLastInfo(long userId, CourseInfo cInfo, String lastId, SQLiteDatabase db) {
		synchronized (synObj) {
			Cursor cursor = null;
			try {
				cursor = db.query("lecture", null,
						"user_id = ? and course_id = ? and item_id = ?",
						new String[] { userId + "", cInfo.id + "",
								cInfo.lastLectureId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return;
				}
				// With no matching lecture row, progress and lastPosition keep their previous
				// values.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					cInfo.progress = cursor.getInt(cursor
							.getColumnIndex("lastPos"));
					cInfo.lastPosition = cursor.getString(cursor
							.getColumnIndex("item_name"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					// Only the cursor is closed here; the handle belongs to the caller.
					cursor.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "fillCourseInfo()  from database "
				+ "; progress:" + cInfo.progress + ", lastLectureId:"
				+ cInfo.lastLectureId + ", lastPosition:" + cInfo.lastPosition);
	}

	/**
	 * Same lookup as fillCourseOffLastInfo, but it opens and closes its own database handle, so
	 * it can be called on its own. The key is again cInfo.lastLectureId, not lastId.
	 */
	public void fillCourseOnLastInfo(long userId, CourseInfo cInfo,
			String lastId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				// Unlike fillCourseOffLastInfo, the handle is obtained here and ended and closed
				// in this method's own finally.
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("lecture", null,
						"user_id = ? and course_id = ? and item_id = ?",
						new String[] { userId + "", cInfo.id + "",
								cInfo.lastLectureId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return;
				}
				// No matching lecture row leaves progress and lastPosition as they were.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					cInfo.progress = cursor.getInt(cursor
							.getColumnIndex("lastPos"));
					cInfo.lastPosition = cursor.getString(cursor
							.getColumnIndex("item_name"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "fillCourseInfo()  from database "
				+ "; progress:" + cInfo.progress + ", lastLectureId:"
				+ cInfo.lastLectureId + ", lastPosition:" + cInfo.lastPosition);
	}

	/**
	 * Upserts each course in list order: an existing user and course row goes to updateCourse, a
	 * new one to addCourse, and both record curPage. Each course runs in its own transaction, so a
	 * failure on one leaves earlier ones saved. Example: courses A (stored) and B (new) with
	 * curPage 2 update A and insert B, both with course_page 2.
	 */
	public void addOrUpdateMyCourse(long userId, List<Course> courseList,
			int curPage, int pageSize) {
		for (int i = 0; i < courseList.size(); i++) {
			Course c = courseList.get(i);
			// isExistCourse also returns false when its query fails, which sends that course to
			// addCourse.
			if (isExistCourse(userId, c.id)) {
				updateCourse(userId, c, curPage);
			} else {
				addCourse(userId, c, curPage);
			}
		}
	}

	/**
	 * Counts my_course rows for the user and course pair; any count above zero means present.
	 */
	private Boolean isExistCourse(long userId, String courseId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// The course id is bound as given, while the user id is turned into text for the
				// match.
				cursor = db.query("my_course", null,
						"user_id = ? and course_id = ?", new String[] {
								userId + "", courseId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistCourse()" + "   userId = "
					+ userId + ", courseId=" + courseId + ", size = " + size);
			// size stays 0 if the query threw, so an error reads as absent.
			return size > 0 ? true : false;

		}
	}

	/**
	 * Inserts a full my_course row for the user. course_page records the page passed in, which
	 * getMyCourses later filters on. A null course does nothing, and this method does no duplicate
	 * check of its own.
	 */
	private void addCourse(long userId, Course course, int curPage) {
		if (course != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", course.id);
					values.put("course_name", course.courseName);
					values.put("course_session_id", course.courseSessionId);
					values.put("course_session_name",
							course.courseSessionName);
					values.put("course_coverurl", course.courseCoverUrl);
					values.put("course_videoUrl", course.courseVideoUrl);
					values.put("course_tname", course.teacherName);
					values.put("course_theadurl", course.teacherHeadUrl);
					values.put("course_school_name",
							course.courseSchoolName);
					values.put("course_start_date",
							course.courseStartDate);
					values.put("course_left_time", course.leftTime);
					values.put("course_end_date", course.endDate);
					values.put("course_elapsed_week",
							course.courseElapsedWeek);
					values.put("course_total_week", course.courseTotalWeek);
					values.put("course_sprogress", course.progress);
					values.put("course_status", course.status);
					// curPage comes from the argument, not from a Course field.
					values.put("course_page", curPage);

					db.insert("'my_course'", null, values);
					// Only SQLException is caught; any other exception skips
					// setTransactionSuccessful, still ends and closes the handle in finally, then
					// propagates.
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(
							TAG,
							"Leave :::::::::::::::::::::::::    addCourse()  course: "
									+ course.toPrint());
				}
			}
		}
	}

	/**
	 * 判断该讲的字幕记录是否已存在
	 */
	public Boolean isExistLectureSub(long userId, String courseId,
			String courseSessionId, String chapId, String sectionId,
			String lectureId) {
		// Reads and never commits, so the rollback in finally changes nothing.
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// All six keys must match, so a subtitle stored under another session, chapter or
				// section is not found.
				cursor = db
						.query("Subtitle",
								null,
								"user_id = ? and course_id=? and course_session_id=? and chapter_id= ? and section_id= ? and item_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId, chapId, sectionId,
										lectureId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistLecture()" + "   userId = "
					+ userId + ", lectureId=" + lectureId);
			// size stays 0 when the query fails, so an error reads as absent.
			return size > 0 ? true : false;

		}
	}

	/**
	 * Inserts one Subtitle row for the lecture. The ids come from the Lecture object, while label,
	 * path, url and path_tag come from the arguments. Rows are told apart by path_tag, which
	 * getSubtitle and updateSub match on. A null lecture does nothing.
	 */
	public void addSubtitle(long userId, Lecture lecture, String label,
			String path, String path_Tag, String url) {
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", lecture.courseId);
					values.put("course_session_id", lecture.courseSessionId);
					values.put("chapter_id", lecture.chapterId);
					values.put("section_id", lecture.sectionId);
					values.put("item_id", lecture.lectureId);
					values.put("label", label);
					values.put("path", path);
					values.put("url", url);
					// path_Tag is stored as path_tag; the readers return it under the map key
					// "code".
					values.put("path_tag", path_Tag);

					db.insert("'Subtitle'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::    addSubtitle()  Subtitle: "
									+ lecture.toPrint());
				}
			}
		}
	}
	// 强制更新字幕


	public void updateSub(long userId, Lecture lecture, String path_Tag,
			String path) {
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("path", path);
					// Zero matching rows is not an error; the transaction still commits with no
					// change.
					db.update("'Subtitle'", values,
							"user_id= ? and item_id= ? and path_tag= ?",
							new String[] { userId + "", lecture.lectureId,
									path_Tag });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Returns one map per Subtitle row for the user and lecture id, with keys label, path, code
	 * (from path_tag) and url. The list is empty, never null, when there are no rows, the cursor
	 * is null or the query fails.
	 */
	public List<Map<String,String>> getSubtitle(long userId, String lectureId) {
		List<Map<String, String>> list;
		list = new ArrayList<Map<String,String>>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("Subtitle", null,
						"user_id = ? and item_id = ?", new String[] {
								userId + "", lectureId + "" }, null, null, null);
				// The early return still runs finally, so the cursor and handle are closed before
				// the empty list is returned.
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// The loop is entered only after moveToFirst on a non-empty cursor, so the
					// first row is read before moveToNext moves on.
					do {
						Map<String, String> item = new HashMap<String, String>();
						String label = cursor.getString(cursor
								.getColumnIndex("label"));
						String path = cursor.getString(cursor
								.getColumnIndex("path"));
						String code = cursor.getString(cursor
								.getColumnIndex("path_tag"));
						String url = cursor.getString(cursor
								.getColumnIndex("url"));
						item.put("label", label);
						item.put("path", path);
						item.put("code", code);
						item.put("url", url);
						
						list.add(item);
					} while (cursor.moveToNext());
				}
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		return list;
	}

	/**
	 * Returns the path of the first Subtitle row that matches user, lecture id and tag, or the
	 * starting empty string when none matches or the query fails. Example: with rows tagged "en"
	 * and "zh" for one lecture, tag "zh" returns that row's path.
	 */
	public String getSubtitle(long userId, String lectureId, String tag) {
		String path = "";
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("Subtitle", null,
						"user_id = ? and item_id = ? and path_tag = ?",
						new String[] { userId + "", lectureId + "", tag }, null,
						null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return path;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					path = cursor.getString(cursor.getColumnIndex("path"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		return path;
	}

	/**
	 * isupdate is set to "1" so that getNeedUpdateLog picks the row up. updateLecturesLogUpdated
	 * clears it to 0 for all of the user's rows.
	 */
	public void addLog(String userId, MyLog log) {
		// A null log does nothing. Each call inserts a new row, so the same log added twice is
		// queued twice.
		if (log != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("itemid", log.itemId);
					values.put("user_id", userId);
					// log.si fills both course_session_id and si.
					values.put("course_session_id", log.si);
					values.put("ds", log.ds);
					values.put("dc", log.dc);
					values.put("os", log.os);
					values.put("ov", log.ov);
					// log.in is stored in the column "inn", and getNeedUpdateLog reads it back from
					// there.
					values.put("inn", log.in);
					values.put("si", log.si);
					values.put("vs", log.vs);
					values.put("it", log.it);
					values.put("sp", log.sp);
					// log.at is stored in "att", which mirrors the read in getNeedUpdateLog.
					values.put("att", log.at);
					values.put("ad", log.ad);
					values.put("isupdate", "1");

					db.insert("'Log'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Rebuilds MyLog objects from the user's Log rows whose isupdate is "1", in cursor order.
	 * course_session_id and user_id are not read back; si carries the session value. The list is
	 * empty when there are no rows or the query fails.
	 */
	public List<MyLog> getNeedUpdateLog(long userId) {
		List<MyLog> list = new LinkedList<MyLog>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// isupdate is compared with the text "1", the value addLog stores;
				// updateLecturesLogUpdated writes 0, which never equals it.
				cursor = db.query("Log", null,
						"user_id = ? and isupdate = ?", new String[] {
								userId + "",
								1 + "" }, null,
						null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						MyLog item = new MyLog();
						item.ds = cursor.getString(cursor.getColumnIndex("ds"));
						item.dc = cursor.getString(cursor.getColumnIndex("dc"));
						item.os = cursor.getString(cursor.getColumnIndex("os"));
						item.ov = cursor.getString(cursor.getColumnIndex("ov"));
						// Read from "inn", the column addLog writes log.in to.
						item.in = cursor.getString(cursor
								.getColumnIndex("inn"));
						item.si = cursor.getString(cursor.getColumnIndex("si"));
						item.vs = cursor.getString(cursor.getColumnIndex("vs"));
						item.itemId = cursor.getString(cursor
								.getColumnIndex("itemid"));
						item.it = cursor.getString(cursor.getColumnIndex("it"));
						item.sp = cursor.getString(cursor.getColumnIndex("sp"));
						// Read from "att", the column addLog writes log.at to.
						item.at = cursor.getString(cursor
								.getColumnIndex("att"));
						item.ad = cursor.getString(cursor.getColumnIndex("ad"));
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "获取需要更新进度的Lecture集合 userId: "
				+ userId + ", size:" + list.size());
		return list;
	}
	/**
	 * Appends one Search row per call and does no duplicate check of its own.
	 */
	public void addSearch(String search){
		synchronized(synObj){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("record",search);
				db.insert("'Search'", null, values);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Reads every Search row's record and reverses the cursor order before returning. Example:
	 * cursor order A, B, C returns C, B, A. No ORDER BY is given, so the starting order is
	 * whatever SQLite returns.
	 */
	public List<String> getMySearch() {

		List<String> list = new LinkedList<String>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				String sql = "select * from Search";  
                // No arguments are bound; the empty array fills the selectionArgs parameter.
                cursor = db.rawQuery(sql, new String[] { }); 
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String record = cursor.getString(cursor
								.getColumnIndex("record"));
				
						list.add(record);
					} while (cursor.moveToNext());

				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getMyCourse()  from database "
				+ "; datas size = " + list.size());
		// The reversal happens after the lock is released and touches only the local list.
		Collections.reverse(list);
		return list;
	}
	/**
	 * A null where clause deletes every Search row in one committed transaction.
	 */
	public  void clearMySearch(){
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete("Search", null, null);

				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.e(TAG, "Leave :::::::::: " + "删除数据库中所有数据");
			}
		}
	}

	/**
	 * Refreshes the schedule, status, progress and page columns of an existing my_course row;
	 * name, session, cover and teacher columns keep their inserted values. A null course does
	 * nothing.
	 */
	private void updateCourse(long userId, Course course, int curPage) {
		if (course != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("course_start_date", course.courseStartDate);
					values.put("course_left_time", course.leftTime);
					values.put("course_end_date", course.endDate);
					values.put("course_elapsed_week",
							course.courseElapsedWeek);
					values.put("course_total_week", course.courseTotalWeek);
					values.put("course_status", course.status);
					values.put("course_sprogress", course.progress);
					values.put("course_page", curPage);
					// Matches both user and course, so the same course stored for another user
					// keeps its values.
					db.update("'my_course'", values,
							"user_id= ? and course_id= ?", new String[] {
									userId + "", course.id + "" });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.d(
							TAG,
							"Leave :::::::::::::::::::::::::    updateCourse() course: "
									+ course.toPrint());
				}
			}
		}
	}

	/**
	 * Writes course_sprogress for each listed course inside one transaction. If any update throws,
	 * setTransactionSuccessful is skipped and every update in the batch rolls back. Courses with
	 * no stored row change nothing, since their update matches zero rows. An empty list commits an
	 * empty transaction.
	 */
	public void updateCoursesProgress(long userId, List<Course> list) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				db.beginTransaction();
				for (int i = 0; i < list.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("course_sprogress", list.get(i).progress);
					// Only the progress column is written; other course columns are left as they
					// were.
					db.update("'my_course'", values,
							"user_id= ? and course_id= ?", new String[] {
									userId + "", list.get(i).id + "" });
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave ::::::::::::::::::  " + "更新学习进度"
						+ "  userId:" + userId + ", list size: " + list.size());
			}
		}

	}

	/**
	 * Returns the user's my_course rows for one page, optionally filtered by status. stat 0 means
	 * no status filter; any other value must equal course_status. Example: stat 2 and curPage 1
	 * give only page-1 rows with course_status 2. downloadNum is not set here;
	 * getAndUpdateCourseDownloadNum fills it.
	 */
	public List<Course> getMyCourses(Long userId, int curPage, int stat) {
		List<Course> list = new LinkedList<Course>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// Because 0 selects every status, rows with course_status 0 cannot be picked out
				// on their own.
				if (stat == 0)
					cursor = db.query("my_course", null,
							"user_id = ? and course_page = ?", new String[] {
									"" + userId, curPage + "" }, null, null,
							null);
				else {
					cursor = db
							.query("my_course",
									null,
									"user_id = ? and course_page = ? and course_status = ?",
									new String[] { "" + userId, curPage + "",
											stat + "" }, null, null, null);
				}
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					// The finally block still closes the cursor and handle before this empty list
					// is returned.
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Course item = new Course();
						// user_id is read as a long, the type addCourse stores.
						item.userId = cursor.getLong(cursor
								.getColumnIndex("user_id"));
						item.id = cursor.getString(cursor
								.getColumnIndex("course_id"));
						item.courseName = cursor.getString(cursor
								.getColumnIndex("course_name"));
						item.courseSessionId = cursor.getString(cursor
								.getColumnIndex("course_session_id"));
						item.courseSessionName = cursor.getString(cursor
								.getColumnIndex("course_session_name"));
						item.courseCoverUrl = cursor.getString(cursor
								.getColumnIndex("course_coverurl"));
						item.teacherName = cursor.getString(cursor
								.getColumnIndex("course_tname"));
						item.teacherHeadUrl = cursor.getString(cursor
								.getColumnIndex("course_theadurl"));
						item.courseSchoolName = cursor.getString(cursor
								.getColumnIndex("course_school_name"));
						item.courseStartDate = cursor.getString(cursor
								.getColumnIndex("course_start_date"));
						item.endDate = cursor.getString(cursor
								.getColumnIndex("course_end_date"));
						item.courseElapsedWeek = cursor.getInt(cursor
								.getColumnIndex("course_elapsed_week"));
						item.courseTotalWeek = cursor
								.getInt(cursor
										.getColumnIndex("course_total_week"));
						item.status = cursor.getInt(cursor
								.getColumnIndex("course_status"));
						// course_videoUrl and course_left_time, which addCourse writes, are not
						// read back into the Course here.
						item.progress = cursor.getInt(cursor
								.getColumnIndex("course_sprogress"));
						list.add(item);
					} while (cursor.moveToNext());

				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getMyCourse()  from database "
				+ "; datas size = " + list.size());
		return list;
	}

	/**
	 * Sets course.downloadNum to the number of the user's lecture rows for this course whose
	 * down_tatus is "3". The item_id ordering does not change the count. On a null cursor or a
	 * query error, downloadNum keeps its old value, and a null course does nothing.
	 */
	public void getAndUpdateCourseDownloadNum(long userId, Course course) {
		if (course != null) {
			synchronized (synObj) {

				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = dbHelper.getReadableDatabase();
					db.beginTransaction();
					cursor = db.query(
							"lecture",
							null,
							"user_id = ? and course_id = ? and down_tatus = ?",
							new String[] { userId + "", course.id,
									"3" }, null, null,
							"item_id");
					if (cursor == null) {
						LogUtil.w(TAG, "cursor == null");
						return;
					}
					// getCount counts every matching row, so no rows are stepped through.
					course.downloadNum = cursor.getCount();

				} catch (SQLException e) {
					LogUtil.e(TAG, "" + e.getMessage());
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if(db != null){
						db.endTransaction();
						db.close();
					}
				}
			}

			LogUtil.d(TAG, "Leave ::::  "
					+ "getAndUpdateCourseDownloadNum() 更新课程资源下载个数 downloadNum = "
					+ course.downloadNum + " courseName:" + course.courseName);
		}
	}

	/**
	 * Inserts one chapter row from the arguments and the Chapter fields. chapter_size is read back
	 * by getChapter, and chapter_order sets the sort used by getChapters. There is no existence
	 * check here; isExistChapter answers that.
	 */
	public void addChapter(Chapter chapter, long userId, String courseId,
			String courseSessionId) {
		if (chapter != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", courseId);
					values.put("course_session_id", courseSessionId);
					values.put("chapter_id", chapter.chapterId);
					values.put("chapter_no", chapter.chapterNo);
					values.put("chapter_name", chapter.chapterName);
					values.put("chapter_size", chapter.size);
					values.put("chapter_order", chapter.chapterOrder);
					db.insert("'chapter'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::   添加章 addChapter()   ");
				}
			}
		}
	}

	/**
	 * Inserts one section row under chapterId. section_order later sorts the list from
	 * getSections. A null section does nothing.
	 */
	public void addSection(String chapterId, long userId, String courseId,
			String courseSessionId, Section section) {
		if (section != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", courseId);
					values.put("course_session_id", courseSessionId);
					values.put("chapter_id", chapterId);
					values.put("section_id", section.sectionId);
					values.put("section_no", section.sectionNo);
					values.put("section_name", section.sectionName);
					values.put("section_order", section.sectionOrder);
					db.insert("'section'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::   添加章 addChapter()   ");
				}
			}
		}
	}

	/**
	 * Inserts a lecture row with its progress fields. Download and cache columns, lecture_order
	 * and is_update are not set here, so they keep whatever values the table gives new rows until
	 * updateLecture or the update methods below write them.
	 */
	public void addLecture(Lecture lecture, long userId, String courseId,
			String courseSessionId, String chapId, String sectionId) {
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("user_id", userId);
					values.put("course_id", courseId);
					values.put("course_session_id", courseSessionId);
					values.put("chapter_id", chapId);
					values.put("section_id", sectionId);
					values.put("item_id", lecture.lectureId);
					values.put("item_name", lecture.lectureName);
					values.put("item_type", lecture.itemType);
					values.put("meta", lecture.meta);
					values.put("lastPos", lecture.lastPos);
					values.put("maxPos", lecture.maxPos);
					values.put("is_over", lecture.isOver);
					values.put("status", lecture.status);
					values.put("url", lecture.url);

					// A null lecture skips all of this; otherwise the row is committed only if
					// insert does not throw.
					db.insert("'lecture'", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::   添加讲 addLecture()   ");
				}
			}
		}
	}

	/**
	 * Matches on user and chapter id only, so the same chapter id under other courses is updated
	 * as well. chapter_size is not changed here.
	 */
	public void updateChapter(Chapter chapter, long userId) {
		if (chapter != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("chapter_no", chapter.chapterNo);
					values.put("chapter_name", chapter.chapterName);
					values.put("chapter_order", chapter.chapterOrder);
					db.update("'chapter'", values,
							"user_id= ? and chapter_id= ?", new String[] {
									userId + "", chapter.chapterId + "" });
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::    updateChapter()  更新 章  ");
				}
			}
		}
	}

	/**
	 * Matches user, chapter and section; course and session are not part of the match.
	 */
	public void updateSection(String chapterId, long userId, Section section) {
		if (section != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("section_no", section.sectionNo);
					values.put("section_name", section.sectionName);
					values.put("section_order", section.sectionOrder);
					db.update(
							"'section'",
							values,
							"user_id= ? and chapter_id= ? and section_id=?",
							new String[] { userId + "", chapterId,
									section.sectionId });
					db.setTransactionSuccessful();
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
					LogUtil.i(TAG,
							"Leave :::::::::::::::::::::::::    updateChapter()  更新 章  ");
				}
			}
		}
	}

	/**
	 * Overwrites a lecture's descriptive and progress columns, matching all six ids. With changed
	 * true it also sets is_update and every download and cache column to 0, so the queued progress
	 * flag is cleared and download state starts over. A null lecture does nothing.
	 */
	public void updateLecture(Lecture lecture, long userId, String courseId,
			String courseSessionId, String chapId, String sectionId,
			boolean changed) {
		if (lecture != null) {
			synchronized (synObj) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					db.beginTransaction();
					ContentValues values = new ContentValues();
					values.put("item_name", lecture.lectureName);
					values.put("lecture_order", lecture.lectureOrder);
					values.put("item_type", lecture.itemType);
					values.put("meta", lecture.meta);
					values.put("url", lecture.url);
					values.put("is_over", lecture.isOver);
					values.put("lastPos", lecture.lastPos);
					values.put("maxPos", lecture.maxPos);
					values.put("status", lecture.status);
					// Example: changed true on a row with down_tatus 3, start 500 and is_update 1
					// leaves down_tatus 0, start 0, end 0 and is_update 0.
					if (changed) {
						values.put("is_over", lecture.isOver);
						values.put("is_update", 0);
						values.put("down_tatus", 0);
						values.put("start", 0);
						values.put("end", 0);
						values.put("cache_down_status", 0);
						values.put("cache_start", 0);
						values.put("cache_end", 0);
					}
					db.update(
							"'lecture'",
							values,
							"user_id= ? and item_id= ? and course_id=? and course_session_id=? and chapter_id= ? and section_id= ?",
							new String[] { userId + "", lecture.lectureId,
									courseId, courseSessionId, chapId,
									sectionId });
					db.setTransactionSuccessful();
				} catch (SQLException e) {
					LogUtil.e(TAG, e.getMessage());
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	/**
	 * Counts chapter rows matching user, course, session and chapter; any count above zero means
	 * present, and a failed query reads as absent.
	 */
	public Boolean isExistChapter(long userId, String courseId,
			String courseSessionId, String chapterId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("chapter", null,
						"user_id = ? and course_id = ? and course_session_id = ? and chapter_id = ?",
						new String[] { userId + "", courseId, courseSessionId, chapterId + "" },
						null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistCourse()" + "   userId = "
					+ userId + ", courseId=" + courseId + ", size = " + size);
			return size > 0 ? true : false;

		}
	}

	/**
	 * Same check as isExistChapter, with section_id as a fifth key.
	 */
	public Boolean isExistSection(long userId, String courseId,
			String courseSessionId, String chapterId, String sectionId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query(
						"section",
						null,
						"user_id = ? and course_id = ? and course_session_id = ? and chapter_id = ? and section_id=?",
						new String[] { userId + "", courseId,
								courseSessionId, chapterId, sectionId },
						null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistCourse()" + "   userId = "
					+ userId + ", courseId=" + courseId + ", size = " + size);
			return size > 0 ? true : false;

		}
	}

	/**
	 * 判断该讲记录是否已存在
	 */
	public Boolean isExistLecture(long userId, String courseId,
			String courseSessionId, String chapId, String sectionId,
			String lectureId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// The same six-key match as isExistLectureSub, but on the lecture table.
				cursor = db
						.query("lecture",
								null,
								"user_id = ? and course_id=? and course_session_id=? and chapter_id= ? and section_id= ? and item_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId, chapId, sectionId,
										lectureId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistLecture()" + "   userId = "
					+ userId + ", lectureId=" + lectureId);
			return size > 0 ? true : false;

		}
	}

	/**
	 * Returns the url column of the first lecture row matching all six ids, or the starting empty
	 * string when none matches, the cursor is null or the query fails.
	 */
	public String isExistLectureRes(long userId, String courseId,
			String courseSessionId, String chapId, String sectionId,
			String lectureId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			String url = "";
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db
						.query("lecture",
								null,
								"user_id = ? and course_id=? and course_session_id=? and chapter_id= ? and section_id= ? and item_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId, chapId, sectionId,
										lectureId }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					url = "";
				} else if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					url = cursor.getString(cursor.getColumnIndex("url"));
				}

			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  isExistLecture()" + "   userId = "
					+ userId + ", lectureId=" + lectureId);
			return url;

		}
	}

	/**
	 * Counts the user's chapter rows for a course across all sessions. courseId is a long here and
	 * is turned into text for the match.
	 */
	@Deprecated
	public int getChapterSize(long userId, long courseId) {
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			int size = 0;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("chapter", null,
						"user_id = ? and course_id = ?", new String[] {
								userId + "", courseId + "" }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					size = 0;
				} else {
					size = cursor.getCount();
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
			LogUtil.d(TAG, "Leave :::::  getChapterSize()" + "   userId = "
					+ userId + ", courseId=" + courseId + ", size = " + size);
			return size;

		}
	}

	/**
	 * Builds the tree for one course session: chapters in chapter_order, each with its sections,
	 * each section with lectures and each lecture with subtitle maps. The whole tree is read
	 * through this one handle and under this one lock, and this method closes the handle after the
	 * last chapter. chapter_size and chapter_score are not filled here; getChapter reads them.
	 */
	public List<Chapter> getChapters(long userId, String courseId,
			String courseSessionId) {
		List<Chapter> list = new LinkedList<Chapter>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db
						.query("chapter",
								null,
								"user_id = ? and course_id = ? and course_session_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId }, null, null,
								"chapter_order");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Chapter item = new Chapter();
						item.userId = cursor.getLong(cursor
								.getColumnIndex("user_id"));
						item.courseSessionId = cursor.getString(cursor
								.getColumnIndex("course_session_id"));
						item.courseId = cursor.getString(cursor
								.getColumnIndex("course_id"));
						item.chapterId = cursor.getString(cursor
								.getColumnIndex("chapter_id"));
						item.chapterNo = cursor.getString(cursor
								.getColumnIndex("chapter_no"));
						item.chapterName = cursor.getString(cursor
								.getColumnIndex("chapter_name"));
						// Runs while this chapter cursor is still open; the nested queries use
						// their own cursors on the same handle.
						item.section = getSections(userId, courseId,
								courseSessionId, item.chapterId, db);
						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getChapters() userId: " + userId
				+ ", courseId:" + courseId + ", size:" + list.size());
		return list;
	}

	/**
	 * Reads the sections of one chapter in section_order and attaches their lectures. The caller
	 * supplies an open db and keeps it; it is not closed here. The ids come from the arguments
	 * rather than from the row.
	 */
	public List<Section> getSections(long userId, String courseId,
			String courseSessionId, String chapterId, SQLiteDatabase db) {

		List<Section> list = new LinkedList<Section>();
		synchronized (synObj) {
			Cursor cursor = null;
			try {
				cursor = db.query("section", null,
						"user_id = ? and course_id = ? and course_session_id = ? and chapter_id = ? ",
						new String[] { userId + "", courseId,
								courseSessionId, chapterId }, null, null,
						"section_order");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Section item = new Section();
						item.userId = userId;
						item.courseId = courseId;
						item.courseSessionId = courseSessionId;
						item.chapterId = chapterId;
						item.sectionId = cursor.getString(cursor
								.getColumnIndex("section_id"));
						item.sectionNo = cursor.getString(cursor
								.getColumnIndex("section_no"));
						item.sectionName = cursor.getString(cursor
								.getColumnIndex("section_name"));
						// Each section's lectures, and through them their subtitles, are read with
						// the same db before this cursor moves on.
						item.lectures = getLectures(userId, courseId,
								courseSessionId, chapterId, item.sectionId, db);

						list.add(item);
					} while (cursor.moveToNext());
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getChapters() userId: " + userId
				+ ", chapterId:" + chapterId + ", size:" + list.size());
		return list;
	}

	
	/**
	 * Returns the first chapter row for the user and chapter id, or null when none matches, the
	 * cursor is null or the query fails. Unlike getChapters it fills size and bestScore, but not
	 * sections or courseSessionId.
	 */
	public Chapter getChapter(long userId, long chapterId) {

		Chapter chapter = null;
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("chapter", null,
						"user_id = ? and chapter_id = ?", new String[] {
								userId + "", chapterId + "" }, null, null,
						"chapter_order");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return null;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

						chapter = new Chapter();
						chapter.userId = cursor.getLong(cursor
								.getColumnIndex("user_id"));
						chapter.courseId = cursor.getString(cursor
								.getColumnIndex("course_id"));
						chapter.chapterId = cursor.getString(cursor
								.getColumnIndex("chapter_id"));
						chapter.chapterNo = cursor.getString(cursor
								.getColumnIndex("chapter_no"));
						chapter.chapterName = cursor.getString(cursor
								.getColumnIndex("chapter_name"));
						chapter.size = cursor.getInt(cursor
								.getColumnIndex("chapter_size"));
						// chapter_score is the column updateChapterScore writes.
						chapter.bestScore = cursor.getInt(cursor
								.getColumnIndex("chapter_score"));
				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}

		}
		// Split into two branches because toPrint cannot be called on a null chapter.
		if (chapter != null) {
			LogUtil.i(TAG, "Leave ::::  " + "getChapter()  from database "
					+ "; lecture: size = " + chapter.toPrint());
		} else {
			LogUtil.i(TAG, "Leave ::::  " + "getChapter()  from database "
					+ "; lecture: size = " + chapter);
		}

		return chapter;
	}
	/**
	 * Stores score in chapter_score, which getChapter returns as bestScore. The new value replaces
	 * the old one with no comparison to the stored score.
	 */
	public void updateChapterScore(long userId, String chapterId,int score) {
		
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("chapter_score", score);
				db.update("'chapter'", values, "user_id= ? and chapter_id = ?",
						new String[] {userId+"",chapterId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: " + "更新Chapter状态   userId, chapterId, score:"
						+ userId + ", " + chapterId + ", " + score);
			}
		}
	

}
	/**
	 * Lists the user's lectures whose is_update is 1, sorted by item_id. Only lectureId, lastPos,
	 * meta and maxPos are filled; other fields keep their defaults. updateLecturesProgressUpdated
	 * clears the flag.
	 */
	public List<Lecture> getNeedUpdateStudyProgressLectures(long userId) {
		List<Lecture> list = new LinkedList<Lecture>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				// The flag is set to 1 only by the updateLectureProgress overload that takes
				// isUpdate.
				cursor = db.query("lecture", null,
						"user_id = ? and is_update = ?", new String[] {
								userId + "", 1 + "" }, null, null,
						"item_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Lecture item = new Lecture();
						item.lectureId = cursor.getString(cursor
								.getColumnIndex("item_id"));
						item.lastPos = cursor.getInt(cursor
								.getColumnIndex("lastPos"));
						item.meta = cursor.getInt(cursor
								.getColumnIndex("meta"));
						item.maxPos = cursor.getInt(cursor
								.getColumnIndex("maxPos"));
						list.add(item);
					} while (cursor.moveToNext());
				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "获取需要更新进度的Lecture集合 userId: "
				+ userId + ", size:" + list.size());
		return list;
	}

	/**
	 * Reads the lectures of one section with their progress, download and cache fields, then
	 * attaches subtitle maps from getLectureSubs. No ORDER BY is given and lecture_order is not
	 * read, so the list follows cursor order. db belongs to the caller and is left open.
	 */
	private List<Lecture> getLectures(long userId, String courseId,
			String courseSessionId, String chapterId, String sectionId,
			SQLiteDatabase db) {
		List<Lecture> list = new LinkedList<Lecture>();
		synchronized (synObj) {
			Cursor cursor = null;
			try {
				cursor = db
						.query("lecture",
								null,
								"user_id = ? and course_id= ? and course_session_id= ? and chapter_id = ? and section_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId, chapterId + "",
										sectionId + "" }, null, null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Lecture item = new Lecture();
						item.userId = userId;
						item.courseId = courseId;
						item.courseSessionId = courseSessionId;
						item.chapterId = chapterId;
						item.sectionId = sectionId;
						item.lectureId = cursor.getString(cursor
								.getColumnIndex("item_id"));
						item.lectureName = cursor.getString(cursor
								.getColumnIndex("item_name"));
						item.itemType = cursor.getInt(cursor
								.getColumnIndex("item_type"));
						item.meta = cursor.getInt(cursor
								.getColumnIndex("meta"));
						item.lastPos = cursor.getInt(cursor
								.getColumnIndex("lastPos"));
						item.maxPos = cursor.getInt(cursor
								.getColumnIndex("maxPos"));
						item.isOver = cursor.getInt(cursor
								.getColumnIndex("is_over"));
						item.status = cursor.getInt(cursor
								.getColumnIndex("status"));
						item.url = cursor
								.getString(cursor.getColumnIndex("url"));

						item.downStatus = cursor.getInt(cursor
								.getColumnIndex("down_tatus"));
						// start and end are read as long, while cache_start and cache_end go
						// through getInt.
						item.start = cursor.getLong(cursor
								.getColumnIndex("start"));
						item.end = cursor.getLong(cursor.getColumnIndex("end"));
						item.filePath = cursor.getString(cursor
								.getColumnIndex("file_path"));
						item.cacheDownStatus = cursor.getInt(cursor
								.getColumnIndex("cache_down_status"));
						item.cacheStart = cursor.getInt(cursor
								.getColumnIndex("cache_start"));
						item.cacheEnd = cursor.getInt(cursor
								.getColumnIndex("cache_end"));
						item.cacheFilePath = cursor.getString(cursor
								.getColumnIndex("cache_file_path"));

						item.subList = getLectureSubs(userId, courseId,
								courseSessionId, chapterId, sectionId,
								item.lectureId, db);
						list.add(item);
					} while (cursor.moveToNext());
				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getLectures() userId: " + userId
				+ ", chapterId:" + chapterId + ", size:" + list.size());
		return list;
	}

	/**
	 * Returns one map per subtitle row of the lecture, with keys label, url, name, code and path.
	 * name is the last "/"-separated part of url. Example: url "x/y/en.srt" gives name "en.srt",
	 * and a url with no "/" is used whole.
	 */
	private List<Map<String, String>> getLectureSubs(long userId,
			String courseId, String courseSessionId, String chapterId,
			String sectionId, String lectureId, SQLiteDatabase db) {
		List<Map<String, String>> list;
		list = new ArrayList<Map<String,String>>();
		synchronized (synObj) {
			Cursor cursor = null;
			
			try {
				cursor = db
						.query("Subtitle",
								null,
								"user_id = ? and course_id= ? and course_session_id= ? and chapter_id = ? and section_id = ? and item_id = ?",
								new String[] { userId + "", courseId,
										courseSessionId, chapterId + "",
										sectionId + "", lectureId + "" }, null,
								null, null);
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						Map<String,String> map = new HashMap<String, String>();
						// String.split drops trailing empty parts, so "x/y/" splits into x and y
						// and name becomes "y".
						String [] b = cursor.getString(cursor.getColumnIndex("url")).split("/");
						map.put("label", cursor.getString(cursor.getColumnIndex("label")));
						map.put("url", cursor.getString(cursor.getColumnIndex("url")));
						map.put("name",b[b.length-1]);
						map.put("code", cursor.getString(cursor.getColumnIndex("path_tag")));
						map.put("path", cursor.getString(cursor.getColumnIndex("path")));
						list.add(map);
					} while (cursor.moveToNext());
				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getLectures() userId: " + userId
				+ ", chapterId:" + chapterId + ", size:" + list.size());
		return list;
	}

	/**
	 * Fetches the first lecture row for the user and item id under any course, session, chapter or
	 * section. It fills every stored field except courseId and subList, and returns null when
	 * nothing matches or the query fails.
	 */
	public Lecture getLecture(long userId, String lectureId) {

		Lecture lecture = null;
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				cursor = db.query("lecture", null,
						"user_id = ? and item_id = ?",
						new String[] { userId + "", lectureId + "" }, null,
						null, "item_id");
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return null;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

						lecture = new Lecture();
						lecture.userId = userId;
						// Taken from the argument, which equals the matched item_id.
						lecture.lectureId = lectureId;
						lecture.courseSessionId = cursor.getString(cursor
								.getColumnIndex("course_session_id"));
						lecture.chapterId = cursor.getString(cursor
								.getColumnIndex("chapter_id"));
						lecture.sectionId = cursor.getString(cursor
								.getColumnIndex("section_id"));
						lecture.lectureName = cursor.getString(cursor
								.getColumnIndex("item_name"));
						lecture.itemType = cursor.getInt(cursor
								.getColumnIndex("item_type"));
						lecture.meta = cursor.getInt(cursor
								.getColumnIndex("meta"));
						lecture.lastPos = cursor.getInt(cursor
								.getColumnIndex("lastPos"));
						lecture.maxPos = cursor.getInt(cursor
								.getColumnIndex("maxPos"));

						lecture.isOver = cursor.getInt(cursor
								.getColumnIndex("is_over"));
						lecture.status = cursor.getInt(cursor
								.getColumnIndex("status"));

						lecture.url = cursor
								.getString(cursor.getColumnIndex("url"));
						lecture.downStatus = cursor.getInt(cursor
								.getColumnIndex("down_tatus"));
						lecture.start = cursor.getLong(cursor
								.getColumnIndex("start"));
						lecture.end = cursor.getLong(cursor
								.getColumnIndex("end"));
						lecture.filePath = cursor.getString(cursor
								.getColumnIndex("file_path"));
						lecture.cacheDownStatus = cursor.getInt(cursor
								.getColumnIndex("cache_down_status"));
						lecture.cacheStart = cursor.getInt(cursor
								.getColumnIndex("cache_start"));
						lecture.cacheEnd = cursor.getInt(cursor
								.getColumnIndex("cache_end"));
						lecture.cacheFilePath = cursor.getString(cursor
								.getColumnIndex("cache_file_path"));
					
				}

			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}

		}
		if (lecture != null) {
			LogUtil.i(TAG, "Leave ::::  " + "getLecture()  from database "
					+ "; lecture: " + lecture.toPrint());
		} else {
			LogUtil.i(TAG, "Leave ::::  " + "getLecture()  from database "
					+ "; lecture: " + lecture);
		}

		return lecture;
	}

	/**
	 * Updates only cache_start on every lecture row of the user with this item id; cache_end and
	 * cache_down_status are untouched.
	 */
	public void updateLectureCacheDownloadProgress(long userId,
			String lectureId, int cacheStart) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("cache_start", cacheStart);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(TAG, "Leave :::::::::::::::::::::::::    "
						+ "更新在线缓存下载进度 [lectureId, cacheStart] - [" + lectureId
						+ ", " + cacheStart + ", ]");
			}
		}
	}

	/**
	 * Long-id overload: lectureId is turned into decimal text, so it matches only rows whose
	 * item_id is stored as that exact text. down_tatus and file_path are written together.
	 */
	public void updateLectureDownloadStatus(long userId, long lectureId,
			int downStatus, String filePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("down_tatus", downStatus);
				values.put("file_path", filePath);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(
						TAG,
						"Leave :::::::::: "
								+ "更新下载状态   userId, lectureId, downStatus, filePath:"
								+ userId + ", " + lectureId + ", " + downStatus
								+ ", " + filePath);
			}
		}
	}

	/**
	 * Writes the cache status and cache file path together for every lecture row of the user with
	 * this item id.
	 */
	public void updateLectureCacheDownloadStatus(long userId, String lectureId,
			int cacheDownStatus, String cacheFilePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("cache_down_status", cacheDownStatus);
				values.put("cache_file_path", cacheFilePath);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(
						TAG,
						"Leave :::::::::: "
								+ "更新在线缓存下载状态   userId, lectureId, cacheDownStatus, cacheFilePath:"
								+ userId + ", " + lectureId + ", "
								+ cacheDownStatus + ", " + cacheFilePath);
			}
		}
	}

	/**
	 * Same update as the long overload but keyed by a text id; Java picks the overload from the
	 * static type of the second argument.
	 */
	public void updateLectureDownloadStatus(long userId, String vid,
			int downStatus, String filePath) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("down_tatus", downStatus);
				values.put("file_path", filePath);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", vid });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.i(
						TAG,
						"Leave :::::::::::::::  "
								+ "更新CC视频文件下载状态 userId:" + userId + ", vid:"
								+ vid + ", downStatus:" + downStatus
								+ ", filePath:" + filePath);
			}
		}
	}

	/**
	 * isOver is written to the meta column, not is_over; getLectures and getLecture read it back
	 * as Lecture.meta. is_update is left alone, so this call does not queue the lecture for
	 * getNeedUpdateStudyProgressLectures.
	 */
	public void updateLectureProgress(long userId, String lectureId,
			int isOver, int myDuration, int maxDuration) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("meta", isOver);
				values.put("lastPos", myDuration);
				values.put("maxPos", maxDuration);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(
						TAG,
						"Leave :::::::::: " + "更新学习进度    userId, lectureId, isOver, myDuration:"
								+ userId + ", " + lectureId + ", " + isOver
								+ ", " + myDuration);
			}
		}
	}

	/**
	 * Same as the overload above, but also sets is_update. A value of 1 queues the lecture for
	 * getNeedUpdateStudyProgressLectures.
	 */
	public void updateLectureProgress(long userId, String lectureId,
			int isOver, int myDuration, int maxDuration, int isUpdate) {
		// As in the overload above, isOver goes into meta, not is_over.
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("lastPos", myDuration);
				values.put("maxPos", maxDuration);
				values.put("meta", isOver);
				values.put("is_update", isUpdate);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: "
						+ "更新学习进度    userId:" + userId + ", lectureId:"
						+ lectureId + ", isOver:" + isOver + ", myDuration:"
						+ myDuration + ", isUpdate:" + isUpdate);
			}
		}
	}

	/**
	 * Writes only the status column, for every lecture row of the user with this item id.
	 */
	public void updateLectureStatus(long userId, String lectureId, int status) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("status", status);
				db.update("'lecture'", values, "user_id= ? and item_id = ?",
						new String[] { userId + "", lectureId + "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: "
						+ "更新Lecture状态   userId, lectureId, status:" + userId
						+ ", " + lectureId + ", " + status);
			}
		}
	}

	/**
	 * Clears is_update on every lecture row of the user in one statement, which empties the list
	 * getNeedUpdateStudyProgressLectures returns. No row ids are passed, so every flagged row of
	 * the user is cleared, including any flagged after that list was read.
	 */
	public void updateLecturesProgressUpdated(long userId) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("is_update", 0);

				db.update("'lecture'", values, "user_id= ?", new String[] { userId
						+ "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: " + "学习进度全部更新完成"
						+ "    userId:" + userId);
			}
		}
	}
	/**
	 * Clears isupdate on all of the user's Log rows, so getNeedUpdateLog returns nothing until new
	 * logs are added.
	 */
	public void updateLecturesLogUpdated(long userId) {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			try {
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// 0 never equals the "1" that getNeedUpdateLog looks for.
				values.put("isupdate", 0);

				db.update("'Log'", values, "user_id= ?", new String[] { userId
						+ "" });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.d(TAG, "Leave :::::::::: " + "日志全部更新完成"
						+ "    userId:" + userId);
			}
		}
	}

	/**
	 * Deletes chapter and lecture rows whose user_id is above -100, both in one transaction, so
	 * either both deletes stay or neither does. my_course, section, Subtitle, Log and Search are
	 * not touched.
	 */
	public void clearAllData() {
		synchronized (synObj) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete("chapter", "user_id > ?", new String[] { -100 + "" });
				db.delete("lecture", "user_id > ?", new String[] { -100 + "" });

				db.setTransactionSuccessful();
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
				LogUtil.e(TAG, "Leave :::::::::: " + "删除数据库中所有数据");
			}
		}

	}
	/**
	 * Returns course id and name for every my_course row of every user, in reverse cursor order.
	 * No user filter is applied, so a course stored for two users appears twice.
	 */
	public List<CourseInfoManage> getMyCourse() {
		List<CourseInfoManage> list = new LinkedList<CourseInfoManage>();
		synchronized (synObj) {
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				db.beginTransaction();
				String sql = "select * from my_course";
				// No arguments are bound; the empty array fills the selectionArgs parameter.
				cursor = db.rawQuery(sql, new String[] {});
				if (cursor == null) {
					LogUtil.w(TAG, "cursor == null");
					return list;
				}
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						CourseInfoManage item = new CourseInfoManage();
						String course_id = cursor.getString(cursor
								.getColumnIndex("course_id"));
						item.setCourse_id(course_id);
						String course_name = cursor.getString(cursor
								.getColumnIndex("course_name"));
						item.setCourse_name(course_name);
						list.add(item);
					} while (cursor.moveToNext());

				}
			} catch (SQLException e) {
				LogUtil.e(TAG, "" + e.getMessage());
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if(db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
		LogUtil.i(TAG, "Leave ::::  " + "getMyCourse()  from database "
				+ "; datas size = " + list.size());
		// Reversed after the lock is released, on the local list only; with cursor order A, B, C
		// the caller gets C, B, A.
		Collections.reverse(list);
		return list;
	}
}
