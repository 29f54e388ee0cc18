/*
 * A vertical LinearLayout that wraps added views into centered horizontal rows. addView only
 * queues a view; onSizeChanged, once the width is positive, calls addRows, which drains the queue
 * in order, placing each view on the current row until its measured width would overflow, then
 * starting a new row, optionally preceded by an inflated delimiter. currentRow persists between
 * passes, so later additions keep filling the last row. While views are queued, onMeasure reserves
 * height for them.
 */
package com.calnerel.myex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RibbonLayout extends LinearLayout {
	/**
	 * Views waiting to be placed; addRows removes them from the front.
	 */
	protected volatile List<View> childs = new ArrayList<View>();
	/**
	 * Null until the first row exists; kept so the next addRows continues filling it.
	 */
	protected LinearLayout currentRow = null;
	/**
	 * Layout inflated between rows; null means no delimiter, and only the second constructor sets
	 * it.
	 */
	protected Integer rowDelimiterResourceId;

	public RibbonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public RibbonLayout(Context context, Integer rowDelimiterResourceId) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		this.rowDelimiterResourceId = rowDelimiterResourceId;
	}

	@Override
	public void addView(View child) {
		// The view is not attached here; queued views enlarge the height onMeasure reports, which
		// can change the size and so lead onSizeChanged to place them.
		childs.add(child);
		this.requestLayout();
		this.postInvalidate();
	}

	protected void addViewToBaseLayout(View child) {
		// Bypasses the queue so rows and delimiters attach directly.
		super.addView(child);
	}

	/**
	 * Returns the height of the rows touched in this pass, never less than the current height, or
	 * 0 when width is not positive.
	 */
	protected int addRows(int width) {
		int result = 0;
		if (width > 0) {
			int tmpHeight = 0;
			int tmpWidth = 0;

			if (currentRow != null) {
				// measured for its children alone: a layout pass measures it at the full width
				currentRow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				tmpWidth = currentRow.getMeasuredWidth();
			}

			// wrap pending children into horizontal rows no wider than width
			while (!childs.isEmpty()) {
				View child = childs.remove(0);

				child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				// Example: width 300, row already 200 wide, child 150 wide: 350 exceeds 300, so
				// the row closes and the child starts a new one; a child wider than width alone
				// still gets its own row.
				if ((child.getMeasuredWidth() + tmpWidth) > width
						&& currentRow != null) {
					currentRow.measure(MeasureSpec.UNSPECIFIED,
							MeasureSpec.UNSPECIFIED);
					tmpHeight += currentRow.getMeasuredHeight();

					currentRow = null;
					// A delimiter is only added before a visible child.
					if (rowDelimiterResourceId != null
							&& child.getVisibility() == View.VISIBLE) {
						addViewToBaseLayout(inflate(getContext(),
								rowDelimiterResourceId, null));
					}
				}
				if (currentRow == null) {
					currentRow = new LinearLayout(getContext());
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
					currentRow.setLayoutParams(layoutParams);
					currentRow.setOrientation(LinearLayout.HORIZONTAL);
					currentRow.setGravity(Gravity.CENTER);
					addViewToBaseLayout(currentRow);

					tmpWidth = 0;
				}
				currentRow.addView(child);
				tmpWidth += child.getMeasuredWidth();
			}

			if (currentRow != null) {
				currentRow.measure(MeasureSpec.UNSPECIFIED,
						MeasureSpec.UNSPECIFIED);
				tmpHeight += currentRow.getMeasuredHeight();
			}

			result = tmpHeight;
			if (result < getHeight()) {
				result = getHeight();
			}

			// Each ancestor up the chain is asked to relayout, since new rows change this view's
			// content.
			if (getParent() instanceof View) {
				View parent = this;
				do {
					parent = (View) parent.getParent();

					parent.requestLayout();
					parent.postInvalidate();
				} while (parent.getParent() instanceof View);
			}
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// While views are queued, the height is the rows' height plus the queued views' summed
		// heights, as if each sat on a row of its own.
		if (!childs.isEmpty()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int tmpHeight = getMeasuredHeight();
			for (int i = 0; i < childs.size(); i++) {
				View child = childs.get(i);

				child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				tmpHeight += child.getMeasuredHeight();
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					tmpHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Before the first layout the width is 0, and rows need a positive width to wrap against.
		if (w > 0) {
			addRows(w);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
