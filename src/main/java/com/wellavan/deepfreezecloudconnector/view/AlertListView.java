/*
 * Adds per-row gestures to the pull-to-refresh list. On ACTION_DOWN it records the touched row. It
 * then lets the base list handle every event. On ACTION_UP it compares the lift point with the
 * down point saved by the base class and reports a swipe or a tap to the listener. Taps are tested
 * against the row's review and delete views, which count only while they are visible.
 */
package com.wellavan.deepfreezecloudconnector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.wellavan.deepfreezecloudconnector.R;

/**
 * The alerts list: a horizontal swipe on a row reports OnItemClick with LR (left to right)
 * or RL, a tap reports OnItemClick with None, or OnReviewClick / OnDeleteClick when it lands
 * on the row's shown btnReview / btnDelete part.
 */
public class AlertListView extends CListView {

	public enum Action {
		LR, RL, None
	}

	public interface AlertItemListener {
		void OnItemClick(View v, int position, Action action);

		void OnReviewClick(View v, int position);

		void OnDeleteClick(View v, int position);
	}

	private AlertItemListener mItemListener;
	/**
	 * Platform touch slop in pixels: movement within it on both axes is a tap, and a larger
	 * movement that is mostly horizontal is a swipe.
	 */
	private final int mTouchSlop;
	private int mDownPosition = INVALID_POSITION;
	private View mDownRow;

	public AlertListView(Context context) {
		this(context, null);
	}

	public AlertListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setItemListener(AlertItemListener listener) {
		mItemListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Child views are indexed from the first visible adapter position, so subtracting
			// getFirstVisiblePosition gives the child index.
			mDownRow = (mDownPosition == INVALID_POSITION) ? null
					: getChildAt(mDownPosition - getFirstVisiblePosition());
		}

		// On ACTION_DOWN the base class stores mDownX/mDownY, and on ACTION_UP it may fire a pull
		// refresh, all before the row gesture below is examined.
		boolean handled = super.dispatchTouchEvent(ev);

		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			onRowGesture(ev.getX(), ev.getY());
		}
		return handled;
	}

	private void onRowGesture(float x, float y) {
		// Adapter positions include header views, the top busy indicator among them, so the header
		// count is subtracted. The range check drops headers, footers and touches outside any row.
		int position = mDownPosition - getHeaderViewsCount();
		if (mItemListener == null || mDownRow == null || position < 0
				|| position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			return;
		}

		float dx = x - mDownX;
		float dy = y - mDownY;
		// Example with slop 16: dx 120, dy 10 is an LR swipe; dx 8, dy 5 is a tap; dx 30, dy 40 is
		// neither, so nothing is reported.
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mItemListener.OnItemClick(mDownRow, position, (dx > 0) ? Action.LR : Action.RL);
		} else if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
			View review = mDownRow.findViewById(R.id.btnReview);
			View delete = mDownRow.findViewById(R.id.btnDelete);
			if (isPointInView(review, x, y)) {
				mItemListener.OnReviewClick(review, position);
			} else if (isPointInView(delete, x, y)) {
				mItemListener.OnDeleteClick(delete, position);
			} else {
				mItemListener.OnItemClick(mDownRow, position, Action.None);
			}
		}
	}

	/** True when the point (in this list's coordinates) falls on the view and the view is shown. */
	private boolean isPointInView(View view, float x, float y) {
		if (view == null) {
			return false;
		}
		float left = 0, top = 0;
		View v = view;
		// Walks up from the view to this list, adding each view's x/y and subtracting each
		// parent's scroll, which yields the view's offset in list coordinates. It returns false if
		// an ancestor is not visible or the chain leaves the view tree before reaching this list.
		while (v != this) {
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
			left += v.getX();
			top += v.getY();
			ViewParent parent = v.getParent();
			if (!(parent instanceof View)) {
				return false;
			}
			v = (View) parent;
			left -= v.getScrollX();
			top -= v.getScrollY();
		}
		return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
	}
}
