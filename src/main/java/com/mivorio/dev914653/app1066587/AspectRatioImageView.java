/*
 * Sizes an image view from its drawable's intrinsic proportions. The constructor reads an axis bit
 * mask, an optional ancestor id and two ratio factors from XML attributes into final fields.
 * onMeasure first may shrink the available content width and height to a fraction of that
 * ancestor's size. It then picks a sizing mode from the mask and hands EXACTLY specs to ImageView.
 * With no drawable, a zero intrinsic size on the axis used, or neither mask bit set, ImageView
 * gets the original specs unchanged.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView class that will scale itself to keep a certain aspect ratio
 */
public class AspectRatioImageView extends ImageView {

    private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * Id of an ancestor whose size caps this view; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's width, and on the next line its height, that this view may use;
	 * both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Creates a new AspectRatioImageView
	 * @param context The Context to associate with.
	 * @param attrs The attributes with which to create this View.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Creates a new AspectRatioImageView
	 * @param context The Context to associate with.
	 * @param attrs The attributes with which to create this View.
	 * @param defStyle The default style of this View.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 derives height from width, bit 2 derives width from height, and 3 fits the
		// drawable inside both. The default 0 leaves measuring to ImageView.
		int axis = a.getInt(R.styleable.AspectRatioImageView_axis, 0);
		this.heightFromWidth = (axis & 1) == 1;
		this.widthFromHeight = (axis & 2) == 2;
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Recycled only after every attribute has been read into a field.
		a.recycle();		
	}

	/**
	 * Measures the view so that the aspect ratio of its drawable is maintained
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content sizes are the spec sizes less padding. The aspect math works on these, and
		// padding is added back when the new specs are built.
		double widthAdj = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double heightAdj = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		if (parentId != View.NO_ID) {
			// With both ratios at 1 the ancestor is never looked up, so parentId alone has no
			// effect.
			if (this.widthRatio != 1 || this.heightRatio != 1) {
				View parent = null;
				ViewParent ancestor = getParent();
				// Walks up the parent chain, casting each ViewParent to View to read its id, and
				// stops at the first match or at the root.
				while (ancestor != null) {
					View view = (View) ancestor;
					if (view.getId() == parentId) {
						// Found parent
						parent = view;
						break;
					}
					// Look at next parent
					ancestor = view.getParent();
				}
				if (parent != null) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive layout size is used as is; otherwise the ancestor's measured
						// size is used. Example: lp.width 400, widthRatio 0.5, padding 20 gives
						// widthMax 180.
						double widthMax = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						widthMax *= this.widthRatio;
						widthMax -= horizontalPadding;
						double heightMax;
						if (lp.height > 0) {
							heightMax = lp.height;
						} else {
							heightMax = parent.getMeasuredHeight();
						}
						heightMax *= this.heightRatio;
						heightMax -= verticalPadding;
						// The cap only ever shrinks the size, and a non-positive maximum leaves it
						// as it is.
						if (widthMax > 0 && widthAdj > widthMax) {
							widthAdj = widthMax;
						}
						if (heightMax > 0 && heightAdj > heightMax) {
							heightAdj = heightMax;
						}
					}
				}
			}
		}
		Drawable d = getDrawable();

		if (d != null) {
			// Scales the drawable uniformly by the smaller factor so it fits both sides. Example:
			// content 300x300 and drawable 200x100 give factors 1.5 and 3, so the size is 300x150.
			if (heightFromWidth && widthFromHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					double widthRatio = Math.abs(widthAdj / dw);
					double heightRatio = Math.abs(heightAdj / dh);
					double ratio = Math.min(widthRatio, heightRatio);
					double newWidth = (dw * ratio);
					double newHeight = (dh * ratio);

					// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
					// sizes.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (newWidth + 0.5) + horizontalPadding,
									MeasureSpec.EXACTLY
							),
							MeasureSpec.makeMeasureSpec(
									(int) (newHeight + 0.5) + verticalPadding, 
									MeasureSpec.EXACTLY
							)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Example: widthAdj 300 and drawable 200x100 give a height of 150. The
					// original width spec is passed on, so a width cap changes only this height.
					double scaledHeight = widthAdj * dh / dw;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (scaledHeight + 0.5) + verticalPadding,
									MeasureSpec.EXACTLY
							)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					// Mirrors the branch above: the height spec passes through unchanged, and the
					// width follows the drawable's width-to-height ratio.
					double scaledWidth = heightAdj * dw / dh;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (scaledWidth + 0.5) + horizontalPadding,
									MeasureSpec.EXACTLY
							),
							heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}        
}
