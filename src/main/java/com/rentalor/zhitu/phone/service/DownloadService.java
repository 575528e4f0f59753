package com.rentalor.zhitu.phone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.rentalor.zhitu.phone.logic.download.DownloadManager;

/**
 * Keeps the logged-in user's DownloadManager; the service runs while the app uses it, so lecture
 * downloads go on behind the screens.
 */
public class DownloadService extends Service {

	private static DownloadManager downloadManager;
	private static long managerUserId;

	public static synchronized DownloadManager getDownloadManager(Context context, long userId) {
		// Another user id replaces the manager; the old manager's downloads are not stopped here.
		if (downloadManager == null || managerUserId != userId) {
			// The application context is kept, so the manager holds no screen.
			Context appContext = context.getApplicationContext();
			downloadManager = new DownloadManager(appContext, userId);
			managerUserId = userId;
			appContext.startService(new Intent(appContext, DownloadService.class));
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
