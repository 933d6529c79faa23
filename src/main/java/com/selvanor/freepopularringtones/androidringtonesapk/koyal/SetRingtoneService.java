/*
 * Sets a track as the default ringtone, notification sound or alarm sound for the type in the
 * intent. The track comes from assets, the network or a file path, and that type picks both the
 * public folder and the MediaStore flag. Work is done in a fixed order: open the track, build the
 * MediaStore values, put the copy in shared storage, then set the default. On Android Q and later
 * the MediaStore row is made first and the bytes are written through it; on older releases the
 * file is written first and the row is made after it. Any IOException or SecurityException along
 * the way becomes an ERROR broadcast instead of RINGTONE_SET.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Started service that makes a track the default ringtone, notification sound or alarm sound:
 * it copies the track to the matching public folder of external storage, enters the copy in
 * MediaStore with the matching flag and sets it as that type's default. The outcome is broadcast
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The extra keys and the broadcast actions are this prefix plus a short name, so senders and
     * receivers must build the same strings.
     */
    private static final String PREFIX = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra this defaults to a ringtone, and any value other than notification or
        // alarm also takes the ringtone branch below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try
        {
            // Without this check the item.uri reads below would throw a NullPointerException,
            // which the catch does not handle; here it ends as an ERROR broadcast.
            if (item == null)
                throw new IOException("No track");
            String directory;
            String flag;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
            {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            }
            else if (type == RingtoneManager.TYPE_ALARM)
            {
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            else
            {
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            // The track is opened before any MediaStore row or file is made, so a track that
            // cannot be opened leaves nothing behind.
            try (InputStream track = openTrack(item, folder))
            {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(name));
                ContentValues values = new ContentValues();
                // A null or empty title falls back to the file name.
                values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
                values.put(flag, true);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // Shared storage: MediaStore makes the file in the public folder and the copy is
                    // written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                        throw new IOException("MediaStore refused " + name);
                    copy(track, getContentResolver().openOutputStream(uri));
                }
                else
                {
                    // mkdirs' result is ignored; if the folder cannot be made, the
                    // FileOutputStream below throws FileNotFoundException, an IOException, which
                    // ends as ERROR.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(track, new FileOutputStream(file));
                    // The DATA column carries the absolute path of the file written just above, so
                    // the row points at a file that already exists.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                    if (uri == null)
                        throw new IOException("MediaStore refused " + file);
                }
                // Runs only once a row uri exists, and the type chooses which default is replaced.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                sendBroadcast(newBroadcast("RINGTONE_SET"));
            }
        }
        catch (IOException | SecurityException e)
        {
            // Only IOException and SecurityException become an ERROR broadcast; other runtime
            // exceptions are not caught here.
            sendBroadcast(newBroadcast("ERROR"));
        }
    }

    /**
     * An asset is read from the playlist folder of the app's assets, a URL from the network and
     * anything else as a file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        // With folder "Audio303016" and uri "a.ogg" the asset read is "Audio303016/a.ogg"; a null
        // or empty folder reads the uri alone.
        if (item.isAsset())
        {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote())
            return new URL(item.uri).openStream();
        return new FileInputStream(item.uri);
    }

    /**
     * Reads in 8 KB chunks until read returns -1 and closes both streams, even when a read or
     * write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (InputStream input = in; OutputStream output = out)
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }

    private Intent newBroadcast(String name)
    {
        // Because a category is added, only receivers whose intent filter lists the default
        // category match this broadcast.
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
