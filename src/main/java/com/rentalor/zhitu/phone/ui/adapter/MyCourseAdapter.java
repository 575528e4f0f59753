/*
 * Binds a list of Course entries to list rows, one row per course. Each row shows a cover image
 * and a teacher avatar loaded through Universal Image Loader, the session name, the teacher and
 * school, a time line that depends on status, and an overlay over the cover. getView reuses
 * recycled rows through a holder kept in the row's tag and rebinds every field it shows, so values
 * from a previous course do not stay on screen. The ZhituApplication passed in formats the
 * countdown and the end date, and the network state read at bind time decides whether the overlay
 * is shown.
 */
package com.rentalor.zhitu.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.Course;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class MyCourseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Course> courselist;
	private Context mcontext;
	private ZhituApplication app;
	/**
	 * One shared loader instance serves both image kinds; what differs per kind is only the
	 * options object passed with each call.
	 */
	private ImageLoader imageloader = ImageLoader.getInstance();
	private DisplayImageOptions coverOptions;
	private DisplayImageOptions coverOptionsTeacher;

	public MyCourseAdapter(Context context, List<Course> list, ZhituApplication app) {
		mcontext = context;
		inflater = LayoutInflater.from(mcontext);
		this.courselist = list;
		this.app = app;
		// Covers use course_suf for loading, empty URI and failure, and avatars use avatar for all
		// three. Both cache in memory and on disc, so a scrolled-back row is normally served from
		// cache.
		coverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf).showImageOnFail(R.drawable.course_suf)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		coverOptionsTeacher = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar).showImageOnFail(R.drawable.avatar)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of throwing, so the view can be bound before any
		// data arrives.
		return courselist == null ? 0 : courselist.size();
	}

	@Override
	public Object getItem(int position) {
		return courselist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MyCourseHolder mh;
		// Only a freshly inflated row looks up its child views, once, and stores them in the tag;
		// a recycled row gets the same holder back without any findViewById calls.
		if (convertView == null) {
			mh = new MyCourseHolder();
			convertView = inflater.inflate(R.layout.course_itemnew, null);
			mh.courseImg = (ImageView) convertView.findViewById(R.id.course_img);
			mh.courseName = (TextView) convertView.findViewById(R.id.course_name);

			mh.coverLayout = (RelativeLayout) convertView.findViewById(R.id.coverlayout);
			mh.teacherName = (TextView) convertView.findViewById(R.id.textView2);
			mh.teacherHead = (ImageView) convertView.findViewById(R.id.teacherhead);
			mh.time = (TextView) convertView.findViewById(R.id.textView3);
			mh.tearchSchool = (TextView) convertView.findViewById(R.id.teacherschool);
			convertView.setTag(mh);
		} else {
			mh = (MyCourseHolder) convertView.getTag();
		}

		// URLs that contain "http" are used as they are; any other value is treated as a path and
		// prefixed with Constants.Http_RentaLor.
		if (courselist.get(position).courseCoverUrl != null) {
			if (courselist.get(position).courseCoverUrl.contains("http")) {
				imageloader.displayImage(courselist.get(position).courseCoverUrl, mh.courseImg, coverOptions);
			} else {
				imageloader.displayImage(Constants.Http_RentaLor + courselist.get(position).courseCoverUrl,
						mh.courseImg, coverOptions);
			}
		}else{
			// With no cover URL the placeholder replaces the image a recycled row showed.
			mh.courseImg.setBackgroundResource(R.drawable.course_suf);
			imageloader.displayImage(null, mh.courseImg, coverOptions);
		}
		if (courselist.get(position).teacherHeadUrl != null) {
			if (courselist.get(position).teacherHeadUrl.contains("http")) {
				imageloader.displayImage(courselist.get(position).teacherHeadUrl, mh.teacherHead, coverOptionsTeacher);
			} else {
				imageloader.displayImage(Constants.Http_RentaLor + courselist.get(position).teacherHeadUrl,
						mh.teacherHead, coverOptionsTeacher);
			}
		} else {
			// Passing null takes the empty-URI path of coverOptionsTeacher, so the default avatar
			// replaces whatever head the recycled row showed.
			imageloader.displayImage(null, mh.teacherHead, coverOptionsTeacher);
		}
		mh.courseName.setText(courselist.get(position).courseSessionName);
		// Teacher and school share one text view, separated by two spaces.
		mh.teacherName.setText(courselist.get(position).teacherName+"  "+courselist.get(position).courseSchoolName);

		// Status 10 shows elapsed and total weeks, for example 3 and 12 give "已开课3/12周". Status 20
		// shows the time left before start and 40 shows the end date. Any other status shows no
		// time.
		mh.time.setText("");
		// The three checks compare the same status, so at most one of them overwrites the blank
		// text set just above.
		if (courselist.get(position).status == 10) {
			mh.time.setText("已开课" + courselist.get(position).courseElapsedWeek + "/" + courselist.get(position).courseTotalWeek+"周");
			;

		}
		if (courselist.get(position).status == 20) {
			mh.time.setText("距离开课还有" + app.getTime(courselist.get(position).leftTime));

		}
		if (courselist.get(position).status == 40) {
			mh.time.setText(app.getStrTime(courselist.get(position).endDate) + "结束");
		}

		// While online the overlay is always hidden. Offline it covers courses whose downloadNum
		// is zero or less, so with downloadNum 0 it is shown and with downloadNum 2 it is hidden.
		if (CommonUtil.isNetworkAvilable(mcontext)) {
			mh.coverLayout.setVisibility(View.GONE);
		} else {
			if (courselist.get(position).downloadNum <= 0) {
				mh.coverLayout.setVisibility(View.VISIBLE);
			} else {
				mh.coverLayout.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Holds the child views of one row so that rebinding a recycled row needs no view lookups; it
	 * lives in the row's tag for as long as the row is reused.
	 */
	class MyCourseHolder {

		// R.id.coverlayout R.id.course_name R.id.textView2 R.id.teacherhead
		// R.id.teacherschool R.id.textView3
		public ImageView courseImg;
		public RelativeLayout coverLayout;
		public TextView courseName;
		public LinearLayout clicklayout;
		public TextView teacherName;
		public TextView tearchSchool;
		public TextView time;
		public ImageView teacherHead;
	}

}
