package com.rentalor.zhitu.phone.util;

import com.rentalor.zhitu.phone.Constants;

import java.io.File;

public class FileUtil {

	/** Deletes the file at path; a null or missing path does nothing. */
	public static void delFile(String path) {
		if (path != null) {
			// The result of delete is ignored, so a failed delete goes unreported.
			new File(path).delete();
		}
	}

	/** True when the image at this server path is already downloaded (where ImgDownService puts it). */
	public static boolean isImgExist(String imgUrl) {
		// imgUrl is appended to the folder name with no separator added.
		return new File(Constants.ZhiTu_Folder_Name + imgUrl).exists();
	}
}
