/*
 * Checks that MetadataTask fetches a stream server's status page over HTTP, turns its six numbers
 * and song title into StreamStats, and reports a bad or unreachable page through onError followed
 * by empty stats. A local HttpServer on a free port plays the server and sends the page only to
 * agents starting with "Mozilla". run() records every listener call in order, so each test checks
 * which calls came and how many.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
    /**
     * Started fresh before each test and stopped after it; the error test also stops it midway to
     * make the host unreachable.
     */
    private HttpServer server;
    /**
     * Body sent to a browser agent; each test sets it before calling run.
     */
    private String page;
    private String streamUri;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back when streamUri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            // Like a stream server: only a browser gets the page, any other agent the audio.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // An agent that is missing or not a browser gets a short non-HTML body instead of the
            // stats page.
            byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY audio").getBytes("UTF-8");
            // The length declared here is the exact byte count written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // The address handed to the task; it carries the chosen port, so the task's requests reach
        // this server.
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /**
     * Runs one task against streamUri and returns the listener calls in order: a StreamStats for
     * onLoaded, or the text "url code" for onError.
     */
    private List<Object> run() throws Exception
    {
        final List<Object> calls = new ArrayList<>();
        MetadataTask task = new MetadataTask(new MetadataTask.LoadListener()
        {
            @Override
            public void onLoaded(StreamStats stats)
            {
                calls.add(stats);
            }

            @Override
            public void onError(String url, int code)
            {
                calls.add(url + " " + code);
            }
        });
        task.execute(streamUri);
        // Waits at most ten seconds for the background work; the listener calls are delivered on
        // the main looper, so it is idled before the list is returned.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return calls;
    }

    @Test
    public void deliversTheStatsOfTheServersPage() throws Exception
    {
        // Six comma-separated numbers, then a title that itself contains a comma and an HTML
        // entity; the expected title shows that all text after the sixth number is kept and that
        // &amp; becomes &.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live &amp; Loud</body></html>";
        List<Object> calls = run();
        assertEquals(1, calls.size());
        StreamStats stats = (StreamStats) calls.get(0);
        // The fields match the numbers in page order: 12 current, 1 status, 40 peak, 100 max, 9
        // unique, 128 bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(stats.currentListeners,
                stats.streamStatus, stats.peakListeners, stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Artist - Song, Live & Loud", stats.getSongTitle());
    }

    @Test
    public void reportsABadOrUnreachablePageThenEmptyStats() throws Exception
    {
        page = "<html><body>Not a stats page</body></html>";
        // A page without the numbers gives code -3, followed by empty stats, in that order.
        assertEquals(Arrays.asList(streamUri + " -3", StreamStats.empty()), run());
        // With the server stopped the connection fails, and the same two calls come with code -1
        // instead.
        server.stop(0);
        assertEquals(Arrays.asList(streamUri + " -1", StreamStats.empty()), run());
    }
}
