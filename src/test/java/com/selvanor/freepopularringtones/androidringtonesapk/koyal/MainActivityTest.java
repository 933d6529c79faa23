/*
 * Opens the start screen, checks that its list names the 11 screens in order, and checks that
 * tapping the first row starts that screen.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsTheScreensAndOpensTheOneTapped()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the content view, as MainActivity sets it.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // The first and last rows are checked against their screens' activity titles.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio303016_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Audio303041_activity_title), list.getAdapter().getItem(10));

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The screen is started by class name, the package plus "Audio303016".
        assertEquals(MainActivity.class.getPackage().getName() + ".Audio303016", started.getComponent().getClassName());
    }
}
