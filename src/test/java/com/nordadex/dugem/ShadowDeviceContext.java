package com.nordadex.dugem;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Every Context (Activity, Service, Application, a sent service PendingIntent) reaches ContextImpl:
 * explicit service intents go to DeviceHost's real services; the rest stays with Robolectric.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {
    /** A context of an earlier test, reached late from its worker threads, starts nothing. */
    private final int generation = DeviceHost.generation;

    /**
     * An intent with no component, or one from a context made under an earlier
     * DeviceHost.generation, stays with Robolectric.
     */
    private boolean local(Intent service) {
        return service.getComponent() == null || generation != DeviceHost.generation;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return local(service) ? super.startService(service) : DeviceHost.start(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        // Routed like startService.
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return local(service) ? super.stopService(service) : DeviceHost.stop(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return local(service) ? super.bindService(service, conn, flags)
                : DeviceHost.bind(service, conn);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        // DeviceHost.unbind tells whether it held the connection; only connections it does not
        // know go to Robolectric.
        if (!DeviceHost.unbind(conn)) {
            super.unbindService(conn);
        }
    }

    /**
     * stopSelf ends the service as the system does once its last start is handled. IntentService
     * gets this shadow too: Robolectric casts the shadow of any Service to the one of Service.
     */
    @Implements(Service.class)
    public static class ShadowDeviceService extends ShadowService {
        @RealObject
        Service service;

        @Implementation
        @Override
        protected void stopSelf() {
            // super first keeps ShadowService's own stopped state. -1 is what the framework's
            // stopSelf() passes, a stop that ignores later starts.
            super.stopSelf();
            DeviceHost.stopSelf(service, -1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            DeviceHost.stopSelf(service, startId);
        }
    }

    /**
     * Declared for IntentService as well, so that class gets the stopSelf handling too.
     */
    @Implements(IntentService.class)
    public static class ShadowDeviceIntentService extends ShadowDeviceService {
    }

    /**
     * The device's managed dialogs: Robolectric's ShadowActivity keeps its own map, whose
     * removeDialog does not dismiss and which is neither saved nor restored with the screen.
     */
    @Implements(Activity.class)
    public static class ShadowDeviceActivity extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form runs the two-argument one with null args, as Activity does.
            reflector(DirectDialogs.class, real).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own code, not ShadowActivity's map, so the dialogs live in
            // the Activity's managed state.
            return reflector(DirectDialogs.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DirectDialogs.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DirectDialogs.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
