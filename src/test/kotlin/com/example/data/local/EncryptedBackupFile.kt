package com.example.data.local

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * An encrypted backup file as older versions wrote it (the app itself only reads them), in the
 * format BackupFileHelper's header describes: "QESTLIENC", version 1, salt, IV, AES-GCM sealed JSON.
 */
fun encryptedBackupFile(json: String, password: CharArray): ByteArray {
    val random = SecureRandom()
    val salt = ByteArray(16).also { random.nextBytes(it) }
    val iv = ByteArray(12).also { random.nextBytes(it) }
    val header = "QESTLIENC".toByteArray(Charsets.US_ASCII) + 1.toByte()
    val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password, salt, 120_000, 256)).encoded
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
    cipher.updateAAD(header)
    val sealed = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
    return ByteBuffer.allocate(header.size + salt.size + iv.size + sealed.size)
        .put(header).put(salt).put(iv).put(sealed).array()
}
