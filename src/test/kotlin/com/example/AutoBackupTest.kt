/*
 * These tests check daily automatic backup and the daily backup reminder in Robolectric.
 * FolderDocumentsProvider backs a tree URI with a real cache folder. PickerRegistry answers
 * AutoBackupControls' folder picker with that URI, so each backup lands as a real file. Each test
 * fires the single scheduled alarm through the shadow AlarmManager and waits for its work. It then
 * checks the file that was written, the pruning of old backups, and that the next alarm was set.
 * Every test starts with an emptied database holding one customer, so a backup's contents can be
 * recognised by that name.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.os.BundleCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.AppDatabase
import com.example.data.model.Customer
import com.example.data.repository.QestliRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A real folder behind the documents protocol that DocumentsContract speaks (create and delete
 * through call, children through query, files through openFile); document ids are file names and
 * the parent's id is read from its URI as a documents provider does. Robolectric routes query to
 * the old five-argument form, which DocumentsProvider itself refuses, hence a plain provider.
 */
class FolderDocumentsProvider : ContentProvider() {
    /**
     * AUTHORITY must match the authority the test builds its tree URI with. folder is shared
     * companion state and must be assigned before the provider serves any call.
     */
    companion object { const val AUTHORITY = "com.example.test.documents"; lateinit var folder: File }
    /**
     * The document id comes from the URI. "root" means the folder itself, and any other id is a
     * file of that name directly inside it, so ids are flat file names.
     */
    private fun file(uri: Uri) = DocumentsContract.getDocumentId(uri).let { if (it == "root") folder else File(folder, it) }
    /**
     * Only the create and delete document methods are handled. Any other method returns an empty
     * Bundle.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // The caller must pass the parent or target URI under the "uri" extra, or this line
        // throws.
        val uri = BundleCompat.getParcelable(extras!!, "uri", Uri::class.java)!!
        return Bundle().apply {
            when (method) {
                "android:createDocument" -> {
                    // createNewFile leaves an existing file of the same name untouched, and that
                    // name's URI is still returned.
                    val name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!
                    File(file(uri), name).createNewFile()
                    // The returned URI uses the file name as its document id, so later openFile
                    // and deleteDocument calls find the same file through file(uri).
                    putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name))
                }
                "android:deleteDocument" -> file(uri).delete()
            }
        }
    }
    /**
     * Selection and sort order are ignored. Every projected column of a row is filled with the
     * file name, so document id and display name agree. For example, projection [document_id,
     * _display_name] gives ["notes.txt", "notes.txt"] for notes.txt.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection!!).apply { file(uri).listFiles()!!.forEach { f -> addRow(projection.map { f.name }) } }
    /**
     * parseMode turns the requested mode string, such as "w" or "rw", into open flags for the
     * resolved file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    /**
     * No MIME type is given, and insert, delete and update do nothing. Only the document calls
     * above are served.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AutoBackupTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These are getters, so every use looks up the shadow of the current system service.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // With the permission granted, the app's notifications are posted and the shadow
        // NotificationManager can see them.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val db = AppDatabase.getDatabase(context)
        // Room refuses queries on the main thread, which the Robolectric test thread is, so the
        // reset and seeding run on IO.
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            QestliRepository(db).saveCustomer(Customer(fullName = "Mona", phone = "0100"))
        }
    }

    /**
     * hasClickAction picks the button and skips plain text nodes that carry the same label.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Fires the next alarm and waits until its receiver has finished. */
    private fun fireAlarm(until: () -> Boolean) {
        // single() needs exactly one scheduled alarm; none or several fail here.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // This loop runs up to 500 rounds of idling the main looper and sleeping 10 ms, a bit over
        // five seconds. The sleep gives work finishing off the main thread time to end.
        repeat(500) { shadowOf(android.os.Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(10) }
        // The message carries the last recorded result to show why the run did not finish.
        throw AssertionError("the alarm's work never finished: " + AutoBackup.lastResult(context))
    }

    @Test
    fun chosenFolderGetsDailyBackupAndOldOnesArePruned() {
        FolderDocumentsProvider.folder = File(context.cacheDir, "Backups").apply { mkdirs() }
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        // The eight old backups are named by date, 2020-01-01 to 2020-01-08, so name order is age
        // order. The two oldest are the ones expected to be pruned.
        val old = (1..8).map { File(FolderDocumentsProvider.folder, "Qestli-auto-2020-01-0${it}_00-15-00.json").apply { writeText("{}") } }
        val other = File(FolderDocumentsProvider.folder, "notes.txt").apply { writeText("keep") }
        // The picker hands back the tree URI of "root", which is the cache folder.
        val registry = PickerRegistry().apply { answer = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root") }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { AutoBackupControls() }
        }
        // Choosing the folder should enable auto backup and schedule its alarm. The next line
        // waits for the status text that confirms this.
        click("اختيار فولدر النسخ")
        compose.waitUntil { compose.onAllNodes(hasText("النسخ التلقائي شغال.")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(AutoBackup.isActive(context))
        val alarm = alarms.scheduledAlarms.single()
        // The first run is due at the next 00:15 after now.
        assertEquals(AutoBackupPolicy.nextRunTime(System.currentTimeMillis(), 0, 15), alarm.triggerAtTime)

        // Both conditions are needed: the run has been recorded and the next day's alarm has been
        // set.
        fireAlarm { AutoBackup.lastRun(context) > 0 && alarms.scheduledAlarms.isNotEmpty() }
        // Exactly one new auto-backup file must appear among the folder's files.
        val written = FolderDocumentsProvider.folder.listFiles()!!.filter { it.name.startsWith("Qestli-auto-") && it !in old }.single()
        assertTrue(written.readText().contains("Mona"))
        // The new file and the six newest old ones stay; other files are never touched.
        assertEquals(old.drop(2), old.filter { it.exists() })
        assertTrue(other.exists())
        assertEquals("", AutoBackup.lastResult(context))

        // The folder's permission is gone: the next run fails with the notification that opens the backup screen.
        context.contentResolver.releasePersistableUriPermission(registry.answer!!, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // After the permission is released, this second firing relies on the alarm the successful
        // run set up.
        fireAlarm { notifications.allNotifications.isNotEmpty() }
        val failure = notifications.getNotification(AutoBackup.NOTIFICATION_ID)
        assertEquals("صلاحية الفولدر اتلغت. اختار الفولدر تاني", shadowOf(failure).contentText)
        assertEquals(BackupReminder.CHANNEL_ID, failure.channelId)
        // The notification's tap intent carries EXTRA_OPEN_BACKUP set to true.
        assertTrue(shadowOf(failure.contentIntent).savedIntent.getBooleanExtra(AutoBackup.EXTRA_OPEN_BACKUP, false))
    }

    @Test
    fun nextRunIsTheComingRunTimeNeverNow() {
        // at() builds epoch milliseconds in the system default zone.
        fun at(day: Int, hour: Int, minute: Int) =
            java.time.LocalDateTime.of(2026, 3, day, hour, minute).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // At 00:14 the next run is 00:15 the same day.
        assertEquals(at(10, 0, 15), AutoBackupPolicy.nextRunTime(at(10, 0, 14), 0, 15))
        // At exactly 00:15 the run goes to the next day, never to now.
        assertEquals(at(11, 0, 15), AutoBackupPolicy.nextRunTime(at(10, 0, 15), 0, 15))
        // At 23:59 the next run is 00:15 the next day.
        assertEquals(at(11, 0, 15), AutoBackupPolicy.nextRunTime(at(10, 23, 59), 0, 15))
    }

    @Test
    fun reminderOnSetsTheDailyAlarmAndPostsTheNotification() {
        compose.setContent { BackupReminderControls() }
        // Turning the switch on opens a confirmation, and the next click confirms it.
        compose.onNode(isToggleable()).performClick()
        click("تفعيل التذكير")
        compose.waitUntil { compose.onAllNodes(hasText("تم تفعيل التذكير اليومي.")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(BackupReminder.enabled(context) && BackupReminder.prompted(context))
        // The reminder alarm is set for the next midnight, hour 0 and minute 0.
        assertEquals(AutoBackupPolicy.nextRunTime(System.currentTimeMillis(), 0, 0), alarms.scheduledAlarms.single().triggerAtTime)

        // Firing the alarm should post the reminder and schedule the next day's alarm.
        fireAlarm { notifications.allNotifications.isNotEmpty() && alarms.scheduledAlarms.isNotEmpty() }
        val reminder = notifications.getNotification(BackupReminder.NOTIFICATION_ID)
        assertEquals(BackupReminder.CHANNEL_ID, reminder.channelId)
        assertTrue(shadowOf(reminder.contentIntent).savedIntent.getBooleanExtra(AutoBackup.EXTRA_OPEN_BACKUP, false))

        // Turning the switch off must cancel the scheduled alarm.
        compose.onNode(isToggleable()).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
