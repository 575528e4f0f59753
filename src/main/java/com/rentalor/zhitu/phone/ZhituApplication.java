/*
 * Application object that holds app-wide state: category, school and image lists, a queue of
 * lectures to download plus the lecture being downloaded, an image queue that is handed to a
 * download service, one shared progress dialog and a list of registered activities. onCreate
 * builds the collections, preferences, the image loader and the crash handler. The rest are
 * helpers that work on that state or stand alone: network checks, bitmap scaling and decoding,
 * ListView sizing, MD5 hex, duration text and device details for MyLog.
 */
package com.rentalor.zhitu.phone;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quasator.videoplayer.utils.CCFileDownloader;
import com.rentalor.zhitu.phone.entity.Category;
import com.rentalor.zhitu.phone.entity.Image;
import com.rentalor.zhitu.phone.entity.MyLog;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.school.School;
import com.rentalor.zhitu.phone.logic.study.StudyData;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ZhituApplication extends Application {
	private final String TAG = "ZhituApplication";
	public String versionName = "1.9.7";
	public String nextTag = "nextTag";
	public String wifiTag = "wifiTag";
	
	public int releaseNo = 10907;

	/**
	 * Set by initImagePath to the share cache path plus FILE_NAME, and reset to null if writing
	 * that file fails.
	 */
	public String TEST_IMAGE;
	private static final String FILE_NAME = "pic_glance_backs.jpg";//视屏分享截图
	public SharedPreferences prefs;
	public Map<String, String> headSession;
	public List<Category> categoryList;
	public List<School> schools;
	public List<Image> imgList;
	public List<String> filePath;
	//study
	public StudyData sd;
	//backType
	public String backType;
	//download
	public ConcurrentLinkedQueue<Lecture> downLectures;
	/**
	 * Lecture held outside the queue; addDownloadLecture compares lectureId against it to skip
	 * duplicates.
	 */
	public Lecture downloadingLec;
//  download 
	public ConcurrentLinkedQueue<Image> imgUrls;
	public CCFileDownloader CCFile;   //视屏下载
	
   //获取屏幕大小	
	public int screenWidth;
	public int screenHeight;

	public ConnectivityManager manager;
	
	//判断是否下载下一曲
	public boolean settingnext = false;
	//判断是否再非WiFi环境下载
	public boolean settingwifi = false;

	//保存activity
	private List<Activity> mActivityList = new LinkedList<Activity>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The collections are created before anything else runs, so callers can add to them
		// without null checks.
		headSession = new HashMap<String, String>();
		categoryList = new ArrayList<Category>();
		schools = new ArrayList<School>();
		imgList = new ArrayList<Image>();
		imgUrls = new ConcurrentLinkedQueue<Image>();
		//带渲染 / 下载 图片路径
		filePath = new ArrayList<String>();
	    
			//  prefs saveData
			prefs = PreferenceManager.getDefaultSharedPreferences(this);	
			
			//imgLoader conf
			initImageLoader(getApplicationContext());
			
		CrashHandler crashHandler = CrashHandler.getInstance();  
		//注册crashHandler    
		crashHandler.init(getApplicationContext(),this);	
	}
	
	
	
	
	
	/**
	 * Reorders imgUrls so that imgList entries come first and the images already queued follow.
	 * For example, queue [a,b] and imgList [c] give queue [c,a,b] and an empty imgList. The
	 * service starts only if the result is non-empty.
	 */
	public void startImgDownService(){
		List<Image> imgs = new ArrayList<Image>();
		while(imgUrls.isEmpty() == false){
			imgs.add(imgUrls.poll());
		}
		
		//重新加入到队列中
		if(imgList.size()>0){
			for(Image img:imgList){
				imgUrls.add(img);
			}	
		}
		
		//清空更新列表
		imgList.clear();			
		
		//把该课程最新的图上加入队列中
		for(Image img:imgs){
			imgUrls.add(img);
		}
		
		
		//如果队列不为空，启动下载图片service
		if(imgUrls.isEmpty() == false ){
			//启动图片下载service
			Intent intent = new Intent("com.rentalor.zhitu.phone.imgdownservice");
			// Limiting the implicit action intent to this package makes startService accept it on
			// platforms that reject implicit service intents.
			intent.setPackage(getPackageName());
			ZhituApplication.this.startService(intent);
		}
	}
	
	
	
	
	/**
	 * 写这个方法主要是为了整个Activity在Destroy的时候，可以把所有activity都关闭掉
	 * @param activity
	 */
	public void addActivity(Activity activity){
		mActivityList.add(activity);
	}
	
	/**
	 * 关闭所有的Activity，只需调用该方法，可以关闭当前应用的所有活动而不会影响别的应用的正常使用
	 */
	public void finishAllActivity(){
		try {
			// Null entries are skipped. If finish throws, the catch is reached before clear, so
			// the list keeps its entries.
			for(Activity activity:mActivityList){
				if(null != activity){
					activity.finish();
				}
			}
			mActivityList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
	
	// 保存进度条
	private ProgressDialog mProgressDialog;

	public ProgressDialog showProgressDialog(Context mContext) {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.loading_data_please_wait));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		try {
			// show can throw when the context's window is no longer valid; the error is swallowed
			// and the dialog is still returned.
			mProgressDialog.show();
		} catch (Exception e) {
		}
		return mProgressDialog;
	}

	/**
	 * str is only applied when a new dialog is built; an existing dialog keeps its message.
	 */
	public ProgressDialog showProgressDialog(Context mContext, String str) {
		if (mProgressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setMessage(str);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		try {
			mProgressDialog.show();
		} catch (Exception e) {
			LogUtil.w(TAG, "show  ProgressDialog error:\n" + e);
		}
		return mProgressDialog;
	}

	public void dismissProgressDialog() {
		try {
			if (null != mProgressDialog) {
				mProgressDialog.dismiss();
			}
			// Nulling here makes the next show call build a fresh dialog with the caller's
			// context.
			mProgressDialog = null;
		} catch (Exception e) {
			mProgressDialog = null;
		}
	}
	
	public boolean isNetworkAvalible(Context mContext)
	{
		boolean netState = false;
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivity!=null){
			NetworkInfo[] net_info = connectivity.getAllNetworkInfo();
			if (net_info != null) {
				for (int i = 0; i < net_info.length; i++) {
					// Returns true as soon as any network reports CONNECTED, whatever its type.
					if (net_info[i].getState() == NetworkInfo.State.CONNECTED
							) {
						netState = true;
						break;
					}
				}
			}
		}
		
		return netState;
	} 
	
	//scale
	public Drawable getCourseDrawable(Bitmap pBitmap) {
	   // Scales to screenWidth by three quarters of screenWidth, ignoring the source aspect ratio.
	   // For example, a 400×300 bitmap with screenWidth 720 scales by 1.8 on both axes to 720×540.
	   int width = pBitmap.getWidth();
	   int height = pBitmap.getHeight();
	   int newWidth = screenWidth;
	   int newHeight = (int) (screenWidth * 0.75);
	   float scaleWidth = ((float) newWidth) / width;
	   float scaleHeight = ((float) newHeight) / height;
	   Matrix matrix = new Matrix();
	   matrix.postScale(scaleWidth, scaleHeight);
	   Bitmap resultmap = Bitmap.createBitmap(pBitmap, 0, 0, width, height,matrix, true);
	   return new BitmapDrawable(resultmap);
    }
	
	//用来解析下载的图片
  	// pathName 文件路径
	public Bitmap getImage(String pathName, float width, float height) {
		LogUtil.d("mjh----->getImage", width + "   " + height);
		LogUtil.d("mjh----->getImage", pathName);
		Bitmap bitmap = null;
		// With a zero width or height nothing is decoded and null is returned.
		if (0 != width && 0 != height) {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			// The first decode only reads the image size into outWidth and outHeight, so no pixels
			// are allocated.
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pathName, newOpts);
			newOpts.inJustDecodeBounds = false;
			int w = newOpts.outWidth;
			int h = newOpts.outHeight;
			
			int be = 1;
			
			// Only the longer side is compared. Square images (w == h) keep be = 1, and so do
			// images already within the limit.
			if (w > h && w > width) {
				// Integer truncation: 1800 / 500 = 3.6 gives 3. BitmapFactory may round
				// inSampleSize down to a power of two, which would give 2 here.
				be = (int) (newOpts.outWidth / width);
			} else if (w < h && h > height) {
				be = (int) (newOpts.outHeight / height);
			}
			// Guards against zero, for example when the ratio is below 1, since inSampleSize must
			// be at least 1.
			if (be <= 0)
				be = 1;
			newOpts.inSampleSize = be;
			bitmap = BitmapFactory.decodeFile(pathName, newOpts);
		}
		return bitmap;
	}
	
	/**
	 * Returns null both when the queue was never created and when it is empty.
	 */
	public Lecture pollDownloadLecture(){
		if(downLectures != null){
			return downLectures.poll();
		}else{
			return null;
		}
	}
	
	public boolean hasMoreDownloadLecture(){
		return (downLectures != null && downLectures.isEmpty() == false);
	}
	
	/**
	 * Null is ignored. A lecture whose lectureId matches downloadingLec or any queued entry is not
	 * added. When nothing is downloading and downStatus is 1, the lecture becomes downloadingLec
	 * instead of being queued.
	 */
	public void addDownloadLecture(Lecture lecture){
		if(lecture != null){
			if(downLectures == null){
				downLectures = new ConcurrentLinkedQueue<Lecture>();
			}
			//如果原先有下载过程
			if(downloadingLec != null && downloadingLec.lectureId == lecture.lectureId){
				LogUtil.w(TAG, "downloadingLec == lecture  : " + lecture.lectureName);
				return;
			}
			//如果原先没有下载过程
			if(downloadingLec == null ){
				if(lecture.downStatus == 1){
					downloadingLec = lecture;
					return;
				}
			}
			
			Lecture next;
			// Linear scan of the queue by lectureId; null entries are skipped.
			for(Iterator<Lecture> iterator = downLectures.iterator(); iterator.hasNext(); ){
				next = iterator.next();
				//如果下载队列中存在
				if(next != null){
					LogUtil.d(TAG, "next: " + next.lectureName + " - " + next.lectureId + " | lecture: " + lecture.lectureName + " - " + lecture.lectureId);
				}
				if(next != null && next.lectureId == lecture.lectureId ){
					LogUtil.w(TAG, "downLectures 里已经有了，不添加 : " + lecture.lectureName);
					return;
				}
			}
			//不存在则添加
			LogUtil.w(TAG, "往 downLectures 里添加了 : " + lecture.lectureName);
			downLectures.add(lecture);
		}
	}
	
	/**
	 * LIFO makes the most recently requested images load first.
	 * denyCacheImageMultipleSizesInMemory keeps one decoded size per URI in memory, and disk cache
	 * files are named by the MD5 of the URI.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.discCacheFileNameGenerator(new Md5FileNameGenerator())
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.writeDebugLogs()
			.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	//验证是否 wifi
	public boolean isWiFiActive(Context inContext) {
		  Context context = inContext.getApplicationContext();
	    ConnectivityManager connectivity = (ConnectivityManager) context
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	      NetworkInfo[] info = connectivity.getAllNetworkInfo();
	      if (info != null) {
	        for (int i = 0; i < info.length; i++) {
	          // A network counts only when its type name is exactly "WIFI" and it is connected.
	          if (info[i].getTypeName().equals("WIFI")
	              && info[i].isConnected()) {
	            return true;
	          }
	        }
	      }
	    }
	    return false;
	}
	
	
	 /**
	  * Writes bit, or the app logo when bit is null, as a JPEG at quality 100 to the fixed cache
	  * file, replacing its contents on each call.
	  */
	 public void initImagePath(Bitmap bit) {
	  FileOutputStream fos = null;
	  try {
	   String cachename = cn.sharesdk.framework.utils.R.getCachePath(this, null);
	   TEST_IMAGE = cachename + FILE_NAME;
	   File file = new File(TEST_IMAGE);
	   // createNewFile returns false if the file exists; the FileOutputStream below truncates it
	   // either way.
	   file.createNewFile();
	   Bitmap bitmap;
	   if(null==bit){
	    bitmap = BitmapFactory.decodeResource(getResources(),
	      R.drawable.zhitu_logo);
	   }else{
	    bitmap=bit;
	   }
	   
	   
	   fos = new FileOutputStream(file);
	   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	   fos.flush();
	   fos.close();
	  } catch (Throwable t) {
	   t.printStackTrace();
	   TEST_IMAGE = null;
	   try {
	    if (fos != null) fos.close();
	   } catch (IOException e) {
	   }
	  }
	 }
	
	
	 /**
	  * Sums the measured height of every adapter item plus the dividers between rows and sets that
	  * as the layout height. For example, 3 items of 100px with 2px dividers give 300 + 2×2 = 304.
	  * A null adapter leaves the layout unchanged.
	  */
	 public static void setListViewHeight(ListView listView) {

         // 获取ListView对应的Adapter

         ListAdapter listAdapter = listView.getAdapter();

         int totalHeight = 0;

         if (listAdapter != null) {
                 for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目

                         View listItem = listAdapter.getView(i, null, listView);

                         if (listItem != null) {
                        	 // measure(0, 0) passes UNSPECIFIED for both sides, so each row
                        	 // reports its natural height.
                        	 listItem.measure(0, 0); //计算子项View 的宽高

                        	 totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
                         }
                 }

                 ViewGroup.LayoutParams params = listView.getLayoutParams();

                 params.height = totalHeight + (listView.getDividerHeight() * (listView.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度

                 //params.height最后得到整个ListView完整显示需要的高度

                 listView.setLayoutParams(params);

         }

 }
	 
	 
	 //MD5加密
	 public static String getMD5(String val) throws NoSuchAlgorithmException{
		  MessageDigest md5 = MessageDigest.getInstance("MD5");
		    md5.update(val.getBytes());
		    byte[] m = md5.digest();//加密 
		    return getString(m); 
	 }
	 
	 private static String getString(byte[] b){ 
	 	StringBuffer sb = new StringBuffer(); 
	 	for(int i = 0; i < b.length; i ++){
	 		// b & 0xff gives 0..255, and %02x pads it to two digits: byte 10 becomes "0a" and byte
	 		// -1 becomes "ff".
	 		sb.append(String.format("%02x", b[i] & 0xff)); 
	 	}
	 		return sb.toString(); 
	 }
	 
	 
	 /**
	  * 时间分类
	  * 
	  */
	 public String getTimes(String times){
		 long i = 0;
		 long minute = 0;
		 long hour = 0;
		 String time = "";
		 i =  Long.parseLong(times);
		 minute = i / 60;
		 hour = minute / 60;
		 if(i <= 0){
			 time = ""; 
		 }
		 else if(i < 60 ){
			 time = i+"秒";
		 }else if(minute < 60){
			 time = minute+"分钟";
		 }else if(hour < 24){
			 time = hour+"小时";
		 }else if(hour >= 24){
			 time = hour/24 + "天";
		 }
		 return time;
	 }
	 /**
	  * 时间分类
	  * 
	  */
	 public String getTime(String times){
		 long i = 0;
		 long minute = 0;
		 long hour = 0;
		 String time = "";
		 i =  Long.parseLong(times);
		 minute = i / 60;
		 hour = minute / 60;
		 if(i <= 0){
			 time = ""; 
		 }
		 else if(i < 60 ){
			 time = i+"秒";
		 }else if(minute < 60){
			 time = minute+"分钟";
		 }else if(hour < 24){
			 time = hour+"小时";
		 }else if(hour >= 24){
			 if(hour%24 !=0){
				 time = hour/24+"天"+(hour%24)+"小时";
			 }else{
				 time = hour/24+"天";
				 }
		 }
		 return time;
	 }
	 /**
	  * 
	  * 截取字符串日期
	  * 
	  */
	 public String getStrTime(String str){
		 String strings = "";
		 if(!str.equals("")){
			 if(str.length() > 10){
				 strings = str.substring(0, 10);
			 }else{
				 strings = str; 
			 }
			 
		 }
		 return strings;
	 }
	 
	 /**
	  * Fills MyLog with the display size, the fixed Dc value "24", the OS name, the platform
	  * release and the locale.
	  */
	 public MyLog getIphoneSystem(){
	    	MyLog myLog = new MyLog();
	    	myLog.setDs(getPixels());
	    	myLog.setDc("24");
	    	myLog.setOs("Android");
	    	myLog.setOv(android.os.Build.VERSION.RELEASE);
	    	myLog.setIn(getLanguag());
	    	return myLog; 
	    }

	  
	 public  String getPixels(){
		 DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		 // These locals shadow the screenWidth and screenHeight fields, which this method leaves
		 // unchanged.
		 int screenWidth = dm.widthPixels;
		 int screenHeight = dm.heightPixels;
		 return String.valueOf(screenWidth)+"x"+String.valueOf(screenHeight);
	 }
	 
	 public String getLanguag(){
		 String  myLanguag = Locale.getDefault().getLanguage(); //显示语言
		 String  myCountry = Locale.getDefault().getCountry(); //国家
		 // When the locale has no country, the result ends with the underscore, as in "en_".
		 return myLanguag+"_"+myCountry; //zh_CN（语言_国家）
	 }
	 
	 /**
	  * 返回当前系统的毫秒数
	  * 
	  */
	 public String getMillTime(){
		 // Milliseconds since the epoch, the same value as System.currentTimeMillis.
		 return String.valueOf(new Date().getTime());
	 }
	 
	 
	 
	 /***
	  * 以省内存的方式读取资源图片
	  */

		public  Bitmap readBitMap(Context context, int resId){
		     BitmapFactory.Options opt = new BitmapFactory.Options();
		     // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory but
		     // dropping the alpha channel.
		     opt.inPreferredConfig = Bitmap.Config.RGB_565;
		     opt.inPurgeable = true;
		     opt.inInputShareable = true;
		     //获取资源图片
		     InputStream is = context.getResources().openRawResource(resId);
		     Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
		     try {
		    	 // The stream is closed after decoding; close errors are ignored, and the bitmap
		    	 // or null from decodeStream is still returned.
		    	 is.close();
		     } catch (IOException e) {
		     }
		     return bitmap;
		}
}
