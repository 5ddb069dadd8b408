package com.wellavan.deepfreezecloudconnector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView with pull to refresh: pulling down while the first item is at the top calls
 * onRefreshTop, pulling up while the last item is fully shown calls onRefreshBottom.
 * A busy indicator is kept in a header and in a footer (see showTopAnimation / showBottomAnimation).
 */
public class CListView extends ListView {

	public interface OnRefreshListListener {
		void onRefreshTop();

		void onRefreshBottom();
	}

	/** Distance to pull, in dp, before a refresh is asked */
	private static final int PULL_THRESHOLD_DP = 50;

	private OnRefreshListListener mRefreshListener;
	private ProgressBar mTopProgress;
	private ProgressBar mBottomProgress;
	private final int mPullThreshold;
	private boolean mAtTop;
	private boolean mAtBottom;

	/** Touch point of the last ACTION_DOWN */
	protected float mDownX;
	protected float mDownY;

	public CListView(Context context) {
		this(context, null);
	}

	public CListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPullThreshold = (int) (PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density + 0.5f);
		mTopProgress = addProgressView(true);
		mBottomProgress = addProgressView(false);
	}

	public void setRefreshListener(OnRefreshListListener listener) {
		mRefreshListener = listener;
	}

	public void showTopAnimation(boolean show) {
		mTopProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showBottomAnimation(boolean show) {
		mBottomProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			setSelection(getCount() - 1);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mAtTop = isAtTop();
			mAtBottom = isAtBottom();
		}

		boolean handled = super.dispatchTouchEvent(ev);

		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mRefreshListener != null) {
			float dy = ev.getY() - mDownY;
			if (Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
				if (dy > mPullThreshold && mAtTop) {
					mRefreshListener.onRefreshTop();
				} else if (-dy > mPullThreshold && mAtBottom) {
					mRefreshListener.onRefreshBottom();
				}
			}
		}
		return handled;
	}

	/** True when the first row is shown from its top edge. */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/** True when the last row (before the footer) is shown down to its bottom edge. */
	private boolean isAtBottom() {
		int last = getCount() - 1 - getFooterViewsCount();
		if (last < 0 || getChildCount() == 0) {
			return true;
		}
		if (getLastVisiblePosition() < last) {
			return false;
		}
		View child = getChildAt(last - getFirstVisiblePosition());
		return child == null || child.getBottom() <= getHeight() - getPaddingBottom();
	}

	private ProgressBar addProgressView(boolean top) {
		int margin = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout container = new LinearLayout(getContext());
		container.setGravity(Gravity.CENTER);
		container.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ProgressBar progress = new ProgressBar(getContext());
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, margin, 0, margin);
		container.addView(progress, lp);

		if (top) {
			addHeaderView(container, null, false);
		} else {
			addFooterView(container, null, false);
		}
		return progress;
	}
}
