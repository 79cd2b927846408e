package com.dorbero.car4s;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorbero.car4s.c0403.R;

/**
 * A ListView with a header above its first row: pulled down at the top of the list by the header's
 * height and let go, it calls the OnRefreshListener, which loads older rows; onRefreshComplete
 * puts the header back to rest.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/** 最后一个可见条目的位置(含头部) */
	public static int lastVisibleItem;

	private OnRefreshListener onRefreshListener;
	private View header;
	private ImageView arrow;
	private ProgressBar progress;
	private TextView text;
	private boolean refreshing;
	private float downY;
	/** Set from a background thread; the next layout on the UI thread scrolls there. */
	private volatile int locationing = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating against the list without attaching gives the header list layout params;
		// addHeaderView then makes it adapter position 0.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		// Every row's position is one more than its index in the data, and lastVisibleItem counts
		// the header too.
		addHeaderView(header);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public void setLocationing(int position) {
		locationing = position;
	}

	/**
	 * Puts the header back to rest; count rows were added on top, so the row the user saw stays
	 * in view just below them.
	 */
	public void onRefreshComplete(int count) {
		refreshing = false;
		text.setText(R.string.pull_to_refresh_pull_label);
		arrow.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		// With the header at 0, the count new rows sit at 1..count, and selecting count puts the
		// last of them on top. E.g. with 10 added, row 10 shows and the old first row, now 11,
		// follows it.
		setSelection(count);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// This is cleared before setSelection, whose own layout pass would otherwise apply it
		// again.
		if (locationing >= 0) {
			int position = locationing;
			locationing = -1;
			setSelection(position);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing) {
				text.setText(pulled(event) ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
			// refreshing stays true until onRefreshComplete, so one pull calls onRefresh only
			// once.
			if (!refreshing && pulled(event)) {
				refreshing = true;
				text.setText(R.string.pull_to_refresh_refreshing_label);
				arrow.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			}
			break;
		}
		// Every event still reaches ListView, so a pull also scrolls as usual.
		return super.onTouchEvent(event);
	}

	// Pulled: the list is at its top and the finger went down by at least the header's height.
	private boolean pulled(MotionEvent event) {
		// E.g. down at y 20 and up at 300 is a 280-pixel pull, enough for any header up to 280
		// high.
		return getFirstVisiblePosition() == 0 && event.getY() - downY >= header.getHeight();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// E.g. first 3 with 8 visible gives 10; at the top, position 0 is the header.
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
