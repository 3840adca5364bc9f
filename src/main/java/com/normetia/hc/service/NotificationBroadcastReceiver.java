/*
 * Dismisses the notification with id 111123, then walks up to 100 running tasks and moves each one
 * whose top activity belongs to this app to the front. Both steps run for every action the
 * receiver gets.
 */
package com.normetia.hc.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling comes first, so the notification is gone even if the task lookup below finds
        // nothing to bring forward.
        notificationManager.cancel(111123);

        if (action.equals("notification_clicked"))
        {

        }
        else if ( action.equals( "notification_cancelled" )){

        }

        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 tasks that the system reports are checked.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(100);

        // Bring the app's task back to the front
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // A task counts as this app's when its top activity's package matches this context's
            // package.
            if (task.topActivity.getPackageName().equals(context.getPackageName()))
                mActivityManager.moveTaskToFront(task.id, 0);

        }
    }
}
