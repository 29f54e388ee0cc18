/*
 * Builds toasts centered on screen with a custom view: a padded LinearLayout on the toast
 * background holding a centered TextView in the toast text color. makeText creates a standard
 * toast, then swaps in that view when createView returns one.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.myex.R;

public class kToast extends Toast {
	Context context = null;

	public kToast(Context context) {
		super(context);
	}

	public static LinearLayout createView(Context context, int resid) {
		// A null context gives null instead of a view.
		if (context != null) {
			return createView(context, context.getString(resid));
		}
		return null;
	}

	public static LinearLayout createView(Context context, String string) {
		if (context != null) {
			int padding = context.getResources().getDimensionPixelOffset(
					R.dimen.activity_vertical_margin);
			LinearLayout layout = new LinearLayout(context);

			layout.setBackgroundResource(R.drawable.bg_toast);
			layout.setPadding(padding, padding, padding, padding);

			TextView tv = new TextView(context);
			tv.setTextColor(context.getResources().getColor(R.color.toastText));
			tv.setGravity(Gravity.CENTER);
			tv.setText(string);

			layout.addView(tv);
			return layout;
		}

		return null;
	}

	public static Toast makeText(Context context, int resId, int duration) {
		// The context must not be null here, since getString runs before any null check.
		return makeText(context, context.getString(resId), duration);
	}

	public static Toast makeText(Context context, String string, int duration) {
		View layout = createView(context, string);

		Toast toast = Toast.makeText(context, string, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// Without a custom view the platform's default toast view is kept.
		if (layout != null) {
			toast.setView(layout);
		}

		return toast;
	}
}
