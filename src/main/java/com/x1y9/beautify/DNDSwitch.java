/*
 * Toggles Do Not Disturb between priority-only and all interruptions, after the
 * notification-policy permission check passes. query reports on only for the priority filter.
 * Other filters, such as alarms-only or none, therefore read as off, so a run from those states
 * switches to priority.
 */
package com.x1y9.beautify;

import com.x1y9.action.ActionBase;

import android.app.NotificationManager;
import android.content.Context;

import com.x1y9.app.App;
import com.x1y9.app.util.NumberUtils;

import java.util.Map;

public class DNDSwitch extends ActionBase {
    @Override
    public void run(Map<String, Object> args, Map<String, Object> opts) {
        if(App.checkNotificationPolicy(null, getLabel(), true)) {
            boolean on = !NumberUtils.toBoolean(query(args, opts));
            NotificationManager notificationManager = (NotificationManager)App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Turning on picks the priority filter; turning off restores all interruptions.
            notificationManager.setInterruptionFilter(on ? NotificationManager.INTERRUPTION_FILTER_PRIORITY : NotificationManager.INTERRUPTION_FILTER_ALL);
        }
    }

    @Override
    public Object query(Map<String, Object> args, Map<String, Object> opts) {
        NotificationManager notificationManager = (NotificationManager)App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY;
    }
}
