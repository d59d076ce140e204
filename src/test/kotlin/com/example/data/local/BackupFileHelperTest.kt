/*
 * Covers BackupFileHelper's two backup formats and its share path. encryptedBackupFile builds a
 * password-sealed file and plainBackupBytes a plain one, and decodeBackup must return the original
 * JSON from either. shareBackup must hand the bytes to a chooser through the app's FileProvider.
 */
package com.example.data.local

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import javax.crypto.AEADBadTagException

@RunWith(RobolectricTestRunner::class)
class BackupFileHelperTest {
    private val json = """{"customers":[{"fullName":"محمد"}]}"""

    @Test
    fun encryptedBackupDecodesOnlyWithItsPassword() {
        val encrypted = encryptedBackupFile(json, "secret".toCharArray())
        assertTrue(BackupFileHelper.isEncryptedBackup(encrypted))
        assertEquals(json, BackupFileHelper.decodeBackup(encrypted, "secret".toCharArray()))
        // A wrong password derives a different AES key, so the GCM tag check fails and
        // decodeBackup lets AEADBadTagException propagate instead of returning garbage.
        assertTrue(runCatching { BackupFileHelper.decodeBackup(encrypted, "wrong".toCharArray()) }.exceptionOrNull() is AEADBadTagException)

        val plain = BackupFileHelper.plainBackupBytes(json)
        assertFalse(BackupFileHelper.isEncryptedBackup(plain))
        // Plain bytes are not recognised as encrypted and decode to the same JSON with an empty
        // password array.
        assertEquals(json, BackupFileHelper.decodeBackup(plain, CharArray(0)))
    }

    @Test
    fun shareBackupOffersTheFileThroughTheFileProvider() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val bytes = BackupFileHelper.plainBackupBytes(json)
        assertTrue(BackupFileHelper.shareBackup(activity, bytes))

        // shareBackup starts a chooser, and the chooser's EXTRA_INTENT is the send intent carrying
        // the stream URI.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        // The URI's last segment names the file under cacheDir/backups, and its contents must
        // match the bytes passed in byte for byte.
        val file = java.io.File(activity.cacheDir, "backups/" + uri.lastPathSegment)
        assertArrayEquals(bytes, file.readBytes())
    }
}
