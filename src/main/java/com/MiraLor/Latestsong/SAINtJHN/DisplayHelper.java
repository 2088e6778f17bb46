package com.MiraLor.Latestsong.SAINtJHN;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display sizes for ColumnGridLayoutManager.
 */
final class DisplayHelper
{
    /**
     * The display's portrait width in pixels: the width that a grid's given span count is meant
     * for.
     */
    static int getReferenceWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
    
    /**
     * True when the display is wider than its portrait width, as in landscape.
     */
    static boolean shouldAdjustColumns(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
