/*
 * Static helpers that read the display metrics of the context's resources: width and height in
 * pixels, dp to pixel conversion, and the package name.
 */
package com.calnerel.myex.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Display sizes and unit conversions
 */
public class AndroidMetrics {

	public static int getDisplayWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Returns an unrounded float. Example: at density 2.0, 16 dp gives 32.0.
	 */
	public static float DpToPix(int dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
