/*
 * The daily alarm's receiver (declared in the manifest): runs the automatic backup off the main
 * thread and then sets the alarm for the next day, whatever the run's result.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoBackupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AutoBackup.ALARM_ACTION) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AutoBackup.runNow(context)
                AutoBackup.schedule(context)
            } finally {
                pending.finish()
            }
        }
    }
}
