/*
 * After the normal measure, the view sets its height to the measured width, so width alone decides
 * its size. A view measured 120 pixels wide becomes 120 by 120.
 */
package com.milera.twain;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A {@link android.widget.ImageView} that maintains a square aspect ratio.
 */
public class SquareImageView extends ImageView {
	public SquareImageView(final Context context) {
		super(context);
	}

	public SquareImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The super call must run first so getMeasuredWidth returns this pass's width.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
