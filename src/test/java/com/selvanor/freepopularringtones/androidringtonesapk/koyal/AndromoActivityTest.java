package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    /** A screen as the ringtone screens write it: the shared layout, the start screen as parent. */
    public static class Screen extends AndromoActivity
    {
        @Override
        protected String getActivityTitleForAnalytics()
        {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
            return "Audio";
        }

        @Override
        protected boolean isParentReachable()
        {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }

        @Override
        protected boolean isDetailActivity()
        {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) { }
    }

    @Test
    public void upOpensTheStartScreen()
    {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
