/*
 * Shows a switch and an opt-in dialog for a daily backup reminder, where every path that turns it
 * on goes through the local enable(). enable() records that the user was prompted and then either
 * asks for POST_NOTIFICATIONS through the launcher or turns the reminder on directly. The
 * permission callback and enable() both update the local enabled flag and BackupReminder.setEnabled
 * together, so the switch and the stored flag stay in step.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The daily backup reminder: a stored flag, whether the user was already asked, and one broadcast
 * alarm to BackupReminderReceiver at REMIND_HOUR:REMIND_MINUTE local time that posts the reminder
 * and sets the next day's alarm. The notification channel is shared with AutoBackup's failure
 * notification.
 */
object BackupReminder {
    private const val PREFS = "qestli_backup_reminder"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PROMPTED = "prompted"

    const val CHANNEL_ID = "qestli_manual_backup_daily_v1"

    // حوالي ١٢ بالليل بالتوقيت المحلي.
    const val REMIND_HOUR = 0
    const val REMIND_MINUTE = 0

    const val ALARM_ACTION = "com.example.QESTLI_BACKUP_REMINDER"
    private const val REQUEST_CODE = 7204
    const val NOTIFICATION_ID = 7205

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
        if (value) schedule(context) else cancel(context)
    }

    fun prompted(context: Context): Boolean = prefs(context).getBoolean(KEY_PROMPTED, false)

    fun markPrompted(context: Context) {
        prefs(context).edit().putBoolean(KEY_PROMPTED, true).apply()
    }

    /** Notifications are on for the app and, on Android 13+, POST_NOTIFICATIONS is granted. */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    fun createChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "النسخ الاحتياطي", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, BackupReminderReceiver::class.java).setAction(ALARM_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun schedule(context: Context) {
        if (!enabled(context)) return
        val triggerAt = AutoBackupPolicy.nextRunTime(System.currentTimeMillis(), REMIND_HOUR, REMIND_MINUTE)
        runCatching {
            context.getSystemService(AlarmManager::class.java)
                ?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent(context))
        }
    }

    fun cancel(context: Context) {
        runCatching { context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context)) }
    }

    /** Posts the reminder, which opens MainActivity on the backup screen. */
    fun notifyNow(context: Context) {
        if (!enabled(context) || !canNotify(context)) return
        createChannel(context)
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(AutoBackup.EXTRA_OPEN_BACKUP, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            context,
            7206,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("قسّطلي: وقت النسخة الاحتياطية")
            .setContentText("اعمل نسخة احتياطية للداتا واحفظها خارج الموبايل.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }
}

@Composable
fun BackupReminderControls(showPrompt: Boolean = false) {
    val context = LocalContext.current
    // remember reads the stored flag only on first composition, so later changes made elsewhere
    // are not picked up here.
    var enabled by remember { mutableStateOf(BackupReminder.enabled(context)) }
    // The dialog opens by itself only when showPrompt is true and BackupReminder.prompted returns
    // false. For example, showPrompt=true and prompted=false gives an open dialog on the first
    // frame.
    var showDialog by remember { mutableStateOf(showPrompt && !BackupReminder.prompted(context)) }
    var message by remember { mutableStateOf("") }

    // The grant result decides both the UI and the stored flag, so a denial stores false and the
    // switch moves back to off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        enabled = granted
        BackupReminder.setEnabled(context, granted)
        message = if (granted) "تم تفعيل التذكير اليومي." else "الإشعارات غير مسموحة. تقدر تفعّلها لاحقًا من إعدادات الموبايل."
    }

    // Asks for the notification permission on Android 13+ before turning the reminder on
    fun enable() {
        BackupReminder.createChannel(context)
        // The prompt is marked before any permission request, so after a denial the automatic
        // dialog does not open again.
        BackupReminder.markPrompted(context)
        // Below API 33 there is no runtime notification permission, so the else branch turns the
        // reminder on and then picks its message from canNotify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            enabled = true
            BackupReminder.setEnabled(context, true)
            message = if (BackupReminder.canNotify(context)) "تم تفعيل التذكير اليومي." else "التذكير مفعّل هنا لكن إشعارات قسّطلي مقفولة في إعدادات الموبايل."
        }
    }

    // With showPrompt set, only the dialog below can be drawn.
    if (!showPrompt) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("تذكير يومي بالنسخ الاحتياطي", modifier = Modifier.weight(1f))
                // Switching on only opens the dialog, and enabled changes later in enable()
                // or the permission callback. Switching off takes effect at once.
                Switch(checked = enabled, onCheckedChange = { if (it) showDialog = true else { enabled = false; BackupReminder.setEnabled(context, false) } })
            }
            Text("إشعار كل يوم حوالي ١٢ بالليل.", style = MaterialTheme.typography.bodySmall)
            if (AutoBackup.isActive(context)) Text("النسخ التلقائي شغال.", style = MaterialTheme.typography.bodySmall)
            if (message.isNotEmpty()) Text(message)
            if (enabled) {
                TextButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    )
                }) { Text("فتح إعدادات الإشعارات") }
            }
        }
    }

    if (showDialog) {
        // Both dismiss paths mark the user as prompted without turning the reminder on.
        AlertDialog(
            onDismissRequest = { showDialog = false; BackupReminder.markPrompted(context) },
            confirmButton = { Button(onClick = { showDialog = false; enable() }) { Text("تفعيل التذكير") } },
            dismissButton = { TextButton(onClick = { showDialog = false; BackupReminder.markPrompted(context) }) { Text("مش دلوقتي") } },
            title = { Text("عايز تذكير يومي بالنسخ؟") },
            text = { Text("هنرسل إشعار كل يوم حوالي الساعة ١٢ بالليل عشان تعمل نسخة احتياطية للداتا.") },
        )
    }
}
