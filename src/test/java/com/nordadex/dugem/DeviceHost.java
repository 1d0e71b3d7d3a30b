package com.nordadex.dugem;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: the app's real services run (one instance per
 * class, each step posted to the main thread as the system does) and media files have a length.
 * Robolectric calls install() before every test (META-INF/services names this plugin); the calls
 * reach here from ShadowDeviceContext.
 */
public class DeviceHost implements TestEnvironmentLifecyclePlugin {
    /** Length of a source that is not a WAV file on disk (assets, streams, remote files). */
    public static final int DEFAULT_LENGTH = 30_000;
    /**
     * Milliseconds that ShadowMediaPlayer takes to prepare each source.
     */
    public static final int PREPARE_DELAY = 100;

    /**
     * One per service class: started and lastStartId follow startService, and bindIntent and
     * binder come from the first bind.
     */
    static final class Running {
        final String name;
        final ServiceController<? extends Service> controller;
        boolean started;
        int lastStartId;
        Intent bindIntent;
        IBinder binder;

        Running(String name, ServiceController<? extends Service> controller) {
            this.name = name;
            this.controller = controller;
        }
    }

    /**
     * Keyed by service class name; bindings maps each client connection to the class it is bound
     * to.
     */
    static final Map<String, Running> services = new HashMap<>();
    static final Map<ServiceConnection, String> bindings = new HashMap<>();

    @Override
    public void onSetupApplicationState() {
        install();
    }

    /** Counts the tests, so that a context of an earlier one is told apart. */
    static int generation;

    public static void install() {
        generation++;
        services.clear();
        bindings.clear();
        // Every source gets a length, read from the file when it is a WAV on disk.
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHost::mediaInfo);
        // Code that checks the storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new process: the caches kept by file name start empty.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    /** Starts the player screen as the launcher does, and lets it settle. */
    static ActivityController<Audio143982> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio143982.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<Audio143982> controller = Robolectric.buildActivity(Audio143982.class, launch).setup();
        settle();
        return controller;
    }

    /** Runs the main thread, then the services' and tasks' threads and their replies, a few rounds. */
    static void settle() {
        // Five rounds of 500 ms main-looper time and 200 ms real time let worker threads run and
        // their replies reach the main thread.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static Running running(String name, Intent intent) {
        Running r = services.get(name);
        if (r == null) {
            try {
                // create() runs onCreate once; later starts and binds reuse this instance until
                // release destroys it.
                r = new Running(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + name, e);
            }
            services.put(name, r);
        }
        return r;
    }

    static ComponentName start(final Intent intent) {
        post(() -> {
            Running r = running(intent.getComponent().getClassName(), intent);
            r.started = true;
            // Start ids count from 1 for each instance.
            r.controller.get().onStartCommand(intent, 0, ++r.lastStartId);
        });
        return intent.getComponent();
    }

    static boolean stop(Intent intent) {
        final String name = intent.getComponent().getClassName();
        post(() -> stopped(services.get(name), -1));
        // Tells whether the service is running now; the stop itself runs later on the main thread.
        return services.containsKey(name);
    }

    /** stopSelf(startId) of a service: -1 stops it whatever start came last. */
    static void stopSelf(final Service service, final int startId) {
        post(() -> {
            Running r = services.get(service.getClass().getName());
            // A stopSelf from a destroyed or replaced instance is ignored.
            if (r != null && r.controller.get() == service) {
                stopped(r, startId);
            }
        });
    }

    static void stopped(Running r, int startId) {
        // A negative id always stops the service; otherwise only the latest start id does, so a
        // stop for an older start leaves it running.
        if (r != null && (startId < 0 || startId == r.lastStartId)) {
            r.started = false;
            release(r);
        }
    }

    static boolean bind(final Intent intent, final ServiceConnection connection) {
        final ComponentName name = intent.getComponent();
        // Recorded at once, so an unbind before the posted connect cancels it.
        bindings.put(connection, name.getClassName());
        post(() -> {
            if (!name.getClassName().equals(bindings.get(connection))) {
                return; // unbound before it connected
            }
            Running r = running(name.getClassName(), intent);
            // onBind runs only for the first client; later clients get the same binder.
            if (r.bindIntent == null) {
                r.bindIntent = intent;
                r.binder = r.controller.get().onBind(intent);
            }
            connection.onServiceConnected(name, r.binder);
        });
        return true;
    }

    static boolean unbind(ServiceConnection connection) {
        final String name = bindings.remove(connection);
        if (name != null) {
            post(() -> {
                Running r = services.get(name);
                if (r != null) {
                    release(r);
                }
            });
        }
        return name != null;
    }

    /** Unbinds a service that no client holds any more, and destroys it unless it is started. */
    static void release(Running r) {
        // Any remaining client keeps the service bound.
        if (bindings.containsValue(r.name)) {
            return;
        }
        if (r.bindIntent != null) {
            r.controller.get().onUnbind(r.bindIntent);
            r.bindIntent = null;
        }
        // The identity check leaves alone a newer instance registered under the same name.
        if (!r.started && services.remove(r.name) == r) {
            r.controller.destroy();
        }
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String s = ReflectionHelpers.getField(source, "dataSource");
        // A file: uri becomes its path; any other string is tried as a path.
        File file = new File(s.startsWith("file:") ? Uri.parse(s).getPath() : s);
        return new ShadowMediaPlayer.MediaInfo(file.isFile() ? wavLength(file) : DEFAULT_LENGTH,
                PREPARE_DELAY);
    }

    /** Data bytes over byte rate, from the RIFF chunks; DEFAULT_LENGTH for anything else. */
    static int wavLength(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Only the first 4096 bytes are read, so a data chunk that starts past them gives
            // DEFAULT_LENGTH.
            ByteBuffer b = ByteBuffer.wrap(in.readNBytes(4096)).order(ByteOrder.LITTLE_ENDIAN);
            if (b.limit() < 16 || !tag(b, 0).equals("RIFF") || !tag(b, 8).equals("WAVE")) {
                return DEFAULT_LENGTH;
            }
            long byteRate = 0;
            for (long pos = 12; pos + 20 <= b.limit(); ) {
                // Chunk sizes are unsigned 32-bit values.
                long size = b.getInt((int) pos + 4) & 0xffffffffL;
                if (tag(b, (int) pos).equals("fmt ")) {
                    byteRate = b.getInt((int) pos + 16) & 0xffffffffL;
                } else if (tag(b, (int) pos).equals("data") && byteRate > 0) {
                    // For example, 40000 data bytes at 8000 bytes per second give 5000 ms. A data
                    // chunk found before any fmt chunk is skipped.
                    return (int) (size * 1000 / byteRate);
                }
                // Chunks are padded to an even size.
                pos += 8 + size + (size & 1);
            }
        } catch (IOException ignore) {
        }
        return DEFAULT_LENGTH;
    }

    static String tag(ByteBuffer b, int pos) {
        return new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
    }
}
