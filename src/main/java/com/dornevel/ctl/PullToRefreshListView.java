/*
 * Keeps a header row that cannot be selected; its label, arrow and spinner show one of four
 * states: TAP, PULL, RELEASE or REFRESHING. While the list is at its top, dispatchTouchEvent
 * measures the downward drag from touch-down. It switches between PULL and RELEASE and adds half
 * the drag to the header's top padding. Entering REFRESHING calls the listener once. The list
 * stays in that state until the owner calls onRefreshComplete, which returns it to TAP.
 */
package com.dornevel.ctl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevel.app.R;

// 下拉刷新列表：点击表头，或在顶部下拉超过表头高度后松开，即刷新
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * The state values are also indexes into LABELS, so the two orders must match.
	 */
	private static final int TAP = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	private static final int[] LABELS = { R.string.pull_to_refresh_tap_label, R.string.pull_to_refresh_pull_label,
			R.string.pull_to_refresh_release_label, R.string.pull_to_refresh_refreshing_label };

	private OnRefreshListener mListener;
	private View mHeader, mProgress, mImage;
	private TextView mText;
	private int mState, mPadTop, mHeaderHeight;
	private float mDownY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mImage = mHeader.findViewById(R.id.pull_to_refresh_image);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		// Read before any pull, so it holds the layout's own top padding, the base that pull
		// distance is added to.
		mPadTop = mHeader.getPaddingTop();
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// The header is not selectable and carries no data, so it never acts as a list item.
		addHeaderView(mHeader, null, false);
		setState(TAP);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		setState(TAP);
	}

	private void refresh() {
		// Taps and releases during a refresh are ignored, so the listener is not called twice for
		// one refresh.
		if (mState == REFRESHING)
			return;
		setState(REFRESHING);
		if (mListener != null)
			mListener.onRefresh();
	}

	private void setState(int state) {
		mState = state;
		mText.setText(LABELS[state]);
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mImage.setVisibility(state == PULL || state == RELEASE ? View.VISIBLE : View.GONE);
		// The arrow is turned over once the pull is far enough to release.
		mImage.setRotation(state == RELEASE ? 180 : 0);
		// PULL and RELEASE leave the padding to dispatchTouchEvent, which sets it from the drag.
		if (state == TAP || state == REFRESHING)
			setHeaderPadding(0);
	}

	private void setHeaderPadding(float pull) {
		mHeader.setPadding(mHeader.getPaddingLeft(), mPadTop + (int) pull, mHeader.getPaddingRight(),
				mHeader.getPaddingBottom());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Computed before the switch; on ACTION_DOWN it still uses the previous gesture's start,
		// but it is not read in that case.
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// The header height is read at each touch-down and serves as that gesture's release
			// threshold.
			mHeaderHeight = mHeader.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull counts only for downward movement while the first item is shown and its top
			// has not scrolled above the list's edge.
			if (mState != REFRESHING && dy > 0 && getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0)) {
				// The release threshold is the full header height, while the padding grows by half
				// the drag. For example, a 100 px header and a 150 px drag give RELEASE with 75 px
				// of extra padding.
				setState(dy > mHeaderHeight ? RELEASE : PULL);
				setHeaderPadding(dy / 2);
			}
			break;
		// Outside RELEASE this falls through to the CANCEL case, so a pull that was too short goes
		// back to TAP.
		case MotionEvent.ACTION_UP:
			if (mState == RELEASE) {
				refresh();
				break;
			}
		case MotionEvent.ACTION_CANCEL:
			if (mState != REFRESHING)
				setState(TAP);
			break;
		}
		// Events still reach the list, so normal scrolling and clicks keep working during a pull.
		return super.dispatchTouchEvent(ev);
	}
}
