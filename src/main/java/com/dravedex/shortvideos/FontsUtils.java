/*
 * Loads fonts/cmt.ttf from the assets on first use and hands the same Typeface to all later
 * callers.
 */
package com.dravedex.shortvideos;

import android.content.Context;
import android.graphics.Typeface;

public class FontsUtils {
    private static Typeface cmtTypeface;

    static Typeface getCMTTypeface(Context context) {
        if (cmtTypeface == null)
            cmtTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/cmt.ttf");
        return cmtTypeface;
    }
}
