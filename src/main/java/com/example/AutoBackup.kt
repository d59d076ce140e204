/*
 * Runs a daily automatic backup. Settings in SharedPreferences decide whether it is enabled and
 * which SAF tree folder it writes to. schedule and cancel manage one broadcast alarm to
 * AutoBackupReceiver at RUN_HOUR:RUN_MINUTE local time. runNow checks the folder and its persisted
 * write permission, exports the database through the repository, writes the bytes as a new JSON
 * document in that folder, then prunes older files that AutoBackupPolicy picks. Every failure path
 * goes through fail, which stores the reason and posts a notification that opens MainActivity,
 * while setEnabled and forget keep the stored flag and the alarm in step.
 */
package com.example

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.data.local.AppDatabase
import com.example.data.local.BackupFileHelper
import com.example.data.repository.QestliRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * النسخة الاحتياطية التلقائية اليومية:
 *
 * 1) حفظ النسخة نفسها (بايتات BackupFileHelper) في
 *    فولدر المستخدم يختاره بـ SAF.
 * 2) جدولة يومية عند 00:15 محليًا بـ AlarmManager.
 * 3) اختيار الفولدر + زر "إيقاف ونسيان الفولدر" + تشغيل يدوي فوري.
 *
 * بعد كل حفظ بنمسح النسخ الأقدم اللي AutoBackupPolicy بيحددها للحذف.
 */
object AutoBackup {
    const val PREFS = "qestli_auto_backup"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_FOLDER = "folder_uri"
    private const val KEY_LAST_RUN = "last_run"
    private const val KEY_LAST_RESULT = "last_result"

    // وقت التشغيل اليومي بالتوقيت المحلي.
    const val RUN_HOUR = 0
    const val RUN_MINUTE = 15

    const val ALARM_ACTION = "com.example.QESTLI_AUTO_BACKUP"
    private const val REQUEST_CODE = 7201
    const val NOTIFICATION_ID = 7202

    /** The extra (true) on the failure notification's intent: MainActivity opens the backup screen. */
    const val EXTRA_OPEN_BACKUP = "qestli_open_backup"

    /**
     * Every accessor reads the same private file named PREFS, so a value written with apply is
     * seen by later reads in the same process.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * Returns null when no folder is stored, for example after forget removed the key.
     */
    fun folderUri(context: Context): Uri? =
        prefs(context).getString(KEY_FOLDER, null)?.let(Uri::parse)

    fun lastRun(context: Context): Long = prefs(context).getLong(KEY_LAST_RUN, 0L)

    /** رسالة آخر فشل تشغيل (نص عربي جاهز) — فاضية لو آخر جري تم بنجاح. */
    fun lastResult(context: Context): String =
        prefs(context).getString(KEY_LAST_RESULT, "").orEmpty()

    /** إذن الكتابة على الفولدر لسه صالح؟ */
    fun hasFolderPermission(context: Context): Boolean {
        val uri = folderUri(context) ?: return false
        // The stored URI must match a persisted grant exactly and that grant must allow writing;
        // any exception from the resolver is treated as no permission.
        return runCatching {
            context.contentResolver.persistedUriPermissions.any {
                it.uri == uri && it.isWritePermission
            }
        }.getOrDefault(false)
    }

    /** شغالة فعليًا؟ مفعّلة + معاها فولدر بإذن صالح. */
    fun isActive(context: Context): Boolean = enabled(context) && hasFolderPermission(context)

    /** اسم الفولدر المختار لعرضه للمستخدم — أحسن ما نقدر نستخرجه من treeDocumentId. */
    fun folderLabel(context: Context): String? {
        val uri = folderUri(context) ?: return null
        // getTreeDocumentId throws for a URI that is not a tree URI, and that case falls back to
        // the generic label.
        val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            ?: return "الفولدر المختار"
        // docId شكله عادةً "primary:Backups/Qestli" — الاسم الظاهر هو الجزء بعد ":".
        return docId.substringAfter(':', docId).trim().ifEmpty { "الفولدر المختار" }
    }

