package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats (execute(streamUri)) from its server's /7.html page. On success the
 * listener gets onLoaded(stats); on failure onError(streamUri, code) and then
 * onLoaded(StreamStats.empty()), so the caller's progress dialog is always closed.
 */
final class MetadataTask extends TrackInfoTask<String, StreamStats>
{
    interface LoadListener
    {
        void onLoaded(StreamStats stats);

        /**
         * url is the stream URI the task was given; code is -1 when the page could not be read
         * and -3 when it is not a stats record.
         */
        void onError(String url, int code);
    }

    private static final int ERROR_IO = -1;
    private static final int ERROR_NOT_STATS = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is one short line; a server that sends more is not sending stats. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    MetadataTask(LoadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... uris)
    {
        streamUri = uris[0];
        String page;
        try
        {
            URL url = new URL(streamUri);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                    url.getPort(), "/7.html").openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // The server sends the stream itself, not the page, to an agent that is no browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = ERROR_IO;
                    return null;
                }
                page = read(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = ERROR_IO;
            return null;
        }
        // <html><body>CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>; the song title
        // may hold commas and entities.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length == 7)
        {
            try
            {
                return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
            catch (NumberFormatException e)
            {
                // Not a stats record.
            }
        }
        errorCode = ERROR_NOT_STATS;
        return null;
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats)
    {
        if (stats == null)
        {
            listener.onError(streamUri, errorCode);
            stats = StreamStats.empty();
        }
        listener.onLoaded(stats);
    }
}
