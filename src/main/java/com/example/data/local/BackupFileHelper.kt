/*
 * Backup files and their bookkeeping: the time of the last manual backup, the bytes a plain JSON
 * backup is written as, reading a backup file back (plain JSON or the password-encrypted .qest
 * format), sharing a backup through the app's FileProvider and writing text to a chosen document.
 *
 * Encrypted format (all integers big-endian):
 *   MAGIC "QESTLIENC" (9 ASCII bytes) | version 1 (1 byte) | salt (16 bytes) | IV (12 bytes) |
 *   AES-256-GCM ciphertext of the UTF-8 JSON with its 128-bit tag appended.
 * The key is PBKDF2WithHmacSHA256 over the password with the salt, 120000 iterations, 256 bits.
 * MAGIC and version are the GCM associated data, so a changed header fails like a wrong password.
 */
package com.example.data.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.writeBackupFile
import java.io.File
import java.time.LocalDate
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupFileHelper {
    private const val PREFS = "qestli_backup"
    private const val KEY_LAST_BACKUP = "last_backup_time"

    private val MAGIC = "QESTLIENC".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The time of the last manual backup in epoch milliseconds, or null when none was recorded.
     */
    fun getLastBackupTime(context: Context): Long? {
        val prefs = prefs(context)
        return if (prefs.contains(KEY_LAST_BACKUP)) prefs.getLong(KEY_LAST_BACKUP, 0L) else null
    }

    /**
     * Records now as the last manual backup time and returns the stored value.
     */
    fun saveLastBackupTime(context: Context): Long {
        val now = System.currentTimeMillis()
        prefs(context).edit().putLong(KEY_LAST_BACKUP, now).apply()
        return now
    }

    /**
     * A plain backup file is the JSON text in UTF-8.
     */
    fun plainBackupBytes(json: String): ByteArray = json.toByteArray(Charsets.UTF_8)

    /**
     * True when the bytes start with the encrypted format's header.
     */
    fun isEncryptedBackup(bytes: ByteArray): Boolean {
        if (bytes.size < MAGIC.size + 1) return false
        for (i in MAGIC.indices) if (bytes[i] != MAGIC[i]) return false
        return bytes[MAGIC.size] == VERSION
    }

    /**
     * Returns the backup's JSON text. An encrypted file is decrypted with the password and throws
     * (javax.crypto.AEADBadTagException) for a wrong password or a damaged file; any other file is
     * read as UTF-8 text and the password is not used.
     */
    fun decodeBackup(bytes: ByteArray, password: CharArray): String {
        if (!isEncryptedBackup(bytes)) return String(bytes, Charsets.UTF_8)
        val header = MAGIC.size + 1
        require(bytes.size >= header + SALT_LENGTH + IV_LENGTH + TAG_BITS / 8) { "Backup file is truncated" }
        val salt = bytes.copyOfRange(header, header + SALT_LENGTH)
        val iv = bytes.copyOfRange(header + SALT_LENGTH, header + SALT_LENGTH + IV_LENGTH)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(bytes, 0, header)
        val start = header + SALT_LENGTH + IV_LENGTH
        return String(cipher.doFinal(bytes, start, bytes.size - start), Charsets.UTF_8)
    }

    private fun deriveKey(password: CharArray, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)
        try {
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(key, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Writes the backup to cacheDir/backups and offers it to the share sheet through the app's
     * FileProvider. Returns false instead of throwing when the file or the chooser fails.
     */
    fun shareBackup(context: Context, bytes: ByteArray): Boolean {
        return try {
            val dir = File(context.cacheDir, "backups")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, "Qestli-unencrypted-${LocalDate.now()}.json")
            file.writeBytes(bytes)
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, file.name))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes the text as UTF-8 to the chosen document; false when no stream opens or the write
     * fails.
     */
    fun writeTextToUri(context: Context, uri: Uri, text: String): Boolean =
        writeBackupFile(context, uri, text.toByteArray(Charsets.UTF_8))

    /**
     * The name the contracts CSV export suggests, e.g. Qestli-contracts-2026-01-31.csv.
     */
    fun defaultCsvFilename(): String = "Qestli-contracts-${LocalDate.now()}.csv"
}