    fun setFolder(context: Context, uri: Uri) {
        prefs(context).edit().putString(KEY_FOLDER, uri.toString()).apply()
    }

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
        // The flag is written before scheduling because schedule returns early while enabled is
        // still false.
        if (value) schedule(context) else cancel(context)
    }

    /**
     * إيقاف ونسيان الفولدر: بيلغي الجدولة وبيمسح الـ URI —
     * الملفات اللي اتعملت قبل كده بتفضل في مكانها، ما بنمسحش حاجة.
     */
    fun forget(context: Context) {
        // Both keys change in a single edit, so a disabled state and a removed folder are stored
        // together.
        prefs(context).edit().putBoolean(KEY_ENABLED, false).remove(KEY_FOLDER).apply()
        cancel(context)
    }

    /**
     * The same request code, component and action give an equal PendingIntent each time, so cancel
     * matches the alarm that schedule set and a new schedule replaces the old alarm instead of
     * adding one.
     */
    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, AutoBackupReceiver::class.java).setAction(ALARM_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /** يضبط التنبيه الجاي عند RUN_HOUR:RUN_MINUTE بالتوقيت المحلي. */
    fun schedule(context: Context) {
        if (!enabled(context)) return
        // nextRunTime is computed from the current time, and setAndAllowWhileIdle sets a single
        // alarm rather than a repeating one.
        val triggerAt = AutoBackupPolicy.nextRunTime(
            System.currentTimeMillis(),
            RUN_HOUR,
            RUN_MINUTE,
        )
        // Failures from AlarmManager are swallowed, so schedule gives no sign when it could not
        // set the alarm.
        runCatching {
            context.getSystemService(AlarmManager::class.java)
                ?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent(context))
        }
    }

    fun cancel(context: Context) {
        runCatching {
            context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context))
        }
    }

    /**
     * كتابة النسخة في الفولدر المختار + تنظيف النسخ الأقدم.
     * بترجع true لو خلصت، وبتفشل بهدوء (مع تنبيه فقط) لو الفولدر اتشال أو الإذن اتلغى —
     * ومش بتغيّر `enabled`.
     */
    suspend fun runNow(context: Context): Boolean {
        // All later calls use the application context, not the context passed in.
        val appContext = context.applicationContext
        // Both early checks go through fail, which records the reason, notifies and returns false.
        val treeUri = folderUri(appContext) ?: return fail(appContext, "مفيش فولدر متحدد للنسخ التلقائي")
        if (!hasFolderPermission(appContext)) {
            return fail(appContext, "صلاحية الفولدر اتلغت. اختار الفولدر تاني")
        }

        return try {
            val backupJson = QestliRepository(AppDatabase.getDatabase(appContext)).exportJsonBackup()
            val fileBytes = BackupFileHelper.plainBackupBytes(backupJson)

            withContext(Dispatchers.IO) {
                val resolver = appContext.contentResolver
                // A null result from createDocument is turned into an exception by error, so the
                // catch below handles it like any other write failure. The parent is the folder's
                // document inside the tree: the provider refuses the bare tree URI.
                val fileUri = DocumentsContract.createDocument(
                    resolver,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)),
                    "application/json",
                    AutoBackupPolicy.fileName(),
                ) ?: error("createDocument returned null")
                // use closes the stream even when write throws, and a null stream also ends in
                // error.
                resolver.openOutputStream(fileUri)?.use { stream ->
                    stream.write(fileBytes)
                    stream.flush()
                } ?: error("openOutputStream returned null")

                // Pruning runs only after the new file has been written, so a failed write never
                // removes older backups.
                prune(resolver, treeUri)
            }

            // On success the run time is recorded and the last result is cleared to empty, which
            // lastResult reports as no failure.
            prefs(appContext).edit()
                .putLong(KEY_LAST_RUN, System.currentTimeMillis())
                .putString(KEY_LAST_RESULT, "")
                .apply()
            true
        } catch (e: Exception) {
            // Every exception maps to one fixed message, and the exception details are not stored.
            fail(appContext, "تعذر حفظ النسخة التلقائية في الفولدر")
        }
    }

    private fun fail(context: Context, reason: String): Boolean {
        prefs(context).edit().putString(KEY_LAST_RESULT, reason).apply()
        notifyProblem(context, reason)
        return false
    }

    /** يحذف من الفولدر النسخ اللي AutoBackupPolicy بيحددها للحذف. */
    private fun prune(resolver: ContentResolver, treeUri: Uri) {
        // Everything in prune is wrapped in runCatching, so a pruning error never makes runNow
        // fail.
        runCatching {
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri),
            )
            // Name and id are kept as pairs so that the names the policy picks can be mapped back
            // to documents.
            val entries = mutableListOf<Pair<String, String>>() // اسم → documentId
            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with a null name or id are skipped.
                    val name = cursor.getString(0) ?: continue
                    val docId = cursor.getString(1) ?: continue
                    entries += name to docId
                }
            }
            // The policy sees only names, and every entry with a chosen name is deleted, including
            // duplicates.
            val toDelete = AutoBackupPolicy.namesToDelete(entries.map { it.first }).toSet()
            if (toDelete.isEmpty()) return
            entries.filter { it.first in toDelete }.forEach { (_, docId) ->
                runCatching {
                    DocumentsContract.deleteDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, docId),
                    )
                }
            }
        }
    }

    private fun notifyProblem(context: Context, reason: String) {
        // When notifications are not allowed, the failure is still kept in prefs through fail.
        if (!BackupReminder.canNotify(context)) return
        BackupReminder.createChannel(context)
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_BACKUP, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Uses a request code separate from the alarm's REQUEST_CODE.
        val pendingIntent = PendingIntent.getActivity(
            context,
            7203,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // PRIVATE — نص عربي ثابت فقط، مفيش بيانات شخصية.
        val notification = NotificationCompat.Builder(context, BackupReminder.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("قسّطلي: النسخة التلقائية ما اتحفظتش")
            .setContentText(reason)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // The fixed NOTIFICATION_ID means a newer failure replaces the earlier notification, and
        // an error while posting it is ignored.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }
}

/*
 * Renders a settings block for daily automatic backup: a switch, a folder button and a status
 * line. Compose state is seeded from AutoBackup, and every change is written to AutoBackup before
 * that state is updated. Turning backup on goes through the system folder picker whenever no
 * folder is stored or its permission is gone, so backup is enabled only once a usable folder
 * exists.
 */
@Composable
fun AutoBackupControls() {
    val ctx = LocalContext.current
    // Seeded once when the composable enters composition; later changes made elsewhere in
    // AutoBackup are not reflected here.
    var enabled by remember { mutableStateOf(AutoBackup.enabled(ctx)) }
    var folder by remember { mutableStateOf(AutoBackup.folderLabel(ctx)) }
    var info by remember { mutableStateOf("") }

    // A cancelled picker delivers null and leaves every setting unchanged, so the switch stays
    // off.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Persisting the grant keeps the folder usable across restarts; a failure is swallowed, so
        // the folder is still saved and the permission check below picks the message.
        runCatching { ctx.contentResolver.takePersistableUriPermission(uri, flags) }
        AutoBackup.setFolder(ctx, uri)
        AutoBackup.setEnabled(ctx, true)
        folder = AutoBackup.folderLabel(ctx)
        enabled = true
        info = if (AutoBackup.hasFolderPermission(ctx)) "النسخ التلقائي شغال." else "اختار الفولدر تاني لما تقدر."
    }

    // Read on each recomposition rather than held in state, so these refresh only when something
    // else recomposes.
    val last = AutoBackup.lastRun(ctx)
    val lastResult = AutoBackup.lastResult(ctx)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = "نسخ تلقائي يوميًا",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f)
            )

            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    info = ""
                    if (!on) {
                        enabled = false
                        AutoBackup.setEnabled(ctx, false)
                    } else {
                        // A missing folder and a lost permission both open the picker; enabling
                        // then happens in the picker callback, not here.
                        if (folder == null) {
                            picker.launch(null)
                        } else if (!AutoBackup.hasFolderPermission(ctx)) {
                            picker.launch(null)
                        } else {
                            enabled = true
                            AutoBackup.setEnabled(ctx, true)
                            info = "النسخ التلقائي شغال."
                        }
                    }
                }
            )
        }

        // Changing the folder also enables backup, through the picker callback.
        OutlinedButton(onClick = { picker.launch(null) }) {
            Text(
                text = if (folder == null) "اختيار فولدر النسخ" else "تغيير الفولدر: $folder"
            )
        }

        // A stored result text wins, then the last-run time when it is positive (zero means no
        // recorded run), then a schedule hint if a folder is set, else the setup hint.
        val line = when {
            lastResult.isNotEmpty() -> lastResult
            last > 0L -> {
                val fmt = DateFormat.getDateTimeInstance().format(Date(last))
                "آخر نسخة تلقائية: $fmt"
            }
            folder != null -> "بيتحفظ كل يوم حوالي ١٢:١٥ بالليل."
            else -> "اختار فولدر مرة واحدة، والنسخة بتتحفظ كل يوم لوحدها."
        }
        Text(text = line, style = MaterialTheme.typography.bodySmall)

        // Hidden while empty.
        if (info.isNotEmpty()) {
            Text(text = info, style = MaterialTheme.typography.bodySmall)
        }
    }
}
