package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.Context;

/**
 * The app's name, used in the share text when a track has no description.
 */
public class AppInfo
{
    /**
     * The string resource id of the application label, 0 when the label is not a resource.
     */
    public static int getAppNameId(Context ctx)
    {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int appNameResId)
    {
        if (appNameResId > 0)
        {
            return ctx.getString(appNameResId);
        }
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
