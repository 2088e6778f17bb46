/*
 * Adapts a grid's column count to the RecyclerView's width. The count given to the constructor is
 * kept as a base, and on each attach, or after the first layout when the width is still 0, a count
 * from that base upward is chosen whose column width is closest to the reference width divided by
 * the base. The recycler view is held weakly between attach and detach.
 */
package com.MiraLor.Latestsong.SAINtJHN;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Must stay without an initializer: one would run after the superclass constructor and reset
     * the base value that constructor stored through setSpanCount.
     */
    protected int spanCount;
    /**
     * Holds no view except while attached, so computeSpanCount falls back to the base count when
     * the manager is detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Each attach computes from the count given to the constructor, which setSpanCount keeps.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Only the first call, from the GridLayoutManager constructor, fills this field, so a
        // computed count never becomes the base of the next computation.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }
    
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayHelper.shouldAdjustColumns(context)) {
            final int width = recyclerView.getWidth();
            final int preferredColumnWidth = DisplayHelper.getReferenceWidth(context) / spanCount;
            // Try up to 9 column counts and keep the one whose column width is closest to the preferred width
            int bestCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Example: a reference width of 1080 and a base of 2 give a preferred width of 540; on
            // a 1600-wide view, 2 columns differ by 260, 3 by 7 and 4 by 140, and since 140
            // exceeds the previous 7 the loop stops and returns 3.
            for (int i = 0; i < 9; ++i) {
                final int count = spanCount + i;
                final int diff = Math.abs(width / count - preferredColumnWidth);
                if (diff < bestDiff) {
                    bestCount = count;
                    bestDiff = diff;
                }
                else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return bestCount;
        }
        return spanCount;
    }
    
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        
        public SpanRecalcListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        /**
         * Recomputes from the enclosing manager's base count and applies the result to the layout
         * manager the view holds at that moment, which must be a GridLayoutManager for the cast;
         * if the width is still 0, computeSpanCount registers a fresh listener.
         */
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once; before Jelly Bean the removal
            // method has the older name removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
