package com.selrivia.phone.tuicore;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads the resources that the current theme sets for the kit's attributes.
 */
public class TUIThemeManager {

    /** The resource id the context's theme gives attr, or 0 when the theme does not set it. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
