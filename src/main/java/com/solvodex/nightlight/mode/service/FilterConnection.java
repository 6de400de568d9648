/*
 * One-shot connection that FilterService uses to enter the foreground. On connect it promotes
 * FilterService with its notification, optionally hides that notification through
 * NotificationKillerService, and then unbinds itself and clears FilterService's stored connection.
 */
package com.solvodex.nightlight.mode.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Objects;

import com.app.prefs.util.PrefsHelper;

public final class FilterConnection implements ServiceConnection {
    private final FilterService filterService;

    public FilterConnection(FilterService filterService) {
        Objects.requireNonNull(filterService, "filterService");
        this.filterService = filterService;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            this.filterService.startForeground(this.filterService.getPid(), this.filterService.buildNotification());
            if (!PrefsHelper.getPreferences(this.filterService).getBoolean("always_show_notif", true)) {
                // The cast expects the binder to be NotificationKillerService.LocalBinder; any
                // failure here is caught below. The killer service then posts under the same
                // notification id and removes that id with stopForeground(true).
                NotificationKillerService service = ((NotificationKillerService.LocalBinder) iBinder).getService();
                service.startForeground(this.filterService.getPid(), this.filterService.buildNotification());
                service.stopForeground(true);
            }
            // Unbinding straight after connecting is why onServiceDisconnected has nothing to do.
            this.filterService.unbindService(this.filterService.getConnection());
            this.filterService.setConnection(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
