package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the player controls, taken from the theme given by the toolbar_theme attribute.
 */
public class ThemeUtils
{
    /**
     * The resource id an attribute of the context's theme points to, 0 when it is not set.
     */
    public static int getAttrResourceId(Context ctx, int attr)
    {
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme (e.g. the toolbar's theme overlay) applied over its own.
     */
    public static Context getThemedContext(Context ctx, int themeResId)
    {
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /**
     * The colour of text and icons on the themed surface.
     */
    public static int getPrimaryTextColor(Context themed)
    {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Half way between the toolbar colour (colorPrimary) of the themed context and the active
     * colour, so that off indicators read as inactive next to the main controls.
     */
    public static int getInactiveColor(Context themed, int activeColor)
    {
        return ColorUtils.blendARGB(getAttrColor(themed, R.attr.colorPrimary), activeColor, 0.5f);
    }

    public static int getAttrColor(Context ctx, int attr)
    {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }
}
