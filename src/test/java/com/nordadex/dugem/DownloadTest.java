/*
 * Robolectric tests that work the player screen Audio143982 through its row context menu and check
 * the AudioCacheService downloads behind it. Further tests cover AudioCacheMap eviction and the
 * loading of cache files. A local HttpServer on port 8000 serves a generated five-second WAV; its
 * Content-Type and way of delivery are set per test, and it counts every request. DeviceHost runs
 * the real services, and tests reach the running instances through DeviceHost.services. The await
 * helper polls by sleeping and idling the main looper in turns, so both background threads and
 * their posted replies move on.
 */
package com.nordadex.dugem;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static com.nordadex.dugem.CacheItem.State.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Downloads (context menu): download, download and play, cancel, delete; the cache files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The key under which row 2's download is tracked and the uri the player reports for it. Its
     * port and path match the local server's context.
     */
    static final String REMOTE = "http://example.com:8000/remote_track.wav";
    /**
     * Cache files in the files dir. OWN is merged at launch and then removed, while SHARED holds
     * the map that a later launch loads again.
     */
    static final String OWN = "Audio143982_cache.dat", SHARED = "audio_cache.dat";
    /**
     * Titles in the order the menu offers them for row 2 when it is not downloaded. DELETE is what
     * the menu offers once it is.
     */
    static final List<String> DOWNLOADS = asList("Download and play", "Download");
    static final List<String> DELETE = asList("Delete download");
    /**
     * 40000 data bytes at a byte rate of 8000 give DeviceHost.wavLength 40000 * 1000 / 8000 = 5000
     * ms, shown as "0:05".
     */
    final byte[] wav = wav(40000); // five seconds
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Frees a handler waiting in "hold" mode. The handler gives up after 10 seconds anyway.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Volatile, as the server's own threads read this and mode.
     */
    volatile String type = "audio/wav";
    /** whole; hold: 1 KB, the rest once released; cut: 1 KB, then the connection closes. */
    volatile String mode = "whole";
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/remote_track.wav", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared, so in "cut" mode the connection closes short of the
            // declared body.
            exchange.sendResponseHeaders(200, wav.length);
            try (var out = exchange.getResponseBody()) {
                // The first kilobyte is flushed in every mode, so the client's .part file grows
                // before any hold or cut.
                out.write(wav, 0, 1024);
                out.flush();
                if (mode.equals("cut")) {
                    exchange.close();
                    return;
                }
                if (mode.equals("hold")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(wav, 1024, wav.length - 1024);
            } catch (IOException | InterruptedException ignore) {
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down first, so a handler still held returns before the server stops.
        release.countDown();
        server.stop(0);
    }

    static byte[] wav(int dataBytes) {
        // 12 bytes of RIFF header, 24 of fmt chunk and 8 of data header make 44. The RIFF size is
        // the file length minus 8, for example 40036 for 40000 data bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The second 8000 is the byte rate at offset 28, which DeviceHost.wavLength reads at fmt
        // position 12 plus 16.
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putInt(0x10001).putInt(8000).putInt(8000).putInt(0x80001) // PCM, mono, 8 bits
                .put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    static <T> T service(Class<T> c) {
        // Throws NullPointerException when DeviceHost has not started or bound that service yet.
        return c.cast(DeviceHost.services.get(c.getName()).controller.get());
    }

    /** The download items (groups 11, 12, 13, 19) that the row's context menu offers. */
    static List<MenuItem> items(Audio143982 a, int position) {
        // A fresh menu filled by the activity, as a long press on the row would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, position);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (asList(11, 12, 13, 19).contains(menu.getItem(i).getGroupId())) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    static List<String> offered(Audio143982 a, int position) {
        return items(a, position).stream().map(item -> item.getTitle().toString()).collect(Collectors.toList());
    }

    static void select(Audio143982 a, int position, int group) {
        for (MenuItem item : items(a, position)) {
            if (item.getGroupId() == group) {
                // The activity must report the item as handled.
                assertTrue(a.onContextItemSelected(item));
                return;
            }
        }
        // Reached, for example, when selecting group 13 while no download is running.
        fail("not offered: " + group);
    }

    static BooleanSupplier in(AudioCacheService cache, CacheItem.State state) {
        // Polled repeatedly, reading the item's state afresh on each call.
        return () -> cache.getItem(REMOTE).state == state;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds, each sleeping 50 ms of real time and running 50 ms of main-looper
        // time. The assertion fails if the condition still does not hold after that.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The map in that file of the files dir; an empty one while there is none. */
    AudioCacheMap saved(String name) {
        try (var in = app.openFileInput(name)) {
            return AudioCacheMap.readFrom(in);
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, an IOException, which gives an empty
            // map with capacity 0 and no listener.
            return new AudioCacheMap(0, null);
        }
    }

    void write(AudioCacheMap map, String name) throws IOException {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content.
        try (var out = app.openFileOutput(name, 0)) {
            map.writeTo(out);
        }
    }

    File put(AudioCacheMap map, String name) throws IOException {
        // Placed in the map's own directory, where the map looks for its files.
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), wav).toFile();
    }

    boolean downloadNotified() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadStoresTheTrackAndSavesTheCacheFile() throws Exception {
        Audio143982 a = DeviceHost.launch().get();
        assertEquals(DOWNLOADS, offered(a, 2));
        select(a, 2, 12);
        var cache = service(AudioCacheService.class);
        // Group 12 is "Download".
        await(in(cache, DOWNLOADED));
        File file = new File(cache.getItemPath(REMOTE));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        // The shared file is written after the state changes, so it is polled rather than read
        // once.
        await(() -> saved(SHARED).isCached(REMOTE));
        assertEquals(DOWNLOADED, saved(SHARED).getState(REMOTE));
        // Once the download ends, the service has left the foreground and its notification is
        // gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(downloadNotified());
        assertEquals(DELETE, offered(a, 2));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        Audio143982 a = DeviceHost.launch().get();
        // Group 11 is "Download and play".
        select(a, 2, 11);
        AudioService player = service(AudioService.class);
        await(player::isPlaying);
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        // Lets the screen apply the service's updates before its views are read.
        idleMainLooper();
        assertEquals("Remote Track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
        // The length of the file in the cache (a stream gets another).
        assertEquals("0:05", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void cancelStopsTheDownloadAndDeleteRemovesTheFile() throws Exception {
        // Keeps the transfer open after the first kilobyte, so the cancel lands mid-download.
        mode = "hold";
        Audio143982 a = DeviceHost.launch().get();
        select(a, 2, 12);
        var cache = service(AudioCacheService.class);
        File part = new File(cache.getItemPath(REMOTE) + ".part");
        // Waiting for bytes in the .part file proves the transfer has really begun.
        await(() -> cache.getItem(REMOTE).state == DOWNLOADING && part.length() > 0);
        assertTrue(downloadNotified());
        assertEquals(asList("Cancel download"), offered(a, 2));
        // Group 13 is "Cancel download", the only item offered while the download runs.
        select(a, 2, 13);
        idleMainLooper();
        // Lets the server finish writing after the client has cancelled.
        release.countDown();
        await(in(cache, CANCELLED));
        // An empty cache directory shows that the .part file was removed.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertFalse(downloadNotified());
        assertEquals(DOWNLOADS, offered(a, 2));

        mode = "whole";
        select(a, 2, 12);
        await(in(cache, DOWNLOADED));
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());
        // Group 19 is "Delete download". It returns the item to READY and removes the file.
        select(a, 2, 19);
        await(in(cache, READY));
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(REMOTE));
        assertEquals(DOWNLOADS, offered(a, 2));
    }

    @Test
    public void liveStreamOffersNoDownloadAndOfflineDownloadDoesNothing() throws Exception {
        Audio143982 a = DeviceHost.launch().get();
        // Rows 3 and 0 get no download items at all.
        assertEquals(asList(), offered(a, 3));
        assertEquals(asList(), offered(a, 0));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        select(a, 2, 12);
        // Runs everything that could have been queued, so a request count of zero proves nothing
        // was fetched.
        DeviceHost.settle();
        assertEquals(0, requests.get());
        assertFalse(downloadNotified());
        assertFalse(service(AudioCacheService.class).hasItem(REMOTE));
        assertEquals(DOWNLOADS, offered(a, 2));
    }

    /** An HTML page in place of audio is refused; a connection lost midway leaves no part behind. */
    @Test
    public void refusedOrBrokenDownloadLeavesNoFile() throws Exception {
        // Only the first pass serves HTML. The loop switches to audio/wav, so the "cut" pass fails
        // only because the connection closes.
        type = "text/html";
        Audio143982 a = DeviceHost.launch().get();
        var cache = service(AudioCacheService.class);
        for (String serverMode : asList("whole", "cut")) {
            mode = serverMode;
            select(a, 2, 12);
            await(in(cache, ERROR));
            assertEquals(0, new File(cache.getCacheDirectory()).list().length);
            assertFalse(cache.isItemCached(REMOTE));
            type = "audio/wav";
        }
        // Exactly one request per attempt, so neither failure is retried.
        assertEquals(2, requests.get());
    }

    @Test
    public void evictionPastTheCapacityDeletesTheFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1. The listener records the key, the path and whether the deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        File file = put(map, "a.wav");
        map.setFileName("a", "a.wav");
        map.setSaved("a", true);
        // A second entry exceeds the capacity and evicts "a". The deletion is reported on another
        // thread, so it is awaited.
        map.setStatus("b", QUEUED);
        await(() -> !deleted.isEmpty());
        assertEquals(asList("a " + file.getAbsolutePath() + " true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b"));
    }

    /** A file that is not the open one loads into its map each time it is asked for. */
    @Test
    public void otherCacheFileLoadsAgainOnRequest() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus(REMOTE, QUEUED);
        write(other, "other.dat");
        // The action and extra name the cache file that the service should load.
        Intent load = new Intent("com.nordadex.dugem.AudioCache.action.LOAD_CACHE", null, app,
                AudioCacheService.class).putExtra("com.nordadex.dugem.extra.FILENAME", "other.dat");
        app.startService(load);
        await(() -> AudioCacheService.getCache("other.dat") != null);
        // Lets the first load finish before the file changes on disk.
        DeviceHost.settle();
        other.setStatus("second", QUEUED);
        write(other, "other.dat");
        app.startService(load);
        // A second start reads the file again, so the newly written "second" entry appears.
        await(() -> AudioCacheService.getCache("other.dat").contains("second"));
    }

    /** The screen's own file is merged once; the shared file is saved and loaded by a new process. */
    @Test
    public void ownCacheFileMergedOnceAndSharedFileLoadedAgain() throws Exception {
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setFileName(REMOTE, "remote_track.wav");
        own.setSaved(REMOTE, true);
        own.setStatus(REMOTE, DOWNLOADED);
        write(own, OWN);
        // The downloaded file itself, placed where the merged entry will point.
        put(own, "remote_track.wav");

        var c = DeviceHost.launch();
        var cache = service(AudioCacheService.class);
        // Waits for the merge and for the OWN file to be deleted.
        await(() -> cache.isItemCached(REMOTE) && !app.getFileStreamPath(OWN).exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, OWN));
        assertEquals(DELETE, offered(c.get(), 2));
        // Tearing the screen down is what saves the SHARED file.
        c.pause().stop().destroy();
        await(() -> saved(SHARED).isCached(REMOTE));

        // Clearing the static caches acts as a new process, as DeviceHost.install does before each
        // test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // OWN is written again with an extra entry. As it is marked not found, it is not merged
        // again, so "other" never appears.
        own.setSaved("other", true);
        write(own, OWN);
        c = DeviceHost.launch();
        var again = service(AudioCacheService.class);
        await(() -> again.isItemCached(REMOTE));
        // The state now comes from the SHARED file alone.
        assertEquals(DOWNLOADED, again.getItem(REMOTE).state);
        assertFalse(again.hasItem("other"));
        assertEquals(DELETE, offered(c.get(), 2));
    }
}
