package com.nornevan.androidclockwidgets;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receiver that listens for exact alarm permission changes.
 * Automatically reschedules widget updates when permission is granted.
 */
public class ExactAlarmPermissionReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // canScheduleExactAlarms() only exists from Android 12 (API 31), so older devices must
        // return before it is called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Not needed on older devices
            return;
        }
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && alarmManager.canScheduleExactAlarms()) {
            Log.d("ExactAlarmPermReceiver", "Exact alarm permission granted - rescheduling widget alarms");
            rescheduleWidgetAlarms(context);
        } else {
            Log.w("ExactAlarmPermReceiver", "Exact alarm permission not available");
        }
    }
    
    private void rescheduleWidgetAlarms(Context context) {
        // Trigger an immediate widget update which will reschedule alarms
        Intent updateIntent = new Intent("AUTO_UPDATE");
        // Restricting the broadcast to this package keeps it from reaching other apps' receivers.
        updateIntent.setPackage(context.getPackageName());
        context.sendBroadcast(updateIntent);
        
        // Also restart the foreground service to ensure it's running
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        // Called after the update broadcast, so the widget refresh is requested even if the
        // service is already running.
        context.startService(serviceIntent);
        
        Log.d("ExactAlarmPermReceiver", "Sent broadcast to reschedule widget alarms");
    }
}
