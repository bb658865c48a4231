package com.pritafen.pianomusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The default count, from the constructor or setSpanCount; a computed count goes to the base
	 * class only, so each computation starts from this default.
	 * This field has no initializer because the GridLayoutManager constructor calls the overridden
	 * setSpanCount before subclass initializers run, and an initializer would reset the value.
	 */
	protected int spanCount;
	/**
	 * This is a weak reference so the manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
	
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. The listener removes itself
			// first so that it runs once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(spanCount));
		}

	}
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	// Picks the span count whose column width is closest to the default column width
	protected final int calculateSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		}
		// The width is 0 before the first layout, so the default is returned and the count is
		// recalculated once the view has been laid out.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return defaultSpanCount;
		} else {
			Context context = recyclerView.getContext();
			if (DisplayUtils.isLandscape(context)) {
				int bestSpanCount = defaultSpanCount;
				int lastSpanCountDiff = Integer.MAX_VALUE;
				int spanCountDiff;
				// Only counts from the default up to default+8 are tried, so the count never
				// shrinks.
				int deltaMax = 9; // Maximum number of span counts to try
				// For example, screen 1080 with default 3 gives a column width of 360. With rv
				// 1600, count 4 gives 400 (diff 40), 5 gives 320 (diff 40, a tie that keeps 4),
				// and 6 gives 266 (diff 94, stop). The result is 4.
				int columnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
				int rvWidth = recyclerView.getWidth();
				for (int i = 0, spanCount; i < deltaMax; i++) {
					spanCount = defaultSpanCount + i;
					spanCountDiff = Math.abs((rvWidth / spanCount) - columnWidth);
					if (spanCountDiff < lastSpanCountDiff) {
						bestSpanCount = spanCount;
						lastSpanCountDiff = spanCountDiff;
					} else if (spanCountDiff > lastSpanCountDiff) {
						// The difference is increasing now, so no point to go any further...
						break;
					}
				}
				return bestSpanCount;
 			} else {
				return defaultSpanCount;
			}
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
	
}
