package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time. It sends ACCEPT_HEADER as the
 * Accept header and refuses a response whose Content-Type is one of UNACCEPTABLE_MIME_TYPES.
 * Broadcasts DOWNLOADING (FROM_URI, TO_PATH) when the transfer starts, then DOWNLOADED (FROM_URI,
 * TO_PATH, AUTOPLAY echoed), CANCELLED (FROM_URI) or ERROR (FROM_URI, ERROR_MESSAGE). A cancelled
 * or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread by CANCEL in onStartCommand, read on the worker thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here, on the main thread, because the worker thread is busy with the
     * download it cancels; it is then queued like other intents, so onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(downloadingUri))
                cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || "com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH");
        String accept = intent.getStringExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.UNACCEPTABLE_MIME_TYPES");
        boolean autoplay = intent.getBooleanExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", false);

        downloadingUri = fromUri;
        cancelled = false;
        File file = new File(toPath != null ? toPath : "");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Only the media type counts, e.g. "text/html" in "text/html; charset=utf-8".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);

            sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            if (cancelled)
            {
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri));
            }
            else
            {
                Intent done = result("DOWNLOADED", fromUri);
                done.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.TO_PATH", toPath);
                done.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.AUTOPLAY", autoplay);
                sendBroadcast(done);
            }
        }
        catch (IOException e)
        {
            file.delete();
            sendBroadcast(result("ERROR", fromUri).putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.ERROR_MESSAGE", e.toString()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            downloadingUri = null;
        }
    }

    private Intent result(String name, String fromUri)
    {
        Intent intent = new Intent("com.selvanor.freepopularringtones.androidringtonesapk.koyal.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selvanor.freepopularringtones.androidringtonesapk.koyal.extra.FROM_URI", fromUri);
        return intent;
    }
}
