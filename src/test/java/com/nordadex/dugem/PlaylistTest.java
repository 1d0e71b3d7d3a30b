/*
 * Robolectric tests for loading, expanding, refreshing and saving the playlist through
 * Audio143982_PlaylistManager and the player screen, and for the Playlist class's shuffle, repeat
 * and sameness rules. Before each test a receiver records every manager broadcast in got as
 * "ACTION STATUS", so tests can compare the exact sequence a launch produces. saved() reads the
 * JSON file back into a Playlist; tests edit that file between launches to tell a loaded list from
 * a newly expanded one. leave and settle drive the activity through its lifecycle and run pending
 * work, so that saving and broadcasts have happened before anything is asserted.
 */
package com.nordadex.dugem;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.nordadex.dugem.Audio143982_PlaylistManager.*;
import static com.nordadex.dugem.DeviceHost.*;
import static com.nordadex.dugem.Playlist.AdvanceReason.*;
import static com.nordadex.dugem.Playlist.RepeatMode.*;
import static com.nordadex.dugem.Playlist.ShuffleMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist (issue 3): load, expand, refresh, shuffle, repeat, save; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The manager's action prefix; broadcasts are this prefix plus "broadcast." plus their name.
     */
    static final String M = "com.nordadex.dugem.Audio143982.PlaylistManager.";
    static final String FILE = "Audio143982_playlist.json";
    static final List<String> TITLES = Arrays.asList("Morning Tone", "Evening Tone", "Remote Track", "Live Stream");
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The saved playlist's path in the app's private files directory.
     */
    final File file = app.getFileStreamPath(FILE);
    /** "ACTION STATUS" of the manager's broadcasts */
    final List<String> got = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(M + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so got fills only when the test runs
        // that looper, for example through settle.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(EXTRA_STATUS);
                // Drops the prefix and the 10 characters of "broadcast.", so an action ending in
                // broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                got.add(i.getAction().substring(M.length() + 10) + (s != null ? " " + s : ""));
            }
        }, f);
    }

    @Test
    public void firstStartExpandsAndSavesTheListSecondStartLoadsIt() throws Exception {
        var c = launch();
        // With no file yet, the launch reports NOT_FOUND, expands the list and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), got);
        assertEquals(TITLES, rows(c.get()));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertEquals(TITLES.get(3), saved().getItem(3).title);
        leave(c);
        // Marked, so that the screen shows this title only when it loads the file.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Morning Tone", "Saved Tone"));
        got.clear();
        c = launch();
        // The second launch loads the file and does not expand, and the changed first title shows
        // that the rows come from the file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), got);
        assertEquals("Saved Tone", rows(c.get()).get(0));
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheListIsExpanded() throws Exception {
        Audio143982 a = launch().get();
        // Shuffle is turned on first so the test can check that the refresh keeps it.
        a.findViewById(R.id.indicator_shuffle).performClick();
        got.clear();
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        // The refresh item shows a ProgressBar only while the expansion runs, and loses it once
        // the expansion has been broadcast.
        assertNull(refresh.getActionView());
        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), got);
        assertNull(refresh.getActionView());
        assertEquals(SHUFFLE, saved().shuffleMode); // the expansion keeps the modes
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayersPlace() {
        Audio143982 a = launch().get();
        // Row 2 plays while the list is refreshed; afterwards the service's list must still point
        // at index 2.
        a.onItemClick(2);
        settle();
        menu(a).performIdentifierAction(R.id.refresh, 0);
        settle();
        assertEquals("PLAYLIST_EXPANDED", got.get(got.size() - 1));
        assertEquals(2, ((AudioService) services.get(AudioService.class.getName()).controller.get())
                .getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatShowReachThePlayerAndOutliveARestart() {
        var c = launch();
        Audio143982 a = c.get();
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
        // The filters are rebuilt from the activity's colour fields with SRC_IN, so they compare
        // equal to the ones the indicators carry.
        PorterDuffColorFilter on = color(a, "activeColor"), off = color(a, "inactiveColor");
        assertNotEquals(on, off);
        assertEquals(off, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(SHUFFLE, service().getShuffleMode());
        // The options menu items set the shuffle mode directly; it is turned back on before the
        // repeat checks.
        menu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(off, shuffle.getColorFilter());
        assertEquals(SEQUENTIAL, service().getShuffleMode());
        menu(a).performIdentifierAction(R.id.shuffle_mode_on, 0);
        // Each click on the repeat indicator goes OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
        // ALL_TRACKS and OFF share an icon and differ only in colour.
        Playlist.RepeatMode[] modes = {ONE_TRACK, ALL_TRACKS, OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(i < 2 ? on : off, repeat.getColorFilter());
        }
        // Two more clicks leave ALL_TRACKS, which must still be set after leaving and relaunching.
        repeat.performClick();
        repeat.performClick();
        leave(c);
        a = launch().get();
        assertEquals(on, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        repeat = a.findViewById(R.id.indicator_repeat);
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(SHUFFLE, service().getShuffleMode());
        assertEquals(ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void leavingSavesTheListWithTrackAndModesComingBackLoadsIt() throws Exception {
        var c = launch();
        Audio143982 a = c.get();
        // Row 1 is played with repeat ONE_TRACK and shuffle on.
        row(a, 1).performClick();
        menu(a).performIdentifierAction(R.id.repeat_mode_single, 0);
        a.findViewById(R.id.indicator_shuffle).performClick();
        settle();
        // The file still has no current track here; it is written only when the activity stops.
        assertEquals(-1, saved().getCurrentIndex());
        c.pause().stop();
        settle();
        Playlist pl = saved();
        assertEquals(1, pl.getCurrentIndex());
        assertEquals(ONE_TRACK, pl.repeatMode);
        assertEquals(SHUFFLE, pl.shuffleMode);
        got.clear();
        // Coming back loads the saved list and highlights row 1 again.
        c.restart().resume();
        settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), got);
        assertEquals(a.getColor(R.color.current_track), ((ColorDrawable) row(a, 1).getBackground()).getColor());
    }

    @Test
    public void aStaleOrUnreadableSavedListIsExpandedAgain() throws Exception {
        leave(launch());
        JSONObject json = new JSONObject(Files.readString(file.toPath()));
        // A timestamp 86400000 ms and one more minute in the past makes the manager report the
        // file as STALE; the changed title shows the file is not used.
        json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
        Files.writeString(file.toPath(), json.toString().replace("Morning Tone", "Old Tone"));
        got.clear();
        var c = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), got);
        assertEquals(TITLES, rows(c.get()));
        assertEquals(TITLES.get(0), saved().getItem(0).title);
        leave(c);
        // A cut-off JSON text reports ERROR_LOADING and is replaced by an expanded list of four
        // tracks.
        Files.writeString(file.toPath(), "{\"timestamp\":");
        got.clear();
        c = launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED"), got);
        assertEquals(4, saved().size());
    }

    @Test
    public void aCancelledExpansionKeepsTheOldList() {
        Playlist old = new Playlist.Builder(app).build();
        // The manager's current list before the expansion; it must remain the same object
        // afterwards.
        setCurrentPlaylist(old);
        Audio143982_PlaylistManager m = Robolectric.buildService(Audio143982_PlaylistManager.class).create().get();
        // The manager's worker looper, read by reflection so the test can hold and then release
        // its queue.
        Looper worker = ReflectionHelpers.getField(m, "mServiceLooper");
        shadowOf(worker).pause(); // the CANCEL comes while the EXPAND waits in the queue
        Intent expand = new Intent(M + "action.EXPAND", null, app, m.getClass());
        for (String k : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each of the four resource extras is built as EXTRA_PREFIX plus its name plus
            // "_RES_ID".
            expand.putExtra(EXTRA_PREFIX + k + "_RES_ID", R.array.Audio143982_track_files);
        }
        m.onStartCommand(expand, 0, 1);
        m.onStartCommand(new Intent(M + "action.CANCEL", null, app, m.getClass()), 0, 2);
        // The worker queue runs first, then the main looper delivers the broadcasts it sent.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR CANCELLED_EXPANDING", got.get(0));
        assertFalse(got.contains("PLAYLIST_EXPANDED"));
        assertSame(old, getCurrentPlaylist());
    }

    @Test
    public void offlineTheListIsBuiltFromTheTrackArrays() {
        // Without an active network the list is built from the track arrays without any broadcast,
        // the refresh item is absent, and leaving writes no file.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        var c = launch();
        assertEquals(TITLES, rows(c.get()));
        assertTrue(got.isEmpty());
        assertNull(menu(c.get()).findItem(R.id.refresh));
        leave(c);
        assertFalse(file.exists());
    }

    @Test
    public void playlistRules() {
        String[] u = {"a", "b", "c", "d", "e", "f", "g", "h"};
        Playlist.Builder b = new Playlist.Builder(app);
        // Two lists built with the same id are the same; a different id, or null, is not.
        b.id = "p";
        b.setTracks(u, u, u, u);
        Playlist pl = b.build(), same = b.build();
        b.id = "q";
        assertTrue(pl.isSame(same));
        assertFalse(pl.isSame(b.build()));
        assertFalse(pl.isSame(null));
        // Shuffled, one round through the list plays every track once.
        pl.shuffleMode = SHUFFLE;
        pl.repeatMode = ALL_TRACKS;
        // With SHUFFLE and ALL_TRACKS, eight manual next calls from a fresh shuffle visit eight
        // different indices.
        pl.shuffle();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < u.length; i++) {
            assertTrue(pl.next(MANUAL));
            assertTrue(seen.add(pl.getCurrentIndex()));
        }
        // In order, the ends wrap only with ALL_TRACKS; ONE_TRACK repeats a completed track.
        pl.shuffleMode = SEQUENTIAL;
        // SEQUENTIAL with ALL_TRACKS still set: next from 7 wraps to 0, and previous from 0 wraps
        // back to 7.
        pl.setCurrentIndex(7);
        assertTrue(pl.next(MANUAL));
        assertEquals(0, pl.getCurrentIndex());
        assertTrue(pl.previous());
        assertEquals(7, pl.getCurrentIndex());
        // ONE_TRACK: a completed track stays at 7, while a manual next at the last index fails.
        pl.repeatMode = ONE_TRACK;
        assertTrue(pl.next(COMPLETED));
        assertEquals(7, pl.getCurrentIndex());
        assertFalse(pl.next(MANUAL));
        // OFF: a completed last track does not advance, and previous at index 0 fails and keeps 0.
        pl.repeatMode = OFF;
        assertFalse(pl.next(COMPLETED));
        assertEquals(7, pl.getCurrentIndex());
        pl.setCurrentIndex(0);
        assertFalse(pl.previous());
        assertEquals(0, pl.getCurrentIndex());
    }

    static void leave(ActivityController<Audio143982> c) {
        // Settling after destroy lets the save and its broadcasts finish before the test reads the
        // file or got.
        c.pause().stop().destroy();
        settle();
    }

    Playlist saved() throws Exception {
        // Reads the saved file directly, so the result is what a later launch would load; it
        // throws if the file cannot be read.
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, FILE);
        return new Playlist(f, app);
    }

    static Menu menu(Audio143982 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static AudioService service() {
        return (AudioService) services.get(AudioService.class.getName()).controller.get();
    }

    static PorterDuffColorFilter color(Audio143982 a, String field) {
        return new PorterDuffColorFilter(ReflectionHelpers.<Integer>getField(a, field), PorterDuff.Mode.SRC_IN);
    }

    static View row(Audio143982 a, int i) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    static List<String> rows(Audio143982 a) {
        List<String> titles = new ArrayList<>();
        // getChildAt returns null past the last row, which ends the loop.
        for (int i = 0; row(a, i) != null; i++) {
            titles.add(((TextView) row(a, i).findViewById(R.id.track_item_title)).getText().toString());
        }
        return titles;
    }
}
