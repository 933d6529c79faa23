/*
 * Drives AudioCacheService through download, cache hit, delete, save, load and error. It does this
 * by calling onStartCommand directly and then running each service it starts by hand. A local HTTP
 * server on the loopback address serves a four-byte tone, so downloads need no outside network.
 * Broadcasts are read in batches and cleared after each read, so every assertion sees only the
 * broadcasts since the previous one.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService started with its own intents; the services it starts are run as Android runs
 * them (their intents parcelled, then onHandleIntent), against a tone served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Shared prefix of the service's actions, broadcasts and extra keys.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.koyal.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService service;
    private String uri;

    @Before
    public void setUp() throws Exception
    {
        // External storage must read as mounted for the cache to use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and the real port is read back when the uri is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request for /tone.ogg answers with the four bytes "tone" as audio/ogg, which the
        // download test compares byte for byte.
        server.createContext("/tone.ogg", exchange ->
        {
            byte[] body = "tone".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg";
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    @Test
    public void downloadsOnceThenDeletes() throws Exception
    {
        // A first download moves the item through QUEUED, DOWNLOADING and DOWNLOADED, and the file
        // lands in the cache directory.
        start("DOWNLOAD", uri);
        runStartedServices();
        String path = service.getPath(uri);
        assertTrue(path.startsWith(service.getCacheDirPath() + "/"));
        assertEquals("tone", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), takeBroadcasts());

        // A second download of a cached uri is answered at once with READY and ALREADY_IN_CACHE,
        // and no downloader service runs.
        start("DOWNLOAD", uri);
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), takeBroadcasts());

        // The test polls for up to 500 steps of 10 ms, about five seconds, idling the main looper
        // each time until DELETED arrives.
        start("DELETE", uri);
        List<String> broadcasts = new ArrayList<>();
        for (int i = 0; i < 500 && !broadcasts.contains("DELETED"); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            broadcasts.addAll(takeBroadcasts());
        }
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), broadcasts);
    }

    @Test
    public void savedCacheLoadsBack()
    {
        // The state is set directly on the service so the save has something to write; a fresh
        // service then loads it, so the values can only come from the saved data.
        service.setPath(uri, "/somewhere/tone.ogg");
        service.setStatus(uri, CacheItem.CacheState.QUEUED);
        service.setDownloaded(uri, true);
        start("SAVE_CACHE", null);
        runStartedServices();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        start("LOAD_CACHE", null);
        runStartedServices();
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals("/somewhere/tone.ogg", item.path);
        assertTrue(item.downloaded);
        assertTrue(takeBroadcasts().containsAll(Arrays.asList("SAVED", "LOADED")));
    }

    @Test
    public void unreachableUrlIsAnError()
    {
        // With the server stopped, the download fails, and the item must end in ERROR with a
        // broadcast naming the file and a non-empty message.
        server.stop(0);
        start("DOWNLOAD", uri);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        // get() throws if no ERROR broadcast was sent, which fails the test.
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(b -> b.getAction().equals(P + "AudioCache.broadcast.ERROR")).findFirst().get();
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
    }

    private void start(String action, String fromUri)
    {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri);
        // Start id 1 stands for a single start; idling the main looper runs whatever the service
        // posted there.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service AudioCacheService started, with its intent parcelled as it would cross to
     * the system and back, and delivers their broadcasts.
     */
    private void runStartedServices()
    {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
        {
            // Writing the intent to a Parcel and reading it back copies the extras, as happens
            // when an intent crosses to the system and back.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Without the app's class loader, the app's own Parcelable extras could not be read
            // back from the parcel.
            intent.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            // The started services are told apart by component name; anything that is neither the
            // downloader nor the saver is run as the loader.
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName()))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            // Idling after each service delivers the broadcasts it queued before the next service
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The service's own broadcasts so far, as "ACTION" or "STATUS_CHANGE STATE"; the list is then
     * cleared.
     */
    private List<String> takeBroadcasts()
    {
        List<String> actions = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents())
        {
            if (b.getAction().startsWith(P + "AudioCache.broadcast."))
            {
                String action = b.getAction().substring((P + "AudioCache.broadcast.").length());
                // Status changes carry their new state, for example "STATUS_CHANGE QUEUED", so the
                // order of states can be checked.
                actions.add(action.equals("STATUS_CHANGE") ? action + " " + b.getStringExtra(P + "extra.STATUS") : action);
            }
        }
        // Clearing the list makes the next call return only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }
}
