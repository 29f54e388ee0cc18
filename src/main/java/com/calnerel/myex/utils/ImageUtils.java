/*
 * Writes a Bitmap to path/fileName as PNG, creating missing directories first; returns true once
 * compression finishes without throwing and false after logging any failure.
 */
package com.calnerel.myex.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap Utilities
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();


	public static boolean save(String path, String fileName, Bitmap bmp) {
	
		boolean saved = false;
		FileOutputStream out = null;
		try {
			File directory = new File(path);
			directory.mkdirs();
			File file = new File(path, fileName);
			file.createNewFile();

			out = new FileOutputStream(path + "/" + fileName);
			// PNG is lossless, so the quality value 90 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			saved = true;
		} catch (Exception e) {
			Log.e(TAG, "save Bitmap " + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			try {
				if (out != null){
					out.close();
				}
			} catch (Throwable ignore) {}
		}
		return saved;
	}
}
