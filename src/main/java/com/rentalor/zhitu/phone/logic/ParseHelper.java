/*
 * Converts server JSON into the app's entity objects, either appending them to lists the caller
 * supplies or filling a passed Section and CourseInfo. Fields are mostly read with opt* lookups,
 * so missing keys fall back to empty strings or zero, but array elements must be JSON objects.
 * Test quizzes go through parseTestQuizs, which chooses the options key by quiz type and passes
 * each quiz to parseTestOptions. That helper may queue image downloads on the ZhituApplication and
 * then starts its download service. getReturnCode and getReturnMsg read status fields from a raw
 * response string and fall back to defaults when parsing fails.
 */
package com.rentalor.zhitu.phone.logic;

import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.Category;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.entity.Image;
import com.rentalor.zhitu.phone.entity.course.Comment;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;
import com.rentalor.zhitu.phone.entity.school.School;
import com.rentalor.zhitu.phone.entity.test.Option;
import com.rentalor.zhitu.phone.entity.test.TestQuiz;
import com.rentalor.zhitu.phone.util.FileUtil;
import com.rentalor.zhitu.phone.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseHelper {


	/**
	 * Replaces the list's contents: it is cleared first, so afterwards it holds only this array's
	 * schools, in array order. The keys orgId, orgName and englishName map to schoolId, schoolName
	 * and elName.
	 */
	public static void parseSchools(JSONArray schoolsJson, List<School> list) {
		list.clear();
		for (int i = 0; i < schoolsJson.length(); i++) {
			JSONObject sObj = schoolsJson.optJSONObject(i);
			School school = new School();
			school.setSchoolId(sObj.optString("orgId"));
			school.setSchoolName(sObj.optString("orgName"));
			school.setElName(sObj.optString("englishName"));
			school.setShortName(sObj.optString("shortName"));
			school.setApiUrl(sObj.optString("apiUrl"));
			school.setLogoUrl(sObj.optString("logoUrl"));
			list.add(school);
		}
	}
	
	/**
	 * Appends without clearing, so repeated calls accumulate results. Cover and video URLs arrive
	 * as arrays and only the first entry is kept.
	 */
	public static void parseCourses(JSONArray itemsJson, List<Course> courses) {
		for (int i = 0; i < itemsJson.length(); i++) {
			JSONObject itemJson = itemsJson.optJSONObject(i);

			Course course = new Course();
			course.id = itemJson.optString("courseId");
			course.courseName = itemJson.optString("courseName");
			course.courseSessionId = itemJson.optString("sessionId");
			course.courseSessionName = itemJson.optString("sessionName");
			
			//课程图片URL
			try {
				JSONArray coverJson = itemJson.optJSONArray("coverUrl");
				// A missing, non-array or empty coverUrl gives an empty string, and so does any
				// exception while reading it.
				if (coverJson != null && coverJson.length() != 0) {
					for (int j = 0; j < coverJson.length(); j++) {
						course.courseCoverUrl = coverJson.getString(0);
					}
				} else {
					course.courseCoverUrl = "";
				}
			} catch (Exception e) {
				course.courseCoverUrl = "";
			}
			//视频URL
			try {
				JSONArray videoJson = itemJson.optJSONArray("videoUrl");
				if (videoJson != null && videoJson.length() != 0) {
					for (int j = 0; j < videoJson.length(); j++) {
						course.courseVideoUrl = videoJson.getString(0);
					}
				} else {
					course.courseVideoUrl ="";
				}
			} catch (Exception e) {
				course.courseVideoUrl ="";
			}
			course.status = itemJson.optInt("status");
			course.courseStartDate = itemJson.optString("startDate");
			course.leftTime = itemJson.optString("leftTime");
			course.endDate = itemJson.optString("endDate");
			course.courseElapsedWeek = itemJson.optInt("elapsedWeek");
			course.courseTotalWeek = itemJson.optInt("totalWeek");

			//处理teachers
			JSONArray teacherjson = itemJson.optJSONArray("teachers");
			// Only the first teacher is used. With no teachers, the name falls back to "暂无" and
			// the avatar and school fall back to empty strings.
			if (teacherjson != null && teacherjson .length() !=0) {
				for (int j = 0; j < teacherjson.length(); j++) {
					course.teacherName = teacherjson.optJSONObject(0).optString("name");
					course.teacherHeadUrl = teacherjson.optJSONObject(0).optString("avatarUrl");
					course.courseSchoolName = teacherjson.optJSONObject(0).optString("schoolName");
				}
			} else {
				course.teacherName = "暂无";
				course.teacherHeadUrl = "";
				course.courseSchoolName = "";
			}

			courses.add(course);
		}
	}

	/**
	 * Uses the same mapping as parseCourses, except that coverUrl is read as a plain string and no
	 * video URL is set.
	 */
	public static void parseMoreCourses(JSONArray itemsJson, List<Course> courses) {
		for (int i = 0; i < itemsJson.length(); i++) {
			JSONObject itemJson = itemsJson.optJSONObject(i);

			Course course = new Course();
			course.id = itemJson.optString("courseId");
			course.courseName = itemJson.optString("courseName");
			course.courseSessionId = itemJson.optString("sessionId");
			course.courseSessionName = itemJson.optString("sessionName");
			course.courseCoverUrl = itemJson.optString("coverUrl");
			course.status = itemJson.optInt("status");
			course.courseStartDate = itemJson.optString("startDate");
			course.leftTime = itemJson.optString("leftTime");
			course.endDate = itemJson.optString("endDate");
			course.courseElapsedWeek = itemJson.optInt("elapsedWeek");
			course.courseTotalWeek = itemJson.optInt("totalWeek");

			// Here a single "teacher" object is expected; without it the fields fall back as in
			// parseCourses.
			JSONObject teacherObj = itemJson.optJSONObject("teacher");
			if (teacherObj != null) {
				course.teacherName = teacherObj.optString("name");
				course.teacherHeadUrl = teacherObj.optString("avatarUrl");
				course.courseSchoolName = teacherObj.optString("schoolName");
			} else {
				course.teacherName = "暂无";
				course.teacherHeadUrl = "";
				course.courseSchoolName = "";
			}

			courses.add(course);
		}
	}

	/**
	 * Appends one Comment per element; commStar falls back to 4 when the key is missing or not a
	 * number.
	 */
	public static void parseComments(JSONArray itemsJson, List<Comment> comments) {
		for (int i = 0; i < itemsJson.length(); i++) {
			JSONObject comment = itemsJson.optJSONObject(i);
			Comment comm = new Comment();
			comm.userId = comment.optLong("userId");
			comm.userName = comment.optString("userName");
			comm.headUrl = comment.optString("headUrl");
			comm.timeStr = comment.optString("timeStr");
			comm.commStar = comment.optInt("commStar", 4);
			comm.content = comment.optString("content");
			comments.add(comm);
		}
	}

	/**
	 * Rebuilds section.lectures from scratch and sets section.size to the array length before
	 * parsing, so the size holds even if parsing stops early. Each lecture also updates cInfo's
	 * resume point. Any exception is printed, and the lectures parsed up to that point are kept.
	 */
	public static void parseLectures(JSONArray jsonArray, Section section, CourseInfo cInfo) {
		section.lectures = new ArrayList<Lecture>();
		section.size = jsonArray.length();
		try {
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject json = jsonArray.optJSONObject(j);
				Lecture lec = new Lecture(section.userId, section.courseId, section.chapterId, section.sectionId);
				lec.subList = new ArrayList<Map<String, String>>();
				JSONArray array = json.optJSONArray("captions");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						// The caption file name is the last path segment of its URL: "a/b/zh.srt"
						// gives "zh.srt". getString throws if url, label or code is missing, which
						// ends the whole parse.
						String[] b = array.optJSONObject(i).getString("url").split("/");
						Map<String, String> map = new HashMap<String, String>();
						map.put("label", array.optJSONObject(i).getString("label"));
						map.put("name", b[b.length - 1]);
						map.put("url", array.optJSONObject(i).getString("url"));
						map.put("code", array.optJSONObject(i).getString("code"));
						map.put("path", "");
						lec.subList.add(map);
					}
				}

				lec.lectureId = json.optString("itemId");
				lec.lectureName = json.optString("itemName");
				lec.itemType = json.optInt("itemType");
				lec.url = json.optString("url");
				lec.meta = json.optInt("meta");
				lec.maxPos = json.optInt("maxPos");
				lec.lastPos = json.optInt("lastPos");
				lec.status = json.optInt("status");
				lec.isOver = json.optInt("dragFlag");
				// 章节id没有确定最后看到那一节,以第一节作为记录点
				if (cInfo.lastLectureId == null || cInfo.lastLectureId.equals("") || cInfo.lastLectureId.equals("0")) {
					cInfo.lastLectureId = lec.lectureId;
					cInfo.lastPosition = lec.lectureName;
				} else {
					if (cInfo.lastLectureId.equals(lec.lectureId)) {
						cInfo.lastPosition = lec.lectureName;
					}
				}
				section.lectures.add(lec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//题目类型 : 1判断题, 2选择题, 3匹配题, 4多项选择题, 5排序题
	public static void parseTestQuizs(JSONArray jsonArray, List<TestQuiz> list, ZhituApplication app) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.optJSONObject(i);
				TestQuiz quiz = new TestQuiz();
				quiz.quizId = json.optString("quizId");
				String quizTypeStr = json.optString("quizTypeId");
				// parseInt throws when the type is missing (optString gives "") or not numeric.
				// That ends the loop, so quizzes already added stay and all later ones are
				// dropped.
				quiz.quizType = Integer.parseInt(quizTypeStr);
				switch (quiz.quizType) {
				case 1:
				case 2:
				case 4:
					quiz.quizContent = json.optString("quizContent");
					JSONArray optionsJson = json.optJSONArray("quizOptionses");
					parseTestOptions(optionsJson, quiz, app);
					break;
				case 5:
					quiz.quizContent = json.optString("quizContent");
					// Sort quizzes carry their options under "options" rather than
					// "quizOptionses".
					optionsJson = json.optJSONArray("options");
					parseTestOptions(optionsJson, quiz, app);
					break;
				default:
					break;
				}

				// Only types 1, 2, 4 and 5 reach the list; type 3 and unknown types are built and
				// then discarded.
				if(quiz.quizType == 1 || quiz.quizType == 2 || quiz.quizType == 4 || quiz.quizType == 5) {
					list.add(quiz);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each option gets its array position as idx, which Option.toString turns into its letter
	 * label. A null optionsJson throws at length() and is caught, leaving the quiz without options
	 * and the download service not started.
	 */
	private static void parseTestOptions(JSONArray optionsJson, TestQuiz quiz, ZhituApplication app) {
		try {
			for (int j = 0; j < optionsJson.length(); j++) {
				JSONObject json = optionsJson.getJSONObject(j);
				Option option = new Option(j);
				switch (quiz.quizType) {
				case 1:
				case 2:
				case 4:
					option.optionId = json.optString("optionId");
					option.content = json.optString("optionContent");
					option.isAnswer = json.optString("isAnswer");
					option.userChooseFlag = json.optString("chooseFlag");
					break;
				case 3:
					//contentA 左边，contentB右边
					option.contentA = json.optString("left", "");
					option.contentB = json.optString("right", "");
					option.imgUrlA = json.optString("leftImg", "");
					option.imgUrlB = json.optString("rightImg", "");
					// Matching-pair images not yet on disk are added to app.imgList, tagged 4, so
					// the service started below can fetch them.
					if (!StringUtil.isEmpty(option.imgUrlA) && FileUtil.isImgExist(option.imgUrlA) == false) {
						app.imgList.add(new Image(option.imgUrlA, 4));
					}
					if (!StringUtil.isEmpty(option.imgUrlB) && FileUtil.isImgExist(option.imgUrlB) == false) {
						app.imgList.add(new Image(option.imgUrlB, 4));
					}
					break;
				case 5:
					option.content = json.optString("content");
					option.order = json.optInt("order");
					break;
				default:
					break;
				}
				quiz.options.add(option);
			}
			// Runs once per quiz after all options are read, whether or not any image was queued.
			app.startImgDownService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "-1" when the string cannot be parsed. A valid object without returnCode gives an
	 * empty string instead.
	 */
	public static String getReturnCode(String json) {
		String returnCode = "-1";
		try {
			JSONObject obj = new JSONObject(json);
			returnCode = obj.optString("returnCode");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnCode;
	}

	/**
	 * Keeps the default message when parsing fails or the msg key is absent.
	 */
	public static String getReturnMsg(String json) {
		String msg = "服务器出现未知错误，请稍后再试...";
		try {
			JSONObject obj = new JSONObject(json);
			msg = obj.optString("msg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Appends one Category per element, taking id from "code" and url from "icon".
	 */
	public static void parseCategory(JSONArray jsonArray, List<Category> categoryList) {
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject pJson = jsonArray.optJSONObject(i);

			Category cat = new Category();
			cat.id = pJson.optString("code");
			cat.name = pJson.optString("name");
			cat.url = pJson.optString("icon");
			categoryList.add(cat);
		}
	}

	
}
