/*
 * The daily reminder alarm's receiver (declared in the manifest): posts the backup reminder and
 * sets the alarm for the next day.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BackupReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BackupReminder.ALARM_ACTION) return
        BackupReminder.notifyNow(context)
        BackupReminder.schedule(context)
    }
}
