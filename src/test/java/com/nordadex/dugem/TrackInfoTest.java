/*
 * Exercises the Track info context-menu choice. trackInfo opens it and checks that a progress
 * dialog shows. infoDialog then waits, idling the main looper, until an info AlertDialog replaces
 * the progress dialog. For the live-stream row, a local HttpServer on port 8000 serves /7.html
 * with a status line. serve can hold its reply on the answer latch, so a test can cancel or
 * recreate the screen while the request is in flight; tearDown releases that latch and stops the
 * server.
 */
package com.nordadex.dugem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info (context menu): the progress dialog, the lookup task, the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Going by the expected texts, the fields read 12 listeners, 1 for online, 40 peak, 100
     * maximum, 9 unique, 128 kbps, then the song, which keeps its own comma as "Some Song, Part
     * 2".
     */
    static final String STATUS = "<html><body>12,1,40,100,9,128,Some Song, Part 2</body></html>";
    /**
     * Multi-line dialog texts are compared with lines joined by the platform separator.
     */
    static final String NL = System.getProperty("line.separator");
    HttpServer server;
    /**
     * asked opens when the server receives a request; answer lets a held server send its reply.
     */
    final CountDownLatch asked = new CountDownLatch(1);
    final CountDownLatch answer = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Counting down first releases any handler still waiting, so stopping does not sit on a
        // request for up to 10 seconds.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html with the body; a held server waits for answer before it replies. */
    void serve(final String body, final boolean hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                if (hold) {
                    // If the wait times out or is interrupted, the server replies anyway.
                    answer.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignore) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Long-press the row and choose Track info, as the list and the screen do it. */
    static Dialog trackInfo(Audio143982 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        MenuItem chosen = null;
        // All items are scanned and the last one in group 6 is kept; if there is none, chosen
        // stays null and the title check fails with a NullPointerException.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                chosen = menu.getItem(i);
            }
        }
        assertEquals("Track info", chosen.getTitle().toString());
        activity.onContextItemSelected(chosen);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The choice must show a ProgressDialog at once, before the lookup has finished.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
        // that results posted by the task get delivered; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the info dialog that follows the progress dialog. */
    static Dialog infoDialog(Dialog progress) throws InterruptedException {
        // A new latest dialog means the lookup has posted its result, and the progress dialog must
        // be closed by then.
        await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track info", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    static void assertTrackOnly(Dialog dialog, String title) {
        assertEquals(title, text(dialog, R.id.title_text));
        assertHidden(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void bundledTrackShowsTitleAndDescription() throws Exception {
        Audio143982 activity = DeviceHost.launch().get();
        Dialog dialog = infoDialog(trackInfo(activity, 0));
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("A two-second tone bundled with the app.", text(dialog, R.id.description_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_heading).getVisibility());
        assertHidden(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void liveStreamShowsSongAndServerStatus() throws Exception {
        serve(STATUS, false);
        Audio143982 activity = DeviceHost.launch().get();
        Dialog dialog = infoDialog(trackInfo(activity, 3));
        // The title adds the current song after a blank line, and the status text has five lines
        // built from the STATUS fields.
        assertEquals("Live Stream" + NL + NL + "Some Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A live stream from the network.", text(dialog, R.id.description_text));
    }

    /** Lookups that find nothing show the track alone: no stream lines. */
    @Test
    public void lookupsThatFindNothingShowTheTrackAlone() throws Exception {
        Audio143982 activity = DeviceHost.launch().get();
        // No server on the port.
        Dialog dialog = infoDialog(trackInfo(activity, 3));
        assertTrackOnly(dialog, "Live Stream");
        dialog.cancel();
        // A remote file with no embedded title.
        dialog = infoDialog(trackInfo(activity, 2));
        assertTrackOnly(dialog, "Remote Track");
        assertEquals("A file played from the network, which can be downloaded.", text(dialog, R.id.description_text));
        dialog.cancel();
        // A status page that is not seven fields.
        serve("<html><body>12,1,40</body></html>", false);
        assertTrackOnly(infoDialog(trackInfo(activity, 3)), "Live Stream");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        serve(STATUS, true);
        Audio143982 activity = DeviceHost.launch().get();
        Dialog progress = trackInfo(activity, 3);
        // The request must reach the server before the cancel, so the cancel hits a lookup that is
        // already running.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The task is captured before cancelling so that its state can be checked afterwards.
        AsyncTask<?, ?, ?> task = activity.infoLoadTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Releasing the server lets the background part end. The task must reach FINISHED without
        // producing an info dialog, so the latest dialog stays the progress one and
        // showingTrackInfo is false.
        answer.countDown();
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    /** An info dialog, and a lookup still running, come back when the screen is recreated. */
    @Test
    public void trackInfoComesBackAfterRecreation() throws Exception {
        serve(STATUS, false);
        ActivityController<Audio143982> controller = DeviceHost.launch();
        Dialog before = infoDialog(trackInfo(controller.get(), 3));
        // The recreated activity must show a new info dialog with the same content.
        controller.recreate();
        DeviceHost.settle();
        assertTrue(controller.get().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Live Stream" + NL + NL + "Some Song, Part 2", text(dialog, R.id.title_text));
        // Index 4 is the fifth status line, the bitrate.
        assertEquals("Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text).split(NL)[4]);
        dialog.cancel();
        // The bundled track's lookup is held until the screen has been recreated.
        List<Runnable> held = new ArrayList<>();
        // Tasks are queued in held instead of running, so the lookup for row 0 is still pending
        // when the screen is recreated; the executor is restored before the queued tasks are run
        // by hand.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(controller.get(), 0);
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        // The result must still arrive as an info dialog after recreation, and no progress dialog,
        // old or new, may be left showing.
        dialog = infoDialog(progress);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }
}
