/*
 * Fills course rows with a cover, a teacher avatar, the course name, a teacher and school line, a
 * status badge with time text, and an overlay that can block a row while offline. getView reuses
 * holders through the view tag and loads both images through the Universal Image Loader singleton
 * with two option sets: one with a course placeholder, one with an avatar placeholder.
 * ZhituApplication formats the remaining time and the end dates. Network state is checked on every
 * getView call, so the overlay follows connectivity whenever rows are redrawn.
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

/**
 * 课程列表适配器
 */
public class MoreCourseAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so the adapter reflects the caller's current list.
	 */
	private List<Course> courselist;
	
	private LayoutInflater inflater;
	private Context mcontext;
	private DisplayImageOptions coverOptions;
	/**
	 * Used only to format remaining time and end dates for the status text.
	 */
	private ZhituApplication app;
	/**
	 * Same caching as coverOptions, but with the avatar image as the placeholder for teacher
	 * heads.
	 */
	private DisplayImageOptions coverOptionsTeacher;
	
	private ImageLoader imageloader = ImageLoader.getInstance();
	
	public MoreCourseAdapter(Context context,List<Course> courselist,ZhituApplication app) {
		this.inflater = LayoutInflater.from(context);
		this.courselist = courselist;
		mcontext = context;
		this.app = app;
		coverOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.course_suf) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.course_suf) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.course_suf) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.displayer(new SimpleBitmapDisplayer()) // 不带圆角
		.build();
		coverOptionsTeacher = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.avatar) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.avatar) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
		.displayer(new SimpleBitmapDisplayer()) // 不带圆角
		.build();
	}
	
	@Override
	public int getCount() {
		return courselist.size();
	}

	@Override
	public Object getItem(int position) {
		return courselist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; position is the only way to tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCourseHolder mh = null;
		Course item = courselist.get(position);
		if(convertView == null){
			mh = new MyCourseHolder();
			convertView = inflater.inflate(R.layout.course_itemnew, null);
			mh.courseImg = (ImageView)convertView.findViewById(R.id.course_img);
			mh.courseName = (TextView)convertView.findViewById(R.id.course_name);
			mh.coverLayout = (RelativeLayout)convertView.findViewById(R.id.coverlayout);
			mh.stateImge = (ImageView)convertView.findViewById(R.id.imageViewstat);
			mh.teacherName = (TextView)convertView.findViewById(R.id.textView2);
			mh.teacherHead = (ImageView)convertView.findViewById(R.id.teacherhead);
			mh.time=(TextView)convertView.findViewById(R.id.textView3);
			mh.tearchSchool = (TextView)convertView.findViewById(R.id.teacherschool);
			convertView.setTag(mh);
		} else {
			mh = (MyCourseHolder) convertView.getTag();
		}
		
		/**填充数据**/
		if(item.courseCoverUrl!=null){
			// Addresses containing "http" are loaded as they are; others are appended to
			// Constants.Http_RentaLor as server-relative paths.
			if(item.courseCoverUrl.contains("http")){
				imageloader.displayImage(item.courseCoverUrl, mh.courseImg, coverOptions);
			} else {
				imageloader.displayImage(Constants.Http_RentaLor+item.courseCoverUrl, mh.courseImg, coverOptions);
			}
		} else {
			imageloader.displayImage(null, mh.courseImg, coverOptions);
		}
		if(item.teacherHeadUrl!=null){
			if(item.teacherHeadUrl.contains("http")){
				imageloader.displayImage(item.teacherHeadUrl, mh.teacherHead, coverOptionsTeacher);
			} else {
				imageloader.displayImage(Constants.Http_RentaLor+item.teacherHeadUrl, mh.teacherHead, coverOptionsTeacher);
			}
		}
		mh.courseName.setText(item.courseSessionName);
		if(item.teacherName!=null){
			// Teacher name and school are joined by two spaces in a single label; a missing
			// teacher shows "暂无" instead.
			mh.teacherName.setText(item.teacherName+"  "+item.courseSchoolName);
		} else {
			mh.teacherName.setText("暂无");
		}
		// Status codes: 10 running, 20 upcoming, 30 cleared text, 40 ended. Any other value leaves
		// the time text and badge as they were set before. Example: status 10 with 3 of 12 weeks
		// shows "已开课3/12周".
		if(item.status==10){
			mh.time.setText("已开课"+item.courseElapsedWeek+"/"+item.courseTotalWeek+"周");
			mh.stateImge.setVisibility(View.VISIBLE);
			mh.stateImge.setBackgroundDrawable(mcontext.getResources().getDrawable(R.drawable.conduct));
		}
		if(item.status==20){
			
			// leftTime is turned into display text by the application's getTime.
			mh.time.setText("距离开课还有"+app.getTime(item.leftTime));
			mh.stateImge.setVisibility(View.VISIBLE);
			mh.stateImge.setBackgroundDrawable(mcontext.getResources().getDrawable(R.drawable.upcome));
			
		}
		if(item.status==30){
			mh.time.setText("");
			mh.stateImge.setVisibility(View.VISIBLE);
			mh.stateImge.setBackgroundDrawable(mcontext.getResources().getDrawable(R.drawable.yufabu));
		}
		if(item.status==40){
			// endDate is formatted by the application's getStrTime, followed by "结束".
			mh.time.setText(app.getStrTime(item.endDate)+"结束");
			mh.stateImge.setVisibility(View.VISIBLE);
			mh.stateImge.setBackgroundDrawable(mcontext.getResources().getDrawable(R.drawable.end));
		}
		
		// The overlay is shown only when there is no network and downloadNum is 0 or less. For
		// example, offline with 2 downloads hides it, offline with 0 shows it, and any online
		// state hides it.
		if(CommonUtil.isNetworkAvilable(mcontext)){//有网络
			mh.coverLayout.setVisibility(View.GONE);
		}else if (item.downloadNum<=0) {
			//无网络且没有下载内容时需要屏蔽
			mh.coverLayout.setVisibility(View.VISIBLE);
		}else{
			mh.coverLayout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	class MyCourseHolder {
		public TextView courseName;
		public ImageView courseImg;
		public RelativeLayout coverLayout;
		public LinearLayout clicklayout;
		public ImageView stateImge;
		public TextView teacherName;
		public TextView tearchSchool;
		public ImageView teacherHead;
		public TextView time;
	}

}
