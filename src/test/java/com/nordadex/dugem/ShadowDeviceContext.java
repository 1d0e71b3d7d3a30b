package com.nordadex.dugem;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * Every Context (Activity, Service, Application, a sent service PendingIntent) reaches ContextImpl:
 * explicit service intents go to DeviceHost's real services; the rest stays with Robolectric.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return service.getComponent() == null ? super.startService(service) : DeviceHost.start(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return service.getComponent() == null ? super.stopService(service) : DeviceHost.stop(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return service.getComponent() == null ? super.bindService(service, conn, flags)
                : DeviceHost.bind(service, conn);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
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

    @Implements(IntentService.class)
    public static class ShadowDeviceIntentService extends ShadowDeviceService {
    }
}
