/*
 * Manages the app's single SQLite database file and its seven tables: cached courses, chapters,
 * sections, lectures, subtitles, playback logs and search history. The column-name constants are
 * public, so queries outside this class can use the same strings. Construction opens the database.
 * If the stored version is lower, that open runs onUpgrade first. createTable then issues every
 * CREATE TABLE IF NOT EXISTS in one transaction and closes the connection. onCreate does nothing,
 * so the schema is built only from the constructor.
 */
package com.rentalor.zhitu.phone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentalor.zhitu.phone.util.LogUtil;

/**
 * 课程  章  节  课时  字幕  日志  搜索记录
 * */
public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = "DbHelper";
	/**
	 * Raising this makes the next open call onUpgrade, which drops every table; createTable then
	 * rebuilds them empty, so all cached rows on the device are lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "zhituphone.db";

	/**
	 * SQLite compares table and column names without regard to case, so mixed-case names such as
	 * Subtitle and Log still match lowercase spellings in queries.
	 */
	public static final String Table_My_Course = "my_course";
	public static final String Table_Chapter = "chapter";
	public static final String Table_Section = "section";
	public static final String Table_Subtitle = "Subtitle";
	public static final String Table_Search = "Search";
	public static final String Table_Lecture = "lecture";
	public static final String Table_Log = "Log";

	/**
	 * user_id appears in every table except Search; it is declared Long in most tables but Text in
	 * Log.
	 */
	public static final String User_Id = "user_id";
	public static final String CourseId = "courseid";
	public static final String IsUpdate = "isupdate";

	/**
	 * Course and session id columns are repeated in the chapter, section, subtitle and lecture
	 * tables with no foreign keys, so each child row carries its own copy of its parents' ids.
	 */
	public static final String Course_Id = "course_id";
	public static final String Course_Name = "course_name";
	public static final String Course_Page = "course_page";
	public static final String Course_CoverUrl = "course_coverurl";
	public static final String Course_VideoUrl = "course_videoUrl";
	public static final String Course_StartDate = "course_start_date";
	public static final String Course_LeftTime = "course_left_time";
	public static final String Course_Last_LectureId = "last_lecture_id";
	public static final String Course_Last_Position = "last_position";
	public static final String Course_Status = "course_status";

	public static final String Course_TeacherName = "course_tname";
	public static final String Course_TeacherHeadUrl = "course_theadurl";
	public static final String Course_SessionId = "course_session_id";
	public static final String Course_SessionName = "course_session_name";
	public static final String Course_School_Name = "course_school_name";
	public static final String Course_End_Date = "course_end_date";
	public static final String Course_Elapsed_Week = "course_elapsed_week";
	public static final String Course_Total_Week = "course_total_week";
	public static final String Course_CourseProgress = "course_sprogress";


	//章
	public static final String Chapter_ID = "chapter_id";
	/**
	 * chapter_no and chapter_order are declared Text, so comparing or ordering by them is textual:
	 * "10" sorts before "2".
	 */
	public static final String Chapter_NO = "chapter_no";
	public static final String Chapter_Order = "chapter_order";
	public static final String Chapter_Name = "chapter_name";
	public static final String Chapter_Size = "chapter_size";
	public static final String Chapter_Score = "chapter_score";//最高得分

	//节
	public static final String Section_ID = "section_id";
	public static final String Section_NO = "section_no";
	public static final String Section_Order = "section_order";
	public static final String Section_Name = "section_name";
	public static final String Section_Size = "section_size";
	public static final String Section_Score = "section_score";//最高得分

	//字幕
	public static final String ItemId="itemid";
	public static final String Label="label";
	public static final String Path="path";
	/**
	 * Sub_url and Lecture_Url both resolve to url; they name columns in different tables, so the
	 * shared name does not clash.
	 */
	public static final String Sub_url="url";
	public static final String Path_Tag="path_tag";
	//课时
	public static final String Lecture_Item_Id = "item_id";
	public static final String Lecture_Order = "lecture_order";
	public static final String Lecture_Item_Name = "item_name";
	public static final String Lecture_Item_Type = "item_type";
	public static final String Lecture_Meta = "meta";
	public static final String Lecture_LastPos = "lastPos";
	public static final String Lecture_MaxPos = "maxPos";
	public static final String Lecture_Is_Update = "is_update";
	public static final String Lecture_Status = "status";
	public static final String Lecture_Down_Status = "down_tatus";
	public static final String Lecture_Is_Over = "is_over";
	public static final String Lecture_Start = "start";
	public static final String Lecture_End = "end";
	public static final String Lecture_File_Path = "file_path";
	public static final String Lecture_Url = "url";
	/**
	 * The cache_ columns hold a second set of download status, range and file path beside
	 * down_tatus, start, end and file_path in the lecture table.
	 */
	public static final String Lecture_Cache_Down_Status = "cache_down_status";
	public static final String Lecture_Cache_Start = "cache_start";
	public static final String Lecture_Cache_End = "cache_end";
	public static final String Lecture_Cache_File_Path = "cache_file_path";


	//搜索记录
	public static final String record="record";

	//log表
	public static final String Ds="ds";//视频截取文件时间
	public static final String Dc="dc";//视频结束时间
	public static final String Os="os";//播放ＩＤ
	public static final String Ov="ov";//播放系统版本
	/**
	 * Named inn because IN is an SQL keyword and cannot stand unquoted as a column name in the
	 * CREATE statement.
	 */
	public static final String In="inn";//是否全屏
	public static final String Si="si";//播放进入时间
	public static final String Vs="vs";//播放状态
	public static final String It="it";//播放项目类型1.课时　２.测试
	public static final String Sp="sp";//播放速度
	public static final String At="att";//播放清晰度
	public static final String Ad="ad";//播放广告　只有视频有

	/**
	 * Shared instance handed out by getInstance; it is set once and never cleared.
	 */
	private static DbHelper db = null;

	/**
	 * Builds the helper on the first call only; later calls return that instance and ignore the
	 * context they pass.
	 */
	public static DbHelper getInstance(Context context){
		if(db == null){
			db = new DbHelper(context);
		}
		return db;
	}

	/**
	 * Opens the database during construction through createTable, so any upgrade and all table
	 * creation happen on the calling thread before this returns.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		createTable();
	}

	/**
	 * Empty because createTable creates the tables after every open; a brand-new file gets its
	 * schema there, not here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Drops all seven tables without copying data and creates none itself; the CREATE statements
	 * in createTable run right after getWritableDatabase returns and rebuild them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + Table_My_Course);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Chapter);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Section);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Lecture);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Search);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Log);
		db.execSQL("DROP TABLE IF EXISTS " + Table_Subtitle);
	}

	private void createTable(){
		// Opening here is what triggers onUpgrade, so any drops finish before the transaction
		// below starts.
		SQLiteDatabase db = this.getWritableDatabase();
		// Running every CREATE in one transaction means a failure part way through leaves none of
		// this call's statements applied.
		db.beginTransaction();
		try {

			// No table declares a primary key or unique constraint, so inserting the same ids
			// twice stores two rows. Under SQLite's affinity rules the type Long gets NUMERIC
			// affinity, Integer gets INTEGER, and Text or text gets TEXT.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_My_Course + "(" +
					User_Id + " Long," +
					Course_Id + " Text," +
					Course_Name + " Text," +
					Course_SessionId + " Text," +
					Course_SessionName+" Text,"+
					Course_CoverUrl + " Text," +
					Course_VideoUrl + " Text," +
					Course_TeacherName + " Text," +
					Course_TeacherHeadUrl + " Text," +
					Course_School_Name + " Text," +
					Course_StartDate + " Text," +
					Course_LeftTime + " Text," +
					Course_End_Date + " Text," +
					Course_Elapsed_Week + " Text," +
					Course_Total_Week + " Text," +
					Course_CourseProgress + " Integer," +
					Course_Last_LectureId + " text," +
					Course_Last_Position + " Text," +
					Course_Status + " Integer," +
					Course_Page + " Integer" +

					")");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Chapter + "(" +
					User_Id + " Long," +
					Course_Id + " Text," +
					Course_SessionId + " Text," +
					Chapter_ID + " Text," +
					Chapter_NO + " Text," +
					Chapter_Order + " Text," +
					Chapter_Name + " Text," +
					Chapter_Size + " Integer," +
					Chapter_Score + " Integer" +
					")");

			// Sections carry chapter_id alongside the course ids, so a section is tied to its
			// chapter only by that copied value; the subtitle, search, lecture and log tables
			// follow in the same transaction.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Section + "(" +
					Section_ID + " Text," +
					User_Id + " Long," +
					Course_Id + " Text," +
					Course_SessionId + " Text," +
					Chapter_ID + " Text," +
					Section_NO + " Text," +
					Section_Order + " Text," +
					Section_Name + " Text," +
					Section_Size + " Integer," +
					Section_Score + " Integer" +
					")");

			//字幕表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Subtitle + "(" +
					User_Id + " Long," +
					Course_Id + " Text," +
					Course_SessionId + " Text," +
					Chapter_ID + " Text," +
					Section_ID + " Text," +
					Lecture_Item_Id + " text,"+
					Label + " text,"+
					Path + " text,"+
					Sub_url + " text,"+
					Path_Tag + " text"+
					")");
			//搜索记录表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Search + "(" +
					record + " Text" +
					")");
			//课时表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Lecture + "(" +
					User_Id + " Long," +
					Course_Id + " Text," +
					Course_SessionId + " Text," +
					Chapter_ID + " Text," +
					Section_ID + " Text," +
					Lecture_Item_Id + " Text," +
					Lecture_Order + " Text," +
					Lecture_Item_Name + " Text," +
					Lecture_Item_Type + " Integer," +
					Lecture_Meta + " Integer," +
					Lecture_LastPos + " Integer," +
					Lecture_MaxPos + " Integer," +
					Lecture_Is_Update + " Integer," +
					Lecture_Status + " Integer," +
					Lecture_Down_Status + " Integer," +
					Lecture_Is_Over + " Integer," +
					Lecture_Start + " Integer," +
					Lecture_End + " Integer," +
					Lecture_File_Path + " Text," +
					Lecture_Cache_Down_Status + " Integer," +
					Lecture_Cache_Start + " Integer," +
					Lecture_Cache_End + " Integer," +
					Lecture_Cache_File_Path + " Text," +
					Lecture_Url + " Text" +
					")");

			//日志表
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Table_Log + "(" +
					ItemId + " Text,"+
					User_Id + " Text," +
					Course_SessionId + " Text," +
					Ds + " Text," +
					Dc + " Text," +
					Os + " Text,"+
					Ov + " Text,"+
					In + " Text,"+
					Si + " Text,"+
					Vs + " Text,"+
					It + " Text,"+
					Sp + " Text,"+
					At + " Text,"+
					Ad + " Text,"+
					IsUpdate+" Text"+
					")");

			// Reached only when every CREATE succeeded; without this mark, endTransaction rolls
			// the whole batch back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is printed and logged but not rethrown, so the constructor still
			// returns, and the rolled-back transaction leaves whatever tables existed before.
			e.printStackTrace();
			LogUtil.i(TAG, "create setting table fail");
		} finally {
			// endTransaction commits or rolls back depending on the mark above; close then
			// releases the connection, and later getWritableDatabase calls reopen the file.
			db.endTransaction();
			db.close();
		}
	}

}
