/*
 * Checks that the two tag-reading tasks, one given an asset's file descriptor and one given a file
 * path, read artist, album and year through MediaMetadataRetriever and hand them to an
 * InfoCallback. Each test registers tags for a data source with Robolectric's metadata shadow,
 * runs the task, waits up to ten seconds for its result, then idles the main looper so the
 * callback has run before the shared field is checked.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTagTasksTest
{
    /**
     * Holds the last TrackInfo the callback received, so the untagged case passes only if the
     * callback is called again with null; otherwise this field would still hold the tagged result.
     */
    private TrackInfo delivered;

    private final InfoCallback callback = new InfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            delivered = info;
        }
    };

    /**
     * Registers the same three tags for the given source, so the shadow retriever returns them
     * once a task sets that source.
     */
    private static void addTags(DataSource source)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koyal");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    }

    /**
     * Compares all three fields as one list, so a failure shows every mismatch at once.
     */
    private static void assertTags(TrackInfo info)
    {
        assertEquals(Arrays.asList("Koyal", "Tones", "2018"), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void assetTaskReadsTheTagsOfAnAppAsset() throws Exception
    {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio303016/tone_a.wav");
        // The source is built from the same descriptor, offset and length the task receives; a
        // source built any other way would match no tags.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        AssetMetadataTask task = new AssetMetadataTask(callback);
        task.execute(afd);
        // get only waits for the background work; the result reaches the callback through the main
        // looper, which is why that looper is idled afterwards.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertTags(delivered);
    }

    @Test
    public void fileTaskReadsTheTagsOfAFileOrNullWhenItHasNone() throws Exception
    {
        // Only this path gets tags; the untagged path used later has none registered.
        addTags(DataSource.toDataSource("/sdcard/Ringtones/tagged.mp3"));
        FileMetadataTask task = new FileMetadataTask(callback);
        task.execute("/sdcard/Ringtones/tagged.mp3");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertTags(delivered);

        task = new FileMetadataTask(callback);
        task.execute("/sdcard/Ringtones/untagged.mp3");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        // A file with no tags reaches the callback as null, replacing the earlier tagged result.
        assertNull(delivered);
    }
}
