/*
 * Schedules and cancels repeating alarms that broadcast an action to MOCACoreReceiver. Scheduling
 * returns the PendingIntent that cancelBroadcast later needs.
 */
package com.dortaro.moca.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.utils.logger.MLog;

public final class AlarmScheduler {
    public AlarmScheduler() {
    }

    public static PendingIntent scheduleBroadcastEvery(@NonNull Context context, @NonNull String action, long intervalMs) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MOCACoreReceiver.class);
        intent.setAction(action);
        // Every action uses request code 0, but Intent matching includes the action, so each
        // action gets its own PendingIntent. Scheduling the same action again updates that
        // PendingIntent and replaces the earlier alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(alarmMgr == null) {
            MLog.e("Failed to schedule an alarm for " + action);
            // Callers get null when no AlarmManager is available, and then have nothing to cancel.
            alarmIntent = null;
        } else {
            // The first alarm is one interval from now, and the alarm repeats every interval.
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, intervalMs, alarmIntent);
        }

        return alarmIntent;
    }

    public static void cancelBroadcast(@NonNull Context context, @NonNull PendingIntent alarmIntent) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmMgr == null) {
            MLog.e("Failed to cancel alarm " + alarmIntent.toString());
        } else {
            alarmMgr.cancel(alarmIntent);
        }
    }
}
