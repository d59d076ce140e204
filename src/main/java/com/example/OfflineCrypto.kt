/*
 * Key and signature work for the offline license. The request code is the SHA-256 fingerprint of
 * the installation's public key, in hex. A license payload is UTF-8 text of five fields joined by
 * '|': package name, request code, permanent ("1" or "0"), days and max customers, for example
 * "com.example|<request code>|0|7|20". It is signed by the owner with SHA256withECDSA.
 */
package com.example

import com.example.data.local.BackupFileHelper
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object OfflineCrypto {

    /** True for a backup file in the password-encrypted format. */
    fun isEncrypted(bytes: ByteArray): Boolean = BackupFileHelper.isEncryptedBackup(bytes)

    fun fingerprint(publicKey: PublicKey): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey.encoded)
            .joinToString("") { "%02x".format(it) }

    /** The owner's EC public key from its X.509 encoding. */
    fun publicKey(x509: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(x509))

    /**
     * Returns the terms only when the owner's signature over the payload verifies and the payload
     * names this package and this request code; otherwise null.
     */
    fun licenseTerms(
        payload: ByteArray,
        signature: ByteArray,
        ownerKey: PublicKey,
        packageName: String,
        requestCode: String
    ): LicenseTerms? {
        val verified = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(ownerKey)
                update(payload)
                verify(signature)
            }
        } catch (_: Exception) {
            false
        }
        if (!verified) return null
        val fields = payload.toString(Charsets.UTF_8).split('|')
        if (fields.size != 5 || fields[0] != packageName || fields[1] != requestCode) return null
        val permanent = when (fields[2]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        val days = fields[3].toIntOrNull() ?: return null
        val maxCustomers = fields[4].toIntOrNull() ?: return null
        return LicenseTerms(permanent, days, maxCustomers)
    }
}
