/*
 * Downloads a new APK from the static newApkurl into the SD-card cache, shows progress in an
 * ongoing notification, and then offers the file for installation. onStart builds notification 0
 * and starts updateRunnable on a new thread. That thread downloads with downloadUpdateFile, checks
 * that the file has this app's package name and signing certificates, and posts one message to
 * updateHandler. The handler turns the notification into a tap-to-install or failure notice; on
 * success it also launches the installer and stops the service.
 */
package com.rentalor.zhitu.phone.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateApkService extends Service {
	/**
	 * Must be set before the service starts, because the download thread reads it.
	 */
	public static String newApkurl = "";// 最新APK的地址
	private static final int DOWNLOAD_COMPLETE = 0;// 下载成功
	private static final int DOWNLOAD_FAIL = 1;// 下载失败
	public static boolean isrun = false;// 运行标志
	private int titleId = 0;
	/**
	 * Both stay null when external storage is not mounted. The download thread then fails on its
	 * first use of updateDir and reports a failure.
	 */
	private File updateDir = null; // 下载目录
	private File updateFile = null; // 下载文件

	/**
	 * 下载文件并更新通知栏进度
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		// downloadCount counts progress refreshes, not bytes. totalSize is a long, so totalSize *
		// 100 cannot overflow for large files.
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// -1 when the server sends no length; the progress below is then not shown.
			updateTotalSize = httpConnection.getContentLength();

			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[1024];
			int readsize = 0;
			RemoteViews updateRemoteView = updateNotification.contentView;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;

				// Refreshes on the first chunk, then whenever the percentage minus one exceeds the
				// refresh count. Take a 1,000,000-byte file where every read fills the 1024-byte
				// buffer. The first chunk shows 0% (count 1). At 30,720 bytes it is 3%, and 2 > 1
				// refreshes (count 2). At 40,960 bytes it is 4%, and 3 > 2 refreshes (count 3).
				if (updateTotalSize > 0 && (downloadCount == 0 || (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount)) {
					downloadCount += 1;

					int download_rate = (int) (totalSize * 100 / updateTotalSize);
					updateRemoteView.setTextViewText(R.id.rate, download_rate + "%");
					updateRemoteView.setProgressBar(R.id.progress, 100, download_rate, false);

					updateNotificationManager.notify(0, updateNotification);
				}
			}

		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		// Returns the count of bytes written; the caller treats 0 as a failed download.
		return totalSize;
	}

	/**
	 * 校验下载的APK与当前应用包名及签名一致
	 */
	private boolean isSignedLikeThisApp(File apk) {
		// Rejects the file when it cannot be parsed, has no signatures, or names another package.
		// Otherwise the two signature arrays are compared as sets, so their order does not matter.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sets the title, text and tap action of a notification; Notification's own method for this is
	 * gone from the platform.
	 */
	private static void setLatestEventInfo(Notification notification, CharSequence title, CharSequence text,
			PendingIntent contentIntent) {
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = contentIntent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cleared here as well as after the download returns, so it is false once the service
		// ends.
		isrun = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (null == intent) {
			super.onStart(intent, startId);
		} else {
			titleId = intent.getIntExtra("titleId", 0);

			// 判断SD卡是否已挂载
			if ("mounted".equals(Environment.getExternalStorageState())) {
				// 获得存储卡的路径
				updateDir = new File(Constants.sdCachePath);
				updateFile = new File(updateDir.getPath(),getResources().getString(R.string.app_name) + ".apk");
			}

			updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			updateNotification = new Notification(R.drawable.zhitu_logo,"开始下载",System.currentTimeMillis());
			updateNotification.flags = Notification.FLAG_ONGOING_EVENT;// 将此通知放到通知栏的"Ongoing"即"正在运行"組中
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.update_apk_notification);
			rv.setTextViewText(R.id.fileName, "好大学在线.apk");
			updateNotification.contentView = rv;

			Intent updateIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, updateIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			updateNotification.contentIntent = contentIntent;

			// Every notify call in this service uses id 0, so progress, success and failure all
			// replace this one notice in place.
			updateNotificationManager.notify(0, updateNotification);

			// 开始下载
			new Thread(new updateRunnable()).start();
			super.onStart(intent, startId);
		}
	}

	private Intent updateIntent = null; // 通知栏所需intent
	private Notification updateNotification = null; // 通知栏目
	private NotificationManager updateNotificationManager = null; // 通知管理
	private PendingIntent updatePendingIntent = null; // 延迟intent

	// 通知UI线程更新界面
	private Handler updateHandler = new Handler() {
		// Runs on the main thread, since the Handler is built without a Looper in a field
		// initializer while the service is constructed. The download thread posts one message
		// here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:

				// 点击安装
				Uri uri = Uri.fromFile(updateFile);
				// The ongoing flag is swapped for auto-cancel so a tap dismisses the notice, and
				// the installer is also started directly. FLAG_ACTIVITY_NEW_TASK is required
				// because a Service is not an Activity context.
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(UpdateApkService.this, 0, installIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				updateNotification.contentView= null;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.defaults |= Notification.DEFAULT_SOUND;
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;
				updateNotification.icon = R.drawable.download_sucess;
				setLatestEventInfo(updateNotification, getResources().getString(R.string.app_name), "下载完成,点击安装。",updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UpdateApkService.this.startActivity(installIntent);
				// On success the service stops itself here; on failure the download thread's catch
				// block does it.
				UpdateApkService.this.stopSelf();
				break;
			case DOWNLOAD_FAIL:
				// 下载失败
				PendingIntent checkSdCard = PendingIntent.getActivity(UpdateApkService.this, 0, null, 0);
				updateNotification.contentView= null;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.defaults |= Notification.DEFAULT_SOUND;
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;
				updateNotification.icon = R.drawable.fail;
				setLatestEventInfo(updateNotification, getResources().getString(R.string.app_name), "下载失败，请重新尝试。", checkSdCard);
				updateNotificationManager.notify(0, updateNotification);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 下载线程
	 * */
	class updateRunnable implements Runnable {
		/**
		 * Obtained when the runnable is built and reused for either outcome, with what set before
		 * sending.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				// 下载函数
				long downloadSize = downloadUpdateFile(newApkurl, updateFile);
				isrun = false;
				// A zero-byte download fails like any other.
				if (downloadSize > 0) {
					// A file that fails the check is deleted before failing, so no mismatched APK
					// stays at updateFile.
					if (!isSignedLikeThisApp(updateFile)) {
						updateFile.delete();
						throw new Exception("apk signature mismatch");
					}
					// 下载成功
					updateHandler.sendMessage(message);
				} else {
					throw new Exception("empty download");
				}
			} catch (Exception e) {
				// Any exception from the steps above ends here as a failure notice, including a
				// null updateDir or a failed connection.
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
				UpdateApkService.this.stopSelf();
			}
		}
	}

}
