/*
 * Robolectric tests that drive the player screen launched by DeviceHost and check the AudioService
 * state and what the screen shows after each action. Actions go through small helpers: click and
 * tap perform a click and then advance the main looper 300 ms, menu builds a row's context menu
 * the way a long-press does, and share captures the ACTION_SEND intent from the options menu. The
 * timed checks depend on the playback position moving with the main looper clock that idle
 * advances. assertPlaying and assertStopped group the state, title, play/pause visibility and row
 * highlight checks, so each test reads as a sequence of actions and expected states.
 */
package com.nordadex.dugem;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play, pause, stop, next, previous, seek, rewind and share through the player screen and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The source of row 2: the shared text must contain it, the cache keys its stored progress by
     * it, and the failure test makes ShadowMediaPlayer throw for it.
     */
    static final String REMOTE = "http://example.com:8000/remote_track.wav";

    /**
     * JUnit creates a new instance for each test, so every test starts from a freshly launched
     * player.
     */
    Audio143982 a = DeviceHost.launch().get();

    static void idle(long ms) {
        // Advances the main looper clock by ms and runs every task that falls due in that time,
        // both the service's posted work and the screen's periodic updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    AudioService svc() {
        // The AudioService instance that DeviceHost keeps in its services map, looked up by class
        // name.
        return (AudioService) DeviceHost.services.get(AudioService.class.getName()).controller.get();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    View row(int i) {
        // The rows are the children of the recycler's first child; getChildAt returns null for an
        // index past the last row.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
    }

    /** The row marked as the current track. */
    int selected() {
        // Stays -1 when no row has the current_track colour; if several rows had it, the last one
        // would win. Only the four shipped rows are checked.
        int found = -1;
        for (int i = 0; i < 4; i++) {
            Drawable d = row(i).getBackground();
            if (d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == a.getColor(R.color.current_track)) {
                found = i;
            }
        }
        return found;
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // 300 ms gives the service time to act on the command and the screen time to redraw before
        // the test asserts.
        idle(300);
    }

    void tap(int i) {
        row(i).performClick();
        idle(300);
    }

    /** The app's long-press path: the row builds its context menu through the adapter's listener. */
    Menu menu(int i) {
        // createContextMenu calls the row's context menu listener, so the items are exactly the
        // ones a long-press would show.
        ContextMenuBuilder m = new ContextMenuBuilder(a);
        row(i).createContextMenu(m);
        return m;
    }

    static MenuItem item(Menu m, int group) {
        // Returns the first item in the group, or null when the menu has none, which offered
        // treats as "not offered".
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).getGroupId() == group) {
                return m.getItem(i);
            }
        }
        return null;
    }

    /** Which of the groups 14..18 the row's context menu offers, e.g. "14" or "16,17,18". */
    String offered(int i) {
        Menu m = menu(i);
        StringBuilder s = new StringBuilder();
        for (int g = 14; g <= 18; g++) {
            if (item(m, g) != null) {
                // The comma goes only before the second and later groups, so groups 16, 17 and 18
                // give "16,17,18".
                s.append(s.length() > 0 ? "," : "").append(g);
            }
        }
        return s.toString();
    }

    void context(int i, int group) {
        // True means the activity handled the item; the idle then lets the resulting service
        // command take effect.
        assertTrue(a.onContextItemSelected(item(menu(i), group)));
        idle(300);
    }

    String share() {
        // Clicks the share item of the options menu and reads back the intent the activity
        // started, after checking that it is a send.
        shadowOf(a).clickMenuItem(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, svc().getState());
        // Compares against the playlist item at index, so a wrong track fails here even if the
        // title matched.
        assertEquals(svc().getPlaylist().getItem(index), svc().getCurrentItem());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The highlighted row must be the one that is playing.
        assertEquals(index, selected());
    }

    /**
     * The title is "" after a normal stop and an "Unable to play" message after a failure; in both
     * cases the time, seek bar and buttons reset.
     */
    void assertStopped(String title) {
        assertEquals(AudioService.State.Stopped, svc().getState());
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapRowPlaysAndTheControlsFollow() {
        tap(1);
        assertPlaying(1, "Evening Tone");
        // Row 1 has a 30 s length, shown as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        Notification playing = shadowOf(svc()).getLastForegroundNotification();
        assertEquals("Evening Tone", playing.extras.getString(Notification.EXTRA_TITLE));
        idle(2500);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(DeviceHost.DEFAULT_LENGTH, bar.getMax());
        // After 2500 ms of playback the bar is past 2000 and the clock shows 0:02, since whole
        // seconds are shown and the half second is dropped.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        tap(0);
        idle(2000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, svc().getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // The position at the moment of pausing; after resuming it must not be lower, so playback
        // continues rather than restarting.
        int at = svc().getCurrentPosition();
        idle(500); // the current time blinks while paused
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying(0, "Morning Tone");
        assertTrue(svc().getCurrentPosition() >= at);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertPlaying(1, "Evening Tone");
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");
        // Stop is an options menu item, not a button; after it the service also leaves the
        // foreground.
        shadowOf(a).clickMenuItem(R.id.stop);
        idle(300);
        assertStopped("");
        assertTrue(shadowOf(svc()).isForegroundStopped());

        // Another list in the player: next and previous only move this list's selection.
        Playlist other = new Playlist.Builder(a).build();
        // The new list is not the one the service is playing, so next and previous only move its
        // highlight, without starting playback.
        svc().setPlaylist(other);
        click(R.id.next);
        assertEquals(1, selected());
        click(R.id.prev);
        assertEquals(0, selected());
        assertEquals(AudioService.State.Stopped, svc().getState());
        assertNull(svc().getCurrentItem());
    }

    @Test
    public void seekBarDragAndContextRewindMoveThePlayer() {
        tap(0);
        idle(1000);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // A drag reaches the listener as the framework's touch handling calls it: fromUser true.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, 20000),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        // idle(0) runs only the tasks already due, so the seek is handled without playback moving
        // on.
        idle(0);
        // The position must land within 100 ms of the dragged value.
        assertTrue(Math.abs(svc().getCurrentPosition() - 20000) < 100);
        assertEquals("0:20", text(R.id.time_current));
        idle(2000);
        assertEquals("0:21", text(R.id.time_current));

        // Group 18 rewinds the playing row to the start without stopping it: position near zero,
        // time 0:00, bar 0.
        context(0, 18);
        assertTrue(svc().getCurrentPosition() <= 300);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar.getProgress());
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void menuShareNamesThePlayingOrChosenTrack() {
        tap(2);
        assertTrue(svc().isLoaded());
        // The shared text is "Listening to " plus the track title and its source.
        assertEquals("Listening to Remote Track " + REMOTE, share());
        shadowOf(a).clickMenuItem(R.id.stop);
        idle(300);
        // After stopping, the text still names the last chosen track.
        assertEquals("Listening to Remote Track " + REMOTE, share());
    }

    @Test
    public void contextPlayPauseStopRewindOfferedWhereTheyAct() {
        // A stopped row offers only group 14, which starts playback; a playing row offers 16 to
        // pause, 17 to stop and 18 to rewind; a paused row offers 15 to resume instead of 16.
        assertEquals("14", offered(0));
        context(0, 14);
        assertPlaying(0, "Morning Tone");
        assertEquals("16,17,18", offered(0));
        // Other rows are unaffected by the playing one and still offer only 14.
        assertEquals("14", offered(1));
        context(0, 16);
        assertEquals(AudioService.State.Paused, svc().getState());
        assertEquals("15,17,18", offered(0));
        context(0, 15);
        assertPlaying(0, "Morning Tone");
        context(0, 17);
        assertStopped("");
        assertEquals("14", offered(0));

        // A stored position of a track that is not loaded: Rewind resets it.
        AudioCacheService cache = (AudioCacheService) DeviceHost.services.get(AudioCacheService.class.getName()).controller.get();
        // A stored progress of 5000 for a row that is not loaded is enough for rewind to be
        // offered on it; the rewind sets that progress to 0, and the option goes away again.
        cache.setItemProgress(REMOTE, 5000);
        assertEquals("14,18", offered(2));
        context(2, 18);
        assertEquals(0, cache.getItem(REMOTE).progress);
        assertEquals("14", offered(2));
    }

    @Test
    public void repeatModesAtATracksEnd() {
        tap(2); // OFF: the next track follows, and after the last one the player stops
        // One track length plus 500 ms makes sure the track has ended and the next one has
        // started.
        idle(DeviceHost.DEFAULT_LENGTH + 500);
        assertPlaying(3, "Live Stream");
        idle(DeviceHost.DEFAULT_LENGTH + 500);
        // With OFF, the end of the last row stops the player and clears the title.
        assertStopped("");

        click(R.id.indicator_repeat); // ONE_TRACK
        tap(1);
        idle(DeviceHost.DEFAULT_LENGTH + 500);
        assertPlaying(1, "Evening Tone");
        // ONE_TRACK starts the same track again from the beginning, so the position is below one
        // second.
        assertTrue(svc().getCurrentPosition() < 1000);

        click(R.id.indicator_repeat); // ALL_TRACKS
        tap(3);
        idle(DeviceHost.DEFAULT_LENGTH + 500);
        // ALL_TRACKS wraps from the last row to row 0.
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void nextAndPreviousAtTheEndsAndInShuffleOrder() {
        tap(3);
        // With OFF, next on the last row and previous on the first row keep the same track
        // playing.
        click(R.id.next);
        assertPlaying(3, "Live Stream");
        tap(0);
        click(R.id.prev);
        assertPlaying(0, "Morning Tone");
        // Each click moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS, so two clicks
        // reach ALL_TRACKS, where both ends wrap.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat); // ALL_TRACKS
        click(R.id.prev);
        assertPlaying(3, "Live Stream");
        click(R.id.next);
        assertPlaying(0, "Morning Tone");

        click(R.id.indicator_shuffle);
        // The shuffle order is read after shuffle is turned on, because the checks follow that
        // order: next goes to the following entry, next then previous comes back, and a track's
        // end also advances along it.
        List<Integer> order = svc().getPlaylist().shuffleOrder;
        Playlist list = svc().getPlaylist();
        tap(order.get(0));
        click(R.id.next);
        assertPlaying(order.get(1), list.getItem(order.get(1)).title);
        click(R.id.next);
        click(R.id.prev);
        assertPlaying(order.get(1), list.getItem(order.get(1)).title);
        idle(DeviceHost.DEFAULT_LENGTH + 500);
        assertPlaying(order.get(2), list.getItem(order.get(2)).title);
    }

    @Test
    public void aSourceThatFailsShowsTheErrorAndStops() {
        // Setting the remote source now throws, so the player stops at once and shows the error
        // with the track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        tap(2);
        assertStopped("Unable to play Remote Track");

        // Every source from here gets DeviceHost's normal media info plus an error 500 ms into
        // playback, so the track first plays and then stops with an error within the next second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = DeviceHost.mediaInfo(source);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(0);
        assertPlaying(0, "Morning Tone");
        idle(1000);
        assertStopped("Unable to play Morning Tone");
    }
}
