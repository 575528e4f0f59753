/*
 * Flattens a course's chapters, sections and lectures into one list that backs a list view with
 * four row kinds, and drives each lecture's file download from its row. The constructor walks the
 * course tree once. It copies display fields into show objects, stamps each lecture with its
 * parent numbers and course ids, attaches any stored download record for the logged-in user, and
 * registers every item with the application's shared sd object. getView stores a ViewHolder as
 * each row's tag, and the click listeners read that tag back to open the study or test screen, or
 * to start, pause, resume or remove a download. Progress events come back through
 * DownloadRequestCallBack, which holds the holder only weakly and calls refresh to redraw the row.
 * The popup menu kept on the activity is shared with OperateItemClickListener, which acts on the
 * holder stored as the menu's tag.
 */
package com.rentalor.zhitu.phone.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.DownloadInfo;
import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.CourseInfo;
import com.rentalor.zhitu.phone.entity.course.IContent;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;
import com.rentalor.zhitu.phone.entity.course.ShowChapter;
import com.rentalor.zhitu.phone.entity.course.ShowLecture;
import com.rentalor.zhitu.phone.entity.course.ShowSection;
import com.rentalor.zhitu.phone.logic.download.DownloadManager;
import com.rentalor.zhitu.phone.ui.CourseMainActivity;
import com.rentalor.zhitu.phone.ui.test.TestActivity;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.CustomDialog;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.rentalor.zhitu.phone.util.StringUtil;
import com.rentalor.zhitu.phone.widget.DownloadPopMenu;
import com.rentalor.zhitu.phone.widget.RoundProgressBar;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpHandler.State;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ContentSelectedAdapter extends BaseAdapter {

	/**
	 * Log tag used by the adapter and by the inner holder and listeners.
	 */
	private static String TAG = "ContentSelectedAdapter";
	/**
	 * Batch mode: while true, getView starts a download for each lecture row it binds that has no
	 * download record and whose lecture status is not 3; removeAll switches it back off.
	 */
	public boolean alldownload = false;

	/**
	 * Rows in display order: each chapter, then for each of its sections the section row followed
	 * by that section's lectures. A chapter with two sections of three lectures each yields 1 + 1
	 * + 3 + 1 + 3 = 9 rows. A row's position is also its item id.
	 */
	private List<IContent> list;
	public ZhituApplication app;
	private CourseMainActivity mActivity;
	private LayoutInflater inflater;
	private CourseInfo courseInfo;

	public ContentSelectedAdapter(CourseMainActivity activity, CourseInfo courseInfo) {
		// prefs must be set before the loop, because the login user id read from it picks the
		// download record for every lecture.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mActivity = activity;
		inflater = LayoutInflater.from(activity);
		this.courseInfo = courseInfo;
		app = (ZhituApplication) activity.getApplication();
		list = new ArrayList<IContent>();
		List<Chapter> chapters = courseInfo.chapters;
		// A null chapter, section or lecture list throws here, so the course must arrive fully
		// populated.
		for (int i = 0; i < chapters.size(); i++) {
			Chapter chapter = chapters.get(i);
			ShowChapter sc = new ShowChapter();
			sc.chapterName = chapter.chapterName;
			sc.chapterNo = chapter.chapterNo;
			// The chapter total counts sections, while a section total counts lectures.
			sc.size = chapter.section.size();
			list.add(sc);
			List<Section> sections = chapter.section;
			for (int k = 0; k < sections.size(); k++) {
				Section section = sections.get(k);
				ShowSection ss = new ShowSection();
				ss.sectionName = section.sectionName;
				ss.sectionNo = section.sectionNo;
				ss.size = section.lectures.size();
				list.add(ss);

				List<Lecture> lectures = section.lectures;
				for (int j = 0; j < lectures.size(); j++) {
					Lecture lecture = lectures.get(j);
					// Parent numbers and ids are copied onto each lecture so later code (save
					// paths, updateLecture, the study screen) can work from the lecture alone.
					lecture.chapterNo = chapter.chapterNo;
					lecture.sectionNo = section.sectionNo;
					lecture.courseId = section.courseId;
					lecture.courseSessionId = courseInfo.sessionId;
					ShowLecture sl = new ShowLecture();
					sl.lectureName = lecture.lectureName;
					sl.lectureNo = lecture.sectionNo;
					sl.url = lecture.url;
					sl.status = lecture.status;
					sl.contentType = lecture.itemType;
					sl.duration = lecture.meta;
					sl.setLecture(lecture);
					// Looks up an existing record by user id and lecture id. A null result leaves
					// the row in the not-downloaded state until a download is added.
					sl.setDownloadInfo(mActivity.downloadManager.getDownloadInfo(MyPreference.getLoginUserId(prefs), lecture.lectureId));
					list.add(sl);
					// Registration order is each lecture of a section, then the section, then the
					// chapter once all its sections are done.
					mActivity.app.sd.addLecture(lecture);
				}
				mActivity.app.sd.addSection(section);
			}
			mActivity.app.sd.addChapter(chapter);
		}
		// One instance of each listener serves every row; a listener finds the clicked row by the
		// ViewHolder tag on an ancestor view.
		lectureOnClickListener = new LectureOnClickListener();
		operateOnClickListener = new OperateOnClickListener();
		textYlOnClickListener = new TextYlOnClickListener();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Per-row cache of views and model objects. Only the fields belonging to the row's own layout
	 * are filled; the rest stay null. A holder is also the target of download callbacks and of the
	 * popup menu's tag.
	 */
	class ViewHolder {
		TextView chapterNo;
		TextView chapterName;
		TextView chapterTotal;

		TextView sectionNo;
		TextView sectionName;
		TextView sectionTotal;

		TextView duration;
		TextView lectureNo;
		TextView lectureName;
		ImageView typeImg;
		ImageView progress;
		RelativeLayout text_yl;
		RelativeLayout fileLayout;
		RelativeLayout clocklayout;

		View offlineCover;

		ImageView downImg;
		ImageView delImg;
		RoundProgressBar bar;

		ImageView waitImg;

		TextView bestScore;

		private Chapter chapter;
		private Section section;
		private Lecture lecture;
		private ShowLecture sl;

		/**
		 * getView calls setType only for lecture rows, so holders of other rows keep the int
		 * default of 0.
		 */
		private int type;

		public int getType() {
			return type;
		}

		public void setType(int ty) {
			type = ty;
		}

		public void setLecture(Lecture lec) {
			this.lecture = lec;
		}

		public Lecture getLecture() {
			return lecture;
		}

		public void setChapter(Chapter cha) {
			this.chapter = cha;
		}

		public Chapter getChapter() {
			return chapter;
		}

		public Section getSection() {
			return section;
		}

		public void setSection(Section section) {
			this.section = section;
		}

		public void setShowLecture(ShowLecture sl) {
			this.sl = sl;
		}

		public ShowLecture getShowLecture() {
			return sl;
		}

		/**
		 * Maps the lecture's download state onto the four status views and returns true only for
		 * SUCCESS. It is called on every lecture bind, on every download callback, and after
		 * remove, stop and resume, so it must stay cheap and free of side effects other than the
		 * success write-back.
		 */
		public boolean refresh() {
			boolean isSuccessed = false;
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo == null) {
				LogUtil.d(TAG, " in refresh() downloadInfo：" + downloadInfo);
			}
			// Without a record, only the start-download icon is visible.
			if (downloadInfo == null) {
				downImg.setVisibility(View.VISIBLE);
				delImg.setVisibility(View.INVISIBLE);
				bar.setVisibility(View.INVISIBLE);
				waitImg.setVisibility(View.INVISIBLE);
			} else {
				HttpHandler.State state = downloadInfo.getState();
				switch (state) {
					case WAITING:
						downImg.setVisibility(View.INVISIBLE);
						delImg.setVisibility(View.INVISIBLE);
						bar.setVisibility(View.GONE);

						waitImg.setVisibility(View.VISIBLE);
						waitImg.setBackgroundResource(R.drawable.mycourses_bt_wait_normal);
						break;
					case STARTED:
					case LOADING:
						downImg.setVisibility(View.INVISIBLE);
						delImg.setVisibility(View.INVISIBLE);
						bar.setVisibility(View.VISIBLE);

						waitImg.setVisibility(View.INVISIBLE);
						break;
					// FAILURE and STOPPED look the same: the wait slot shows the resume icon and
					// the bar is hidden.
					case FAILURE:
						downImg.setVisibility(View.INVISIBLE);
						delImg.setVisibility(View.INVISIBLE);
						bar.setVisibility(View.GONE);

						waitImg.setVisibility(View.VISIBLE);
						waitImg.setBackgroundResource(R.drawable.mycourses_bt_downloadplay_normal);
						break;
					case STOPPED:
						downImg.setVisibility(View.INVISIBLE);
						delImg.setVisibility(View.INVISIBLE);
						bar.setVisibility(View.GONE);

						waitImg.setVisibility(View.VISIBLE);
						waitImg.setBackgroundResource(R.drawable.mycourses_bt_downloadplay_normal);
						break;
					// A finished file's path and downStatus 3 are written into the lecture and
					// persisted. This happens each time a successful row is refreshed, not just
					// once.
					case SUCCESS:
						downImg.setVisibility(View.INVISIBLE);
						delImg.setVisibility(View.VISIBLE);
						bar.setVisibility(View.INVISIBLE);

						waitImg.setVisibility(View.INVISIBLE);

						isSuccessed = true;
						lecture.filePath = downloadInfo.getFileSavePath();
						lecture.downStatus = 3;
						mActivity.updateLecture(lecture);
						break;
					default:
						break;
				}
				// Percentage is progress * 100 / length, truncated: 250 of 1000 gives 25, and 999
				// of 1000 gives 99. A length of 0 or less gives 0 rather than dividing by zero.
				int pro;
				if (downloadInfo.getFileLength() > 0) {
					pro = (int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength());
				} else {
					pro = 0;
				}
				bar.setProgress(pro);
			}

			return isSuccessed;
		}

		/**
		 * Deletes the record through the manager and resets downStatus to 0. The record is
		 * detached from the ShowLecture even when the manager throws, so the row then shows the
		 * start icon.
		 */
		public void remove() {
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo == null) {
				LogUtil.e(TAG, " in remove() 异常  downloadInfo：" + downloadInfo);
			} else {
				try {
					mActivity.downloadManager.removeDownload(downloadInfo);
					lecture.downStatus = 0;
					mActivity.updateLecture(lecture);
				} catch (DbException e) {
					e.printStackTrace();
				}
				sl.setDownloadInfo(null);
			}
			refresh();
		}

		/**
		 * Keeps the record attached; the following refresh shows whatever state the manager left
		 * on it.
		 */
		public void stop() {
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo == null) {
				LogUtil.e(TAG, " in stop() 异常  downloadInfo：" + downloadInfo);
			} else {
				try {
					mActivity.downloadManager.stopDownload(downloadInfo);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			refresh();
		}

		/**
		 * Marks the record WAITING before handing it back to the manager, so the refresh below
		 * shows the wait icon at once. A new callback is bound to this holder.
		 */
		public void resume() {
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo == null) {
				LogUtil.e(TAG, " in resume() 异常  downloadInfo：" + downloadInfo);
			} else {
				try {
					downloadInfo.setState(HttpHandler.State.WAITING);

					DownloadRequestCallBack downloadRequestCallBack = new DownloadRequestCallBack();
					// A weak reference, so a pending download does not keep a scrolled-away holder
					// alive.
					downloadRequestCallBack.setUserTag(new WeakReference<ViewHolder>(this));
					mActivity.downloadManager.resumeDownload(downloadInfo, downloadRequestCallBack);
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			refresh();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The IContent type doubles as the view type, so the four type constants must lie in 0..3
		// to match getViewTypeCount. Recycled views then always carry a holder built for the same
		// row kind.
		return list.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Default shared preferences, read for the logged-in user id when records are looked up and
	 * when save paths are built.
	 */
	private SharedPreferences prefs;

	@Override
	public View getView(int position, View view, ViewGroup arg2) {

		IContent iContent = list.get(position);

		ViewHolder vh = null;

		// A fresh view gets a layout and holder for its row kind; a recycled one reuses the holder
		// stored in its tag.
		if (view == null) {
			vh = new ViewHolder();
			if (iContent.getType() == IContent.TYPE_CHAPTER) {
				view = inflater.inflate(R.layout.course_select_chapter, null);
				vh.chapterNo = (TextView) view.findViewById(R.id.course_chapter_list_txt);
				vh.chapterName = (TextView) view.findViewById(R.id.course_chaper_name_txt);
				vh.chapterTotal = (TextView) view.findViewById(R.id.course_chapter_txt);

			} else if (iContent.getType() == IContent.TYPE_SECTION) {
				view = inflater.inflate(R.layout.course_select_section, null);
				vh.sectionNo = (TextView) view.findViewById(R.id.course_chapter_list_txt);
				vh.sectionName = (TextView) view.findViewById(R.id.course_chaper_name_txt);
				vh.sectionTotal = (TextView) view.findViewById(R.id.course_chapter_txt);
			} else if (iContent.getType() == IContent.TYPE_LECTURE) {
				view = inflater.inflate(R.layout.course_select_lecture, null);
				vh.lectureNo = (TextView) view.findViewById(R.id.course_speak_list_txt);
				vh.duration = (TextView) view.findViewById(R.id.lecture_duration_txt);
				vh.lectureName = (TextView) view.findViewById(R.id.course_speak_name_txt);
				vh.typeImg = (ImageView) view.findViewById(R.id.lecture_type_img);
				vh.fileLayout = (RelativeLayout) view.findViewById(R.id.file_layout);
				vh.text_yl = (RelativeLayout) view.findViewById(R.id.text_yl_layout);

				vh.downImg = (ImageView) view.findViewById(R.id.lecture_down_img);
				vh.delImg = (ImageView) view.findViewById(R.id.lecture_del_img);
				vh.bar = (RoundProgressBar) view.findViewById(R.id.roundProgressBar1);

				vh.waitImg = (ImageView) view.findViewById(R.id.pause_wait_img);

				vh.offlineCover = view.findViewById(R.id.offline_cover);
				// These two listeners later climb three parents from the clicked view to reach the
				// row root holding the tag, so the layout nesting must stay at that depth.
				vh.fileLayout.setOnClickListener(operateOnClickListener);
				vh.text_yl.setOnClickListener(textYlOnClickListener);

				// LectureOnClickListener looks only at the direct parent of the clicked view, so
				// lecture_layout and test_lecture_layout must be direct children of the row root.
				view.findViewById(R.id.lecture_layout).setOnClickListener(lectureOnClickListener);
			} else if (iContent.getType() == IContent.TYPE_TEST) {
				view = inflater.inflate(R.layout.course_select_chapter_test, null);
				vh.bestScore = (TextView) view.findViewById(R.id.chapter_best_score_txt);
				vh.offlineCover = view.findViewById(R.id.offline_cover);

				view.findViewById(R.id.test_lecture_layout).setOnClickListener(lectureOnClickListener);
			}
			// The tag is how listeners and recycled binds get back to this holder.
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		if (iContent.getType() == IContent.TYPE_CHAPTER) {
			ShowChapter sc = (ShowChapter) iContent;
			vh.chapterNo.setText(sc.chapterNo);
			vh.chapterName.setText(sc.chapterName);
			vh.chapterTotal.setText("共" + sc.size + "讲");
		} else if (iContent.getType() == IContent.TYPE_SECTION) {
			ShowSection ss = (ShowSection) iContent;
			vh.sectionNo.setText(ss.sectionNo);
			vh.sectionName.setText(ss.sectionName);
			vh.sectionTotal.setText("共" + ss.size + "节");
		} else if (iContent.getType() == IContent.TYPE_LECTURE) {
			ShowLecture sl = (ShowLecture) iContent;
			vh.lectureNo.setText("第" + sl.lectureNo + "讲");
			vh.lectureName.setText(sl.lectureName);
			// Content type selects the icon, the text under the name and which controls show. Type
			// 50 reuses the url field as the score text, and shows the answer button only when
			// status is 2.
			switch (sl.contentType) {
				case 10:// 视频
					vh.typeImg.setImageResource(R.drawable.newvideo);
					vh.duration.setText(StringUtil.Duration(sl.duration));
					vh.fileLayout.setVisibility(View.VISIBLE);
					vh.text_yl.setVisibility(View.GONE);
					break;
				case 20:// ppt
					vh.typeImg.setImageResource(R.drawable.newpdf);
					vh.duration.setText(sl.duration + "页");
					vh.fileLayout.setVisibility(View.VISIBLE);
					vh.text_yl.setVisibility(View.GONE);
					break;
				case 50://问答
					vh.typeImg.setImageResource(R.drawable.text);
					// An empty url shows no score; a null url would throw here.
					if(sl.url.equals("")){
						vh.duration.setText("");
					}else{
						vh.duration.setText("得分:"+sl.url);
					}

					vh.fileLayout.setVisibility(View.GONE);
					if(sl.status==2){
						vh.text_yl.setVisibility(View.VISIBLE);
					}else{
						vh.text_yl.setVisibility(View.GONE);
					}
					break;
				default:
					vh.typeImg.setImageResource(R.drawable.compt);
					vh.duration.setText("");
					vh.fileLayout.setVisibility(View.GONE);
					vh.text_yl.setVisibility(View.GONE);
					break;
			}

			// A recycled holder may still point at another lecture, so it is re-pointed on every
			// bind before refresh reads from it.
			vh.setShowLecture(sl);
			vh.setLecture(sl.getLecture());
			vh.setType(IContent.TYPE_LECTURE);

			LogUtil.d(TAG, "getView  里面  [讲]  position:" + position + ",  vh:" + vh);

			// The offline cover hides when the file is fully downloaded, or when the activity
			// reports a network. It appears only for rows that are not downloaded while offline.
			boolean downloadSuccess = vh.refresh();
			if (downloadSuccess) {
				vh.offlineCover.setVisibility(View.GONE);
			} else {
				if (mActivity.isNetworkAvilable) {
					vh.offlineCover.setVisibility(View.GONE);
				} else {
					vh.offlineCover.setVisibility(View.VISIBLE);
				}
			}

			// For a download already running, the existing callback is re-aimed at the current
			// holder. Progress then lands on the view now showing this lecture, not on the row it
			// was started from.
			DownloadInfo downloadInfo = sl.getDownloadInfo();
			if (downloadInfo != null) {
				LogUtil.w(TAG, "downloadInfo: " + downloadInfo.toPrint());
				HttpHandler<File> handler = downloadInfo.getHandler();
				if (handler != null) {
					RequestCallBack<File> callBack = handler.getRequestCallBack();
					// If the manager's wrapper has no inner callback, a new
					// DownloadRequestCallBack is installed before the user tag is set.
					if (callBack instanceof DownloadManager.ManagerCallBack) {
						DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
						if (managerCallBack.getBaseCallBack() == null) {
							managerCallBack.setBaseCallBack(new DownloadRequestCallBack());
							LogUtil.e(TAG, "肯定不会执行到这里: ");
						}
					}
					callBack.setUserTag(new WeakReference<ViewHolder>(vh));
				}
			} else {
				// Batch mode starts downloads lazily, one for each lecture row as it is bound.
				if (alldownload && vh.getLecture().status != 3) {
					download(vh);
				}
			}

		}
		return view;
	}

	/**
	 * Starts a download for the holder's lecture, or resumes the existing record. It is the same
	 * path the per-row button uses and is driven by batch mode from getView.
	 */
	public void download(ViewHolder vh) {
		Lecture lecture = vh.getLecture();
		ShowLecture sl = vh.getShowLecture();
		LogUtil.d(TAG, "ShowLecture: " + sl.toPrint());
		LogUtil.d(TAG, "lecture: " + lecture.toPrint());
		DownloadInfo downloadInfo = sl.getDownloadInfo();
		// The new record is filled (auto-resume on, auto-rename off) and attached to the
		// ShowLecture before it is queued, so the refresh after queueing already sees it.
		if (downloadInfo == null) {
			downloadInfo = new DownloadInfo();
			fillDownloadInfo(downloadInfo, lecture, true, false);
			sl.setDownloadInfo(downloadInfo);
			try {
				DownloadRequestCallBack downloadRequestCallBack = new DownloadRequestCallBack();
				downloadRequestCallBack.setUserTag(new WeakReference<ViewHolder>(vh));
				mActivity.downloadManager.addNewDownload(downloadInfo, downloadRequestCallBack);
				LogUtil.d(TAG, " 初始化  DownloadInfo  然后去下载");
				// Counts the download in the analytics event log.
				StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "download", 1);
				vh.refresh();
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}

		} else {
			if (downloadInfo.getState() != State.SUCCESS || downloadInfo.getState() != State.LOADING) {
				( vh).resume();
			}
		}

	}

	/**
	 * Builds the save location as app folder + "files/" + user id + "/" + item type + "/". User 42
	 * and a video (type 10) give ".../files/42/10/". It also mutates lecture.url and
	 * lecture.filePath and copies ids and names into the record.
	 */
	private void fillDownloadInfo(DownloadInfo downloadInfo,
								  Lecture lecture, boolean autoResume, boolean autoRename) {
		String folderPath = Constants.ZhiTu_Folder_Name + "files/"
				+ MyPreference.getLoginUserId(prefs) + "/" + lecture.itemType + "/";
		// Videos are saved under the lecture name. A name whose canonical path leaves the folder,
		// such as "../x" or "a/../../b", falls back to the lecture id.
		if (lecture.itemType==10) {
			downloadInfo.setDownloadUrl(lecture.url);
			String filePath = folderPath + lecture.lectureName;
			if (!isInsideFolder(folderPath, filePath)) {
				filePath = folderPath + lecture.lectureId;
			}
			lecture.filePath = filePath;
		} else {
			// Other types fill the "{t}" and "{p}" placeholders in the url with "f" and "0" and
			// save under the lecture id. The url is rewritten in place; a second call finds no
			// placeholders and leaves it unchanged.
			lecture.url = lecture.url.replace("{t}", "f").replace("{p}", "0");
			downloadInfo.setDownloadUrl(lecture.url);
			lecture.filePath = folderPath + lecture.lectureId;
		}

		downloadInfo.setFileSavePath(lecture.filePath);
		downloadInfo.setFileName(lecture.lectureName);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		downloadInfo.setUserId(MyPreference.getLoginUserId(prefs));
		downloadInfo.setCourseId(courseInfo.id);
		downloadInfo.setLectureId(lecture.lectureId);
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links before comparing. Appending the
	 * separator makes "/a/bc" fail against "/a/b", and the folder itself is not counted as inside
	 * it. An IOException while resolving yields false.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Lecture status 3 shows the lock layout and hides the file controls; any other status does
	 * the reverse.
	 */
	private void flushProgress(Lecture lec, ViewHolder vh) {
		if (lec.status == 3) {
			vh.clocklayout.setVisibility(View.VISIBLE);// 显示未开禁锁定
			vh.fileLayout.setVisibility(View.GONE);
		} else {
			vh.clocklayout.setVisibility(View.GONE);
			vh.fileLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles taps on lecture and test rows; the ViewHolder is taken from the tapped view's direct
	 * parent.
	 */
	class LectureOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			View parent = (View) v.getParent();
			Object tag = parent.getTag();
			if(tag==null){
				return;
			}
			if (tag instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) tag;

				// 视频 还是 其他 都可以点击 , 未下载完成,当点击的时候 跳转播放界面.未完成,随时跳转appsd要及时赋值
				if (vh.getType() == IContent.TYPE_LECTURE) {

					final Lecture lecture = vh.getLecture();
					LogUtil.d(TAG, "lecture: " + lecture.toPrint());
					DownloadInfo downloadInfo = vh.getShowLecture().getDownloadInfo();
					// A finished download opens from the local file. downStatus is persisted only
					// when it changes, but the in-memory fields are always set before the study
					// screen starts.
					if (downloadInfo != null && downloadInfo.getState() == HttpHandler.State.SUCCESS) {
						if (lecture.downStatus != 3) { //只更新一次
							lecture.downStatus = 3;
							mActivity.updateLecture(lecture);
						}
						lecture.downStatus = 3;// 跳转界面
						lecture.filePath = downloadInfo.getFileSavePath();//保存路径方便选择观看
						// The lecture is handed to the shared sd object before every start of the
						// study screen on each branch.
						mActivity.app.sd.make(lecture);
						mActivity.startStudyActivity(lecture);
					} else {// 未下载还是下载中
						// The network is re-checked here rather than using the activity flag that
						// getView reads.
						boolean isNetWorkAvilable = CommonUtil.isNetworkAvilable(mActivity);
						if (!isNetWorkAvilable) {
							mActivity.showNoNetWorkDialog(mActivity);
						} else {
							// When settingwifi is false, only video lectures are gated: on WiFi
							// they open directly, otherwise a dialog asks before continuing. Other
							// types, or settingwifi true, open directly.
							if (!app.settingwifi) {
								if (vh.getShowLecture().contentType == 10) {
									if (app.isWiFiActive(mActivity)) {
										mActivity.app.sd.make(lecture);
										mActivity.startStudyActivity(lecture);
									} else {
										CustomDialog.Builder builder = new CustomDialog.Builder(mActivity, app);
										builder.setMessage("当前不是WiFi网络，如需移动播放请到设置界面打开开关");
										builder.setTitle("提示");
										builder.setPositiveButton("继续", new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												mActivity.app.sd.make(lecture);
												mActivity.startStudyActivity(lecture);
											}
										});
										builder.setNegativeButton("取消",
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
										builder.create().show();
									}
								} else {
									mActivity.app.sd.make(lecture);
									mActivity.startStudyActivity(lecture);
								}
							} else {
								mActivity.app.sd.make(lecture);
								mActivity.startStudyActivity(lecture);
							}


						}
					}
				} else if (vh.getType() == IContent.TYPE_TEST) {

					Chapter chapter = vh.getChapter();
					LogUtil.d(TAG, "点击了测试      " + chapter.toPrint());
					// A test's lock state comes from the first lecture of the chapter's first
					// section; empty section or lecture lists throw here.
					Lecture lecture = chapter.section.get(0).lectures.get(0);
					if (lecture.status == 3) {
						Toast.makeText(mActivity, "锁定状态无法测试~~", Toast.LENGTH_LONG).show();
					} else {
						boolean isNetWorkAvilable = CommonUtil.isNetworkAvilable(mActivity);
						if (isNetWorkAvilable) {
							mActivity.app.sd.make(chapter);
							Intent intent = new Intent(mActivity, TestActivity.class);
							mActivity.startActivity(intent);
						} else {
							mActivity.showNoNetWorkDialog(mActivity);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts on the popup opened by OperateOnClickListener, using the state the menu was shown with.
	 * Item 0 always removes the download. Item 1 pauses while loading and resumes while stopped.
	 * The menu is dismissed in every case.
	 */
	class OperateItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.d(TAG, "parent:" + parent + ", view:" + view + ", position:" + position);
			HttpHandler.State state = mActivity.mPopMenu.getState();
			Object tag = mActivity.mPopMenu.getTag();
			if (tag != null && tag instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) tag;
				if (state == HttpHandler.State.LOADING) {
					if (position == 0) { //清除
						LogUtil.d(TAG, "下载中  ----> 清除 ---");
						StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "downloading_clear", 1);
						vh.remove();
					} else if (position == 1) { //暂停
						LogUtil.d(TAG, "下载中  ----> 暂停 ---");
						StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "pause", 1);
						vh.stop();
					}
				} else if (state == HttpHandler.State.STOPPED) {
					if (position == 0) {
						LogUtil.d(TAG, "停止/失败  ----> 清除 ---");
						StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "pause_clear", 1);
						vh.remove();
					} else if (position == 1) {
						LogUtil.d(TAG, "停止/失败  ----> 继续 ---");
						StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "continue", 1);
						vh.resume();
					}
				} else {
					LogUtil.w(TAG, "在弹出mPopMenu 里  点击 获取到异常状态   state:"
							+ state.toString());
				}
			} else {
				LogUtil.w(TAG, "在弹出mPopMenu 里  点击 获取到异常");
			}
			mActivity.mPopMenu.dismiss();
		}
	}

	/**
	 * Every download event just redraws the row. The state itself is read from the DownloadInfo
	 * inside refresh, not from the event arguments.
	 */
	private class DownloadRequestCallBack extends RequestCallBack<File> {

		private void refreshListItem() {
			if (userTag == null) {
				LogUtil.e(TAG, "这里不正常  userTag == null !!!");
				return;
			}
			// userTag must be a WeakReference to a ViewHolder, as every setUserTag call in this
			// adapter supplies.
			WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
			// Empty once the holder has been collected; that event is then only logged.
			ViewHolder vh = tag.get();
			if (vh != null) {
				vh.refresh();
			} else {
				LogUtil.e(TAG, "这里不正常  vh == null !!!");
			}
		}

		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshListItem();
		}

		@Override
		public void onStopped() {
			refreshListItem();
		}
	}

	/**
	 * Created together with the popup menu the first time it is shown, and reused afterwards.
	 */
	private OperateItemClickListener operateItemClickListener;

	class OperateOnClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			// When cellular use is off and WiFi is not active, every tap on the file control is
			// refused, including delete and pause.
			if (!app.settingwifi && !app.isWiFiActive(mActivity)) {
				Toast.makeText(mActivity, "当前不是WiFi网络，如需蜂窝下载请到设置界面打开开关", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The file control sits three levels below the row root holding the tag.
				View parent = (View)v.getParent().getParent().getParent();
				Object tag = parent.getTag();
				LogUtil.d(TAG, "OperateOnClickListener  点击!!! view: " + v + ", tag: " + tag);
				if (tag != null && tag instanceof ViewHolder) {
					final ViewHolder vh = (ViewHolder) tag;
					if (vh.getType() == IContent.TYPE_LECTURE) {
						Lecture lecture = vh.getLecture();
						final ShowLecture sl = vh.getShowLecture(); //取出其中的下载信息downloadInfo
						LogUtil.d(TAG, "ShowLecture: " + sl.toPrint());
						LogUtil.d(TAG, "lecture: " + lecture.toPrint());
						// sub
						if (lecture.subList != null && lecture.subList.size() != 0) {
							for (int i = 0; i < lecture.subList.size(); i++) {
								final String path_tag = lecture.subList.get(i).get("code");
								final String name = lecture.subList.get(i).get("name");
								final String path = Constants.sdCachePath + lecture.lectureId + "/" + path_tag + "/" + name;
								if (!isInsideFolder(Constants.sdCachePath + lecture.lectureId + "/", path)) {
									continue;
								}
								String oldpath = mActivity.dbManager.getSubtitle(lecture.userId, lecture.lectureId, path_tag);
								if ("".equals(oldpath)) {
									HttpUtils http = new HttpUtils();
									http.download(lecture.subList.get(i).get("url"), path, false, false, new RequestCallBack<File>() {
										@Override
										public void onSuccess(ResponseInfo<File> responseInfo) {
											mActivity.dbManager.updateSub(lecture.userId, lecture, path_tag, responseInfo.result.getPath());
										}

										@Override
										public void onFailure(HttpException error,
																String msg) {
										}
									});
								}
							}
						}

						// sub end
						DownloadInfo downloadInfo = sl.getDownloadInfo();
						// No record yet means the tap starts a new download, just as download(vh)
						// does.
						if (downloadInfo == null) {
							downloadInfo = new DownloadInfo();
							fillDownloadInfo(downloadInfo, lecture, true, false); //提供下载链接等详细信息
							sl.setDownloadInfo(downloadInfo); //sl是当前点击的一讲，设置下载相关信息
							try {
								DownloadRequestCallBack downloadRequestCallBack = new DownloadRequestCallBack();
								downloadRequestCallBack.setUserTag(new WeakReference<ViewHolder>(vh));
								mActivity.downloadManager.addNewDownload(downloadInfo, downloadRequestCallBack);
								LogUtil.d(TAG, " 初始化  DownloadInfo  然后去下载");
								StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "download", 1);
								vh.refresh();
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
						} else {
							if (downloadInfo != null) {
								// iShowingDialog on the activity stops a second dialog from
								// stacking. Both dialogs are non-cancelable, so the flag is
								// cleared only through one of their buttons.
								if (downloadInfo.getState() == HttpHandler.State.SUCCESS && !mActivity.iShowingDialog) {
									mActivity.iShowingDialog = true;
									new AlertDialog.Builder(mActivity).setTitle("确定要删除吗?")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													vh.remove();
													mActivity.iShowingDialog = false;
													StatService.onEvent(mActivity.getApplicationContext(), "lecture_operate_event", "single_delete", 1);
												}
											}).setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mActivity.iShowingDialog = false;
										}
									}).create().show();

								} else if (downloadInfo.getState() == State.WAITING && !mActivity.iShowingDialog) {
									mActivity.iShowingDialog = true;
									new AlertDialog.Builder(mActivity).setTitle("确定要取消下载吗?")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													vh.remove();
													mActivity.iShowingDialog = false;
												}
											}).setCancelable(false).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											mActivity.iShowingDialog = false;
										}
									}).create().show();

								} else if (downloadInfo.getState() != State.LOADING
										&& downloadInfo.getState() != HttpHandler.State.STARTED) {

									if (downloadInfo.getState() == State.STOPPED
											|| downloadInfo.getState() == State.FAILURE) {
										// The popup lives on the activity and is created once.
										// Later taps only switch its mode, then store the lecture,
										// anchor view and holder the item listener will act on.
										if (mActivity.mPopMenu == null) {
											mActivity.mPopMenu = new DownloadPopMenu(mActivity,
													HttpHandler.State.STOPPED);
											operateItemClickListener = new OperateItemClickListener();
											mActivity.mPopMenu.setOnItemClickListener(operateItemClickListener);
										} else {
											mActivity.mPopMenu.setState(HttpHandler.State.STOPPED);
										}
										mActivity.mPopMenu.setLecture(lecture);
										mActivity.mPopMenu.setTagView(v);
										mActivity.mPopMenu.setTag(vh);
										mActivity.mPopMenu.showAsDropDown(v);
									}
								} else {
									if (mActivity.mPopMenu == null) {
										mActivity.mPopMenu = new DownloadPopMenu(mActivity,
												HttpHandler.State.LOADING);
										operateItemClickListener = new OperateItemClickListener();
										mActivity.mPopMenu.setOnItemClickListener(operateItemClickListener);
									} else {
										mActivity.mPopMenu.setState(HttpHandler.State.LOADING);
									}
									mActivity.mPopMenu.setLecture(lecture);
									mActivity.mPopMenu.setTagView(v);
									mActivity.mPopMenu.setTag(vh);
									mActivity.mPopMenu.showAsDropDown(v);
								}
							}
						}

					}

				}
			}
		}
   }



	/**
	 * Opens the test screen for one lecture, passing its id and a withkey flag of "1". It needs a
	 * network, and the lecture is handed to sd first.
	 */
	class TextYlOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			View parent = (View)v.getParent().getParent().getParent();
			Object tag = parent.getTag();
			if(tag==null){
				return;
			}
			if (tag instanceof ViewHolder) {
				ViewHolder vh = (ViewHolder) tag;
				if (vh.getType() == IContent.TYPE_LECTURE) {
					final Lecture lecture = vh.getLecture();
					boolean isNetWorkAvilable = CommonUtil.isNetworkAvilable(mActivity);
					if(!isNetWorkAvilable){
						mActivity.showNoNetWorkDialog(mActivity);
					}else{
						Intent intent = new Intent(mActivity, TestActivity.class);
						intent.putExtra("itemId", lecture.lectureId);
						intent.putExtra("withkey", "1");
						mActivity.app.sd.make(lecture);
						mActivity.startActivity(intent);
					}


				}
			}
		}
	}


	private LectureOnClickListener lectureOnClickListener;
	private OperateOnClickListener operateOnClickListener;
	private TextYlOnClickListener textYlOnClickListener;

	/**
	 * Removes every lecture's download record, resets each lecture's downStatus to 0 and persists
	 * it. It then leaves batch mode and redraws all rows. A DbException on one lecture still
	 * detaches its record and continues with the rest.
	 */
	public void removeAll() {

		for (int i = 0; i < list.size(); i++) {
			IContent iContent = list.get(i);
			if (iContent.getType() == IContent.TYPE_LECTURE) {

				ShowLecture sl = (ShowLecture) iContent;
				DownloadInfo downloadInfo = sl.getDownloadInfo();
				if (downloadInfo != null) {
					try {
						mActivity.downloadManager.removeDownload(downloadInfo);
						Lecture lecture = sl.getLecture();
						lecture.downStatus = 0;// 设置未下载
						mActivity.updateLecture(lecture);
					} catch (DbException e) {
						e.printStackTrace();
					}
					sl.setDownloadInfo(null);
				}

			}
		}
		alldownload = false;
		notifyDataSetChanged();

	}

}
