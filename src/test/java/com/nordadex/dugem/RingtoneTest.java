/*
 * Drives the activity's row context menu and checks how a track becomes the alarm, notification or
 * ringtone sound. Each test launches the screen with DeviceHost and picks a menu item by its group
 * id through item. It calls DeviceHost.settle() before checking results, then uses assertSet to
 * compare the copied file in the public folder, the last MediaStore insert and the default sound
 * URI. Storage permission is granted before every test, and tests that need refusals deny it or
 * the write-settings app op themselves. The remote test owns an HTTP server on port 8000, which
 * tearDown stops.
 */
package com.nordadex.dugem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Set a track as ringtone, notification or alarm sound (context menu), its permission steps and refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    final Context app = RuntimeEnvironment.getApplication();
    HttpServer server;

    @Before
    public void setUp() {
        // Granted here so the plain path reaches the copy without a prompt;
        // writeSettingsIsAskedThenSoundIsSet and refusals revoke it to exercise the request flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only remoteTrackAsRingtone creates a server, so other tests leave it null; stopping with
        // delay 0 frees port 8000 for later tests in the run.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void alarmSoundIsSetFromContextMenu() throws Exception {
        Audio143982 activity = DeviceHost.launch().get();
        // Row 0 is the bundled Morning Tone and group 3 is the alarm choice, as the assertions
        // below show.
        activity.onContextItemSelected(item(activity, 0, 3));
        DeviceHost.settle();
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_a.wav", "audio/tone_a.wav");
        assertEquals("Morning Tone is now your alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSettingsIsAskedThenSoundIsSet() throws Exception {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored and storage denied, the choice must pass both
        // permission steps in order: first the settings dialog, then the runtime storage request.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio143982 activity = DeviceHost.launch().get();
        activity.onContextItemSelected(item(activity, 0, 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // Accepting must start the system write-settings screen for this package; the looper is
        // idled so the click's posted work runs before the started activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.nordadex.dugem"), settings.intent.getData());
        // While the user is still on the settings screen, nothing may be registered in
        // DeviceHost.services under SetRingtoneService's class name.
        assertFalse(DeviceHost.services.containsKey(SetRingtoneService.class.getName()));

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so on return the activity goes on to ask
        // for storage rather than showing the dialog again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow grants the permission before the callback reports it granted, so any later
        // check agrees; group 2 ends up as the notification sound.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DeviceHost.settle();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_a.wav",
                "audio/tone_a.wav");
    }

    /** The remote file is fetched; while the server has no such file nothing is set and the user is told. */
    @Test
    public void remoteTrackAsRingtone() throws Exception {
        // A one-element array lets the server lambda read a flag that the test flips between the
        // two attempts.
        final boolean[] present = {false};
        final byte[] track = asset("audio/tone_b.wav");
        // If port 8000 is still taken, binding is retried every 500 ms, and the BindException is
        // rethrown when attempt index 100 fails, about 50 seconds in.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (java.net.BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/remote_track.wav", exchange -> {
            byte[] body = present[0] ? track : new byte[0];
            // A missing file answers 404 with length -1, which tells HttpServer there is no body;
            // the empty array written after it adds nothing.
            exchange.sendResponseHeaders(present[0] ? 200 : 404, present[0] ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio143982 activity = DeviceHost.launch().get();
        activity.onContextItemSelected(item(activity, 2, 1));
        DeviceHost.settle();
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // The failed download must leave neither a MediaStore insert nor a default ringtone.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        present[0] = true;
        activity.onContextItemSelected(item(activity, 2, 1));
        DeviceHost.settle();
        // The served bytes are tone_b.wav, but the copy is named after the URL's last segment,
        // remote_track.wav.
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "remote_track.wav",
                "audio/tone_b.wav");
    }

    @Test
    public void refusals() throws Exception {
        Audio143982 activity = DeviceHost.launch().get();
        // Row 3 is the live stream; this refusal comes at once, without settle.
        activity.onContextItemSelected(item(activity, 3, 3));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // Storage state is checked on each choice; it is remounted right after so that later steps
        // are not refused for this reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(activity, 0, 3));
        assertEquals("Unable to set the alarm sound: external storage is not available.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone item is taken while the phone type still allows it. After the switch to
        // PHONE_TYPE_NONE, the rebuilt menu drops group 1 but keeps group 2, and choosing the
        // earlier item is refused with the wifi message.
        MenuItem ringtone = item(activity, 0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(activity, 0, 1));
        assertNotNull(item(activity, 0, 2));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(item(activity, 0, 3));
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        // A denied storage request must stop the alarm path entirely: no insert, no default alarm
        // and no copied file.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        DeviceHost.settle();
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "tone_a.wav").exists());
    }

    /** The row's context menu as the list builds it, and its item of the group (null when not offered). */
    static MenuItem item(Audio143982 activity, int position, int group) {
        // A fresh menu is built on each call, so it reflects the current phone type; the first
        // item of the group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The copy is in the public folder and the default sound of the type is its MediaStore record. */
    void assertSet(int type, String folder, String name, String asset) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(asset(asset), Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is checked, because earlier choices in the same test may already
        // have inserted rows.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        // Only the flag for the requested type may be true; for TYPE_NOTIFICATION that means
        // IS_ALARM false, IS_RINGTONE false and IS_NOTIFICATION true.
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) == (type == RingtoneManager.TYPE_ALARM)
                && values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) == (type == RingtoneManager.TYPE_RINGTONE)
                && values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) == (type == RingtoneManager.TYPE_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The expected default is the insert's table URI with the insert count as row id, so it
        // ends in "/1" after one insert and in "/2" after two.
        assertEquals(inserts.get(inserts.size() - 1).getUri() + "/" + inserts.size(), String.valueOf(sound));
    }

    static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
