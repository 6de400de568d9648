/*
 * Bound-only helper service whose binder hands callers a direct reference to the service.
 * FilterConnection uses that reference to call startForeground and stopForeground on it.
 */
package com.solvodex.nightlight.mode.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Objects;

public final class NotificationKillerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("NotificationKiller", "NotificationKiller: onBind()");
        // Each bind gets a fresh binder, all pointing at this same instance.
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("NotificationKiller", "NotificationKiller: onDestroy()");
    }

    public final class LocalBinder extends Binder {
        private final NotificationKillerService service;

        public LocalBinder(NotificationKillerService killerService) {
            Objects.requireNonNull(killerService, "killerService");
            this.service = killerService;
        }

        /**
         * Usable only for in-process binding, because the caller casts the raw IBinder to this
         * class.
         */
        public final NotificationKillerService getService() {
            return this.service;
        }
    }
}
