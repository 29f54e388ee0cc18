/*
 * Copies files byte by byte, finds the app's private data directory and deletes files, reporting
 * each outcome as a return value. The path-based copyFile checks its arguments, creates the target
 * directory and hands off to the File-based copyFile, which streams the data. Only
 * OutOfMemoryError reaches callers; other failures are logged and give false.
 */
package com.calnerel.myex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	public static String TAG = "FileUtils";
	
	/**
	 * Returns false without copying when src or newFileName is null or empty, or when the source
	 * does not exist; mkdir creates only the last directory level of dirName.
	 */
	public static boolean copyFile(String src, String dirName, String newFileName) throws OutOfMemoryError {
		boolean result = false;
		if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(newFileName)) {
			File photoDir = new File(dirName);
			photoDir.mkdir();
			File sourceFile = new File(src);
			File destFile = new File(dirName, newFileName);
			if (sourceFile.exists()) {
				result = copyFile(sourceFile, destFile);
			}
		}
		return result;
	}

	/**
	 * Copy file
	 * @return true if copied successfully
     */
	public static boolean copyFile(File source, File dest) throws OutOfMemoryError {
		FileInputStream fromFile = null;
		FileOutputStream toFile = null;
		boolean result = false;
	
		try {
			dest.createNewFile();
			fromFile = new FileInputStream(source);
			toFile = new FileOutputStream(dest);
	
			byte[] buf = new byte[1024];
			int len = 0;
			// read returns -1 at end of file, which ends the loop; a 2500-byte file is written as
			// 1024, 1024 and 452 bytes.
			while ((len = fromFile.read(buf)) > 0) {
				toFile.write(buf, 0, len);
			}
	
			result = dest.exists();
		} catch (IOException e) {
			Log.e(TAG, "error copy file " + source + " TO " + dest);
			e.printStackTrace();
		} catch (OutOfMemoryError e) { // пробросить дальше
			throw e;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (fromFile != null) {
				try {
					fromFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (toFile != null) {
				try {
					toFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
		return result;
	}
	
	public static String getPackageFolder(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageFolder = context.getPackageName();
		try {
			PackageInfo pi = pm.getPackageInfo(packageFolder, 0);
			// If the package is not found, the bare package name is returned instead of a path.
			packageFolder = pi.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error Package name not found ", e);
			e.printStackTrace();
		}
		return packageFolder;
	}
	
	public static boolean delete(String filePath) {
		boolean deleted = false;
		try {
			// A null path throws here and is caught, so the result is false, the same as for a
			// missing file.
			File file = new File(filePath);
			if (file.exists()) {
				deleted = file.delete();
			} 
		} catch (Exception e) {
			Log.e(TAG, "delete " + e.getMessage(), e);
			e.printStackTrace();
		}
		return deleted;
	}
}
