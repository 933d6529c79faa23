package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the ringtone screens: the Toolbar as action bar, its title, and Up navigation to the
 * parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    /**
     * Gives the toolbar colour and its title colour; -1 means none was extracted.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                if (isParentReachable())
                {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // No palette is extracted: the player bar takes the toolbar's colour, its text the toolbar theme's.
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int toolbarColor = colors.getColor(0, -1);
        colors.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu); addCommonItems is false everywhere, so nothing
     * is added and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            String parent = ParentChecker.findParent(this);
            if (parent != null)
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this, parent));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a parent screen is declared in this app for Up navigation.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Context ctx, String navStyle)
        {
            return findParent(ctx) != null;
        }

        /**
         * Gives the first of the screen's parent class names that is an activity of this app, or
         * null.
         */
        static String findParent(Context ctx)
        {
            if (!(ctx instanceof AndromoActivity))
            {
                return null;
            }
            for (String name : ((AndromoActivity) ctx).getParentClassNamesArray())
            {
                try
                {
                    ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not declared: try the next name
                }
            }
            return null;
        }
    }
}
