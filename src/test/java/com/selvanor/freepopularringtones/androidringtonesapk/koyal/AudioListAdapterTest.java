/*
 * Shows a two-track list in a RecyclerView through AudioListAdapter and checks each row's text.
 * The test class is its own click and context-menu listener, so a tap or long press on a row
 * records that row's position for the assertions.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * -2 means the listener was never called; it cannot be confused with a row position or with
     * -1.
     */
    private int clickedPosition = -2;
    private int menuPosition = -2;

    @Override
    public void onItemClick(int position)
    {
        clickedPosition = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        menuPosition = position;
    }

    @Test
    public void rowsShowTheirTrackAndPassTheirPositionOnClickAndLongPress()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Starts with no playlist, so the list is empty until setPlaylist.
        recycler.setAdapter(new AudioListAdapter(activity, this, this, null, R.layout.audio_list_row_audio303016));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        // A loaded list replaces the empty one; the adapter itself must redraw.
        ((AudioListAdapter) recycler.getAdapter()).setPlaylist(new Playlist.PlaylistExpander("Audio303016/test", null)
                .addTracks(new String[] {"a.ogg", "b.ogg"}, new String[] {"Alpha", ""},
                        new String[] {"first", "second"}, new String[] {"asset", "asset"})
                .build());
        // Idling lets the RecyclerView lay out the rows after setPlaylist, which only happens if
        // the adapter reports the change.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, recycler.getChildCount());
        View second = recycler.getChildAt(1);
        assertEquals("Alpha", ((TextView) recycler.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The second track's title is "", so its row shows the file name "b.ogg" instead.
        assertEquals("b.ogg", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(R.id.description)).getText().toString());

        // Tap and long press on row 1 must each reach their listener with position 1.
        second.performClick();
        assertEquals(1, clickedPosition);
        second.performLongClick();
        assertEquals(1, menuPosition);
    }
}
