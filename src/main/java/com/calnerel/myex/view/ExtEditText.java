/*
 * Extends EditText with XML-driven options: a font loaded from assets, a text size that shrinks to
 * fit the view width, and a vertical two-color gradient on the text. The attribute constructors
 * read these options through setCustomFont(Context, AttributeSet). Afterwards onMeasure and
 * onSizeChanged call updateTextSize, so the fitted size follows layout changes.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

import com.calnerel.myex.R;
import com.calnerel.myex.utils.AndroidMetrics;

public class ExtEditText extends EditText {
	private static final String TAG = "ExtEditText";
	
	/**
	 * Set only from the fitTextSize attribute; while it is false, updateTextSize changes nothing.
	 */
	private boolean adaptiveTextSize = false;
	/**
	 * Starting size for fitting, captured when fitTextSize is read; it stays 0 if that attribute
	 * is absent.
	 */
	private float defaultTextSize = 0;
	
	public ExtEditText(Context context) {
		super(context);
	}
	
	public ExtEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setCustomFont(context, attrs);
	}
	
	public ExtEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setCustomFont(context, attrs);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	    updateTextSize();
    }
	
	private void setCustomFont(Context ctx,
			AttributeSet attrs) {
		TypedArray ta = ctx.obtainStyledAttributes(attrs,
				R.styleable.ExtEditText);
		if (ta.hasValue(R.styleable.ExtEditText_customFont)) {
			String customFont = ta
					.getString(R.styleable.ExtEditText_customFont);
			setCustomFont(ctx, customFont);
		}
		
		if (ta.hasValue(R.styleable.ExtEditText_fitTextSize)) {
			adaptiveTextSize = ta.getBoolean(R.styleable.ExtEditText_fitTextSize, false);
			defaultTextSize = getTextSize();
			measure(getMeasuredWidth(), getMeasuredHeight());
			updateTextSize();
		}
		
		// Both colors are needed. At construction the view has no height yet, so the gradient
		// height comes from the text size.
		if (ta.hasValue(R.styleable.ExtEditText_gradientFrom)
			&& ta.hasValue(R.styleable.ExtEditText_gradientTo)) {
			int colorFrom = ta.getColor(R.styleable.ExtEditText_gradientFrom, 0);
			int colorTo = ta.getColor(R.styleable.ExtEditText_gradientTo, 0);
			setGradientColor(colorFrom, colorTo);
		}
		
		ta.recycle();
	}
	
	/**
	 * Returns false and keeps the current typeface when loading the asset throws.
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
		setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
	}
	
	public void updateTextSize() {
		if (adaptiveTextSize) {
			String text = getText().toString();
			if (!TextUtils.isEmpty(text)) {
				// Ten pixels of the measured width are left as a margin; empty text keeps its
				// current size.
				float optimalTextSize = computeOptimalTextSize(text, getMeasuredWidth() - 10);
				setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
			}
		}
	}
	
	/**
	 * Steps down 1 px at a time from defaultTextSize until the text fits targetWidth or the size
	 * reaches 0, so it never grows the text. For example, text 130 px wide at size 40 against a
	 * 100 px target ends near 30.
	 */
	private float computeOptimalTextSize(final String text, final int targetWidth) {
		float optimalTextSize = defaultTextSize;
		if(text != null && !TextUtils.isEmpty(text)) {
			 
		    Paint paint = new Paint();
		    Rect bounds = new Rect();
		 
		    paint.setTypeface(getTypeface());
		    paint.setTextSize(optimalTextSize);
		    paint.getTextBounds(text, 0, text.length(), bounds);
		 
		    while (bounds.width() > targetWidth) {
		        optimalTextSize -= 1 ;
		 
		        paint.setTextSize(optimalTextSize);
		        paint.getTextBounds(text, 0, text.length(), bounds);
		 
		        if (optimalTextSize <= 0) {
		            break;
		        }
		    }
		}
	 
		return optimalTextSize;
	}
	
	/**
	 * The gradient runs top to bottom over the view height, falling back to the measured height
	 * and then to a height derived from the text size; it is not redone when the size changes
	 * later.
	 */
	public void setGradientColor(int colorFrom, int colorTo) {
		try {
			float height = getHeight();
			float defaultSize = getTextSize();
			if (height == 0) {
				height = getMeasuredHeight();
			}
			if (height == 0) {
				height = AndroidMetrics.DpToPix((int) defaultSize, getContext());
			}
			
			Shader textShader = new LinearGradient(0, 0, 0, height,
					new int[] { colorFrom, colorTo }, new float[] { 0, 1 }, Shader.TileMode.REPEAT);
	
		    getPaint().setShader(textShader);
		} catch (Exception e) {
			Log.e(TAG, "setGradientColor: " + e.getMessage());
		}
	}
	
	public void removeGradient() {
		try {
			getPaint().setShader(null);
		} catch (Exception e) {
			Log.e(TAG, "removeGradient: " + e.getMessage());
		}
	}
}
