/*
 * Flow layout: onMeasure and onLayout run the same left-to-right pass over the children that are
 * not GONE. A new row starts when the next child, margins included, would pass the width inside
 * the padding, and mSpacing separates chips and rows. Each child must carry MarginLayoutParams,
 * which both passes cast to and which the layout-params overrides supply.
 */
package com.wellavan.deepfreezecloudconnector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (the tag chips) out left to right, wrapping into new rows.
 */
public class TagViewLayout extends ViewGroup {

	/** Gap between chips, in dp */
	private static final int SPACING_DP = 4;

	private final int mSpacing;

	public TagViewLayout(Context context) {
		this(context, null);
	}

	public TagViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width no row ever wraps, so all chips sit on one row.
		int maxWidth = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0, width = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// The x > 0 test places a chip wider than the whole row alone at the start of a row,
			// instead of wrapping before it onto an empty row.
			if (x > 0 && x + childWidth > maxWidth) {
				height += rowHeight + mSpacing;
				x = 0;
				rowHeight = 0;
			}
			// Example with maxWidth 100, spacing 4 and chips 40, 40 and 30 wide: x runs 0, 40, 44,
			// 84, 88. Since 88 + 30 > 100, the third chip opens row two, and width ends at 84.
			x += childWidth;
			width = Math.max(width, x);
			rowHeight = Math.max(rowHeight, childHeight);
			x += mSpacing;
		}
		// The last row's height is added once, with no trailing spacing; with no visible children
		// the content height is 0.
		height += rowHeight;

		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The width comes from the final bounds, so rows break where onMeasure counted them only
		// if these bounds match the measured width.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			if (x > 0 && x + childWidth > maxWidth) {
				y += rowHeight + mSpacing;
				x = 0;
				rowHeight = 0;
			}
			// Margins offset the chip inside its slot, while the slot width used for wrapping
			// includes both margins.
			int left = getPaddingLeft() + x + lp.leftMargin;
			int top = getPaddingTop() + y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth + mSpacing;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}

	/**
	 * Accepting only MarginLayoutParams and generating them in every case keeps the casts in
	 * onMeasure and onLayout valid.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}
}
