/*
 * Downloads the image paths queued in the application's imgUrls queue on the IntentService worker
 * thread. Each image is saved under a local folder that mirrors the server path, and one broadcast
 * is sent once the queue is empty. Each file is written to a .temp sibling and renamed into place
 * only after the whole body is read. A file already at the final path is treated as downloaded and
 * skipped.
 */
package com.rentalor.zhitu.phone.service;

import android.app.IntentService;
import android.content.Intent;

import com.rentalor.zhitu.phone.Constants;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.entity.Image;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImgDownService extends IntentService {

	
	public static final String TAG = "ImgDownService";
	private ZhituApplication app;
	
	public ImgDownService() {
		super("ImgDownService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The application is taken in onCreate because onHandleIntent needs its shared queue and
		// runs later.
		app = (ZhituApplication) this.getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		while(!app.imgUrls.isEmpty()){
			Image img = app.imgUrls.poll();
			downImgByUrl(img.imgUrls, "com.rentalor.zhitu.phone.Img_Down_Ok_Action", img.imgType);
		}
		// Sent once after the queue drains, whether or not each image succeeded, since failures
		// are only printed.
		Intent i = new Intent("com.rentalor.zhitu.phone.Img_Down_Ok_Action");
		app.sendBroadcast(i);
	}

	private void downImgByUrl(String urlTail,String action ,int type) {
		String file = Constants.ZhiTu_Folder_Name + urlTail;
		File img = new File(file);
		if (img.isDirectory()) {
			img.mkdirs();
		} else {
			if (!img.exists()) {
				if (!img.getParentFile().exists()) {
					img.getParentFile().mkdirs();
				}
				// Clears a leftover temp file from an earlier failed run before writing a new one.
				File temp = new File(file+".temp");
				if(temp.exists()){
					temp.delete();
				}
				URL imgUrl;
				HttpURLConnection connection = null;
				BufferedInputStream in = null;
				InputStream inStream = null;
				BufferedOutputStream out = null;
				FileOutputStream fileOutStream = null;
				try {
					imgUrl = new URL(Constants.Http_ZhiTu_Prefix + urlTail);
					connection = (HttpURLConnection) imgUrl.openConnection();
					connection.setConnectTimeout(5 * 1000);
					connection.setRequestMethod("GET");
					fileOutStream = new FileOutputStream(temp);
					out = new BufferedOutputStream(fileOutStream);
					inStream = connection.getInputStream();
					in = new BufferedInputStream(inStream);
					byte[] buf = new byte[512];
					// Copies in 512-byte reads until read returns -1 at end of stream. A 1300-byte
					// image takes three writes of 512, 512 and 276 bytes.
					int len = in.read(buf, 0, buf.length);
					while (len != -1) {
						out.write(buf, 0, len);
						len = in.read(buf, 0, buf.length);
					}
					out.flush();
					// On any IOException the rename is skipped, and the partial temp file is left
					// for the next run to delete.
					temp.renameTo(img);
				}catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
						if (fileOutStream != null) {
							fileOutStream.close();
						}
						if(in != null){
							in.close();
						}
						if(inStream != null){
							inStream.close();
						}
						if(connection != null){
							connection.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
