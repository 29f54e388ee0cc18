/*
 * A TextView that reads three optional XML attributes when inflated: a font asset path, a
 * fit-to-width flag and a pair of gradient colors. When fitting is on, each measure and size
 * change recomputes the text size, shrinking from the size captured at inflation one pixel at a
 * time until the text's bounds fit the measured width less 10 pixels. The gradient is a vertical
 * shader set on the text paint, and removeGradient clears it. The one-argument constructor reads
 * no attributes, so fitting stays off and defaultTextSize stays 0.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.calnerel.myex.R;
import com.calnerel.myex.utils.AndroidMetrics;

public class ExtTextView extends TextView {
	private static final String TAG = "ExtTextView";
	/**
	 * Only the fitTextSize attribute sets this; when true, updateTextSize rescales the text.
	 */
	private boolean adaptiveTextSize = false;
	/**
	 * Pixel size captured once when fitTextSize is read; it is the upper bound for fitting, and
	 * updateDefaultTextSize restores it.
	 */
	private float defaultTextSize = 0;

	public ExtTextView(Context context) {
		super(context);
	}

	public ExtTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public ExtTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTextSize();
	}

	/**
	 * The font is applied before fitting so that computeOptimalTextSize measures with the custom
	 * typeface; the gradient comes last.
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		// attribute indices within R.styleable.ExtTextView
		TypedArray a = ctx.obtainStyledAttributes(attrs,
				R.styleable.ExtTextView);
		if (a.hasValue(R.styleable.ExtTextView_customFont)) {
			String customFont = a.getString(R.styleable.ExtTextView_customFont);
			setCustomFont(ctx, customFont);
		}
		if (a.hasValue(R.styleable.ExtTextView_fitTextSize)) {
			adaptiveTextSize = a
					.getBoolean(R.styleable.ExtTextView_fitTextSize, false);
			// Captured before any fitting, so it holds the XML or style size, and every later
			// shrink starts from it.
			defaultTextSize = getTextSize();
			measure(getMeasuredWidth(), getMeasuredHeight());
			updateTextSize();
		}

		if (a.hasValue(R.styleable.ExtTextView_gradientFrom)
				&& a.hasValue(R.styleable.ExtTextView_gradientTo)) {
			int colorFrom = a.getColor(
					R.styleable.ExtTextView_gradientFrom, 0);
			int colorTo = a.getColor(R.styleable.ExtTextView_gradientTo,
					0);

			setGradientColor(colorFrom, colorTo);
		}

		// The TypedArray must not be read after this call.
		a.recycle();
	}

	/**
	 * Any failure to load the asset is logged and gives false, leaving the current typeface in
	 * place; true means the typeface was applied.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(ctx.getAssets(), asset);
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(tf);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateTextSize();
	}

	public void updateDefaultTextSize() {
		// defaultTextSize comes from getTextSize(), which is in pixels
		setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
	}

	public void updateTextSize() {
		// Does nothing when fitting is off or the text is empty, so the current size is kept.
		if (adaptiveTextSize) {
			String text = getText().toString();

			if (!TextUtils.isEmpty(text)) {

				// The 10 pixel margin means a measured width of 200 fits text within 190.
				float textSize = computeOptimalTextSize(text,
						getMeasuredWidth() - 10);
				setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}

		}
	}

	private float computeOptimalTextSize(String text, int viewWidth) {
		// Each call starts again from defaultTextSize, so the size can grow back when the text
		// gets shorter.
		float textSize = defaultTextSize;
		if (text != null && !TextUtils.isEmpty(text)) {
			Paint paint = new Paint();
			Rect bounds = new Rect();
			paint.setTypeface(getTypeface());
			paint.setTextSize(textSize);
			paint.getTextBounds(text, 0, text.length(), bounds);

			// shrink the text one pixel at a time until it fits the width
			while (bounds.width() > viewWidth) {
				textSize--;
				paint.setTextSize(textSize);
				paint.getTextBounds(text, 0, text.length(), bounds);

				if (textSize <= 0) {
					break;
				}

			}
		}
		return textSize;
	}

	public void setGradientColor(int colorFrom, int colorTo) {
		try {
			// Gradient height comes from the laid-out height, else the measured height, else the
			// text size passed through AndroidMetrics.DpToPix.
			float height = getHeight();
			if (height == 0) {
				height = getMeasuredHeight();
			}
			if (height == 0) {
				height = AndroidMetrics.DpToPix((int) getTextSize(),
						getContext());
			}

			// Runs top to bottom from colorFrom to colorTo over height and repeats past it. The
			// shader is fixed here and is not rebuilt when the view is resized.
			Shader textShader = new LinearGradient(0, 0, 0, height,
					new int[] { colorFrom, colorTo }, new float[] { 0, 1 },
					TileMode.REPEAT);
			TextPaint paint = getPaint();
			paint.setShader(textShader);
		} catch (Exception e) {
			Log.e("ExtTextView", "setGradientColor: " + e.getMessage());
		}
	}

	public void removeGradient() {
		try {
			TextPaint paint = getPaint();
			// With no shader the text draws in its plain text color again.
			paint.setShader(null);
		} catch (Exception e) {
			Log.e("ExtTextView", "removeGradient: " + e.getMessage());
		}
	}

}
