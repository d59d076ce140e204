/*
 * Activates an offline license tied to this installation and reports its trial state. An EC P-256
 * key pair in the Android Keystore identifies the installation, and its fingerprint is the request
 * code. A license is two URL-safe Base64 parts, a payload and a signature. The payload is checked
 * against the embedded owner key, the package name and the request code, then stored in shared
 * preferences. Each call to state() verifies the stored license again before TrialPolicy gets the
 * activation day and the highest day seen.
 */
package com.example

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.TimeZone

class OfflineLicense(private val context: Context) {
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("qestli_activation", Context.MODE_PRIVATE)

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The key pair is created only when the alias is missing, so the request code stays the same
     * across calls and restarts.
     */
    private fun ensureKey() {
        if (keyStore().containsAlias(ALIAS)) return
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            generateKeyPair()
        }
    }

    /** Installation code: fingerprint of this installation's Android Keystore public key. */
    fun requestCode(): String {
        ensureKey()
        val publicKey = keyStore().getCertificate(ALIAS).publicKey
        return OfflineCrypto.fingerprint(publicKey)
    }

    /**
     * This verifies the stored license on every call instead of caching a flag.
     */
    fun isActive(): Boolean = terms() != null

    fun activate(code: String): Boolean {
        // Whitespace is removed so a code pasted with spaces or line breaks still parses.
        val text = code.filterNot(Char::isWhitespace)
        if (verifyTerms(text) == null) return false
        val editor = prefs.edit().putString(LICENSE, text)
        // The activation day is written only once, so activating again with a new code keeps the
        // first day.
        if (!prefs.contains(ACTIVATED_DAY)) editor.putLong(ACTIVATED_DAY, todayEpochDay())
        // commit writes synchronously, and its success becomes the result of activate.
        return editor.commit()
    }

    /**
     * A missing license becomes an empty string, which fails the two-part check and gives null.
     */
    fun terms(): LicenseTerms? = verifyTerms(prefs.getString(LICENSE, "").orEmpty())

    fun state(customerCount: Int): TrialPolicy.State? {
        val terms = terms() ?: return null
        val today = todayEpochDay()
        // Keeping the maximum means a clock set backwards never lowers the day passed on. For
        // example, a stored 19800 with today at 19790 still gives 19800.
        val maxSeen = maxOf(today, prefs.getLong(MAX_SEEN_DAY, 0L))
        if (maxSeen > prefs.getLong(MAX_SEEN_DAY, 0L)) {
            prefs.edit().putLong(MAX_SEEN_DAY, maxSeen).commit()
        }
        // Zero means no activation day was stored, so the highest seen day is used in its place.
        val activated = prefs.getLong(ACTIVATED_DAY, 0L).takeIf { it != 0L } ?: maxSeen
        return TrialPolicy.state(terms, activated, maxSeen, customerCount)
    }

    private fun todayEpochDay(): Long {
        val now = System.currentTimeMillis()
        // The zone offset for this instant is added, so the day changes at local midnight.
        return TrialPolicy.epochDay(now, TimeZone.getDefault().getOffset(now))
    }

    /**
     * Any failure is caught and returned as null. This covers bad Base64, a wrong part count, more
     * than 4096 characters or a keystore error.
     */
    private fun verifyTerms(value: String): LicenseTerms? = try {
        require(OWNER_PUBLIC_KEY_BASE64.isNotBlank() && value.length <= 4_096)
        val parts = value.split('.')
        require(parts.size == 2)
        val payload = Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val signature = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val ownerKey = OfflineCrypto.publicKey(Base64.decode(OWNER_PUBLIC_KEY_BASE64, Base64.DEFAULT))
        // requestCode also makes sure the key exists before the next line reads it.
        val expectedRequest = requestCode()
        val publicKey = keyStore().getCertificate(ALIAS).publicKey
        // Sign and verify a random challenge to prove the installation key is usable.
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val proofSignature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
            update(challenge)
            sign()
        }
        val proof = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(challenge)
            verify(proofSignature)
        }
        // Terms are returned only when the installation key signs and verifies correctly and
        // OfflineCrypto accepts the payload.
        if (proof) OfflineCrypto.licenseTerms(payload, signature, ownerKey, context.packageName, expectedRequest) else null
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val ALIAS = "qestli_installation_v1"
        private const val LICENSE = "license"
        private const val ACTIVATED_DAY = "activated_day"
        private const val MAX_SEEN_DAY = "max_seen_day"

        // Owner's public key used to verify signed licenses.
        const val OWNER_PUBLIC_KEY_BASE64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqUum5r5xGGoMARTUoka46JpM1qBRc8Eux+I/6i3Sbnf8tnUVaTOXOvycTvLDyaELUFyZtf9+HJq2PYd7z1FqcQ=="
    }
}
