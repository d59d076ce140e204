/*
 * Checks offline licensing with a signing key made inside the test. OfflineCrypto.licenseTerms
 * reads a pipe-separated payload of package, request code, a permanent flag, a day cap and a
 * customer cap. It rejects the payload when the signature fails or when either of the first two
 * fields differs from the caller's. TrialPolicy.state turns accepted terms, a start day, a current
 * day and a customer count into a State, and bannerText renders that State. The second test drives
 * OfflineLicense, whose request code must stay the same across instances and whose activate must
 * refuse codes not signed by the owner key.
 */
package com.example

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.installAndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class OfflineLicenseTest {

    // The test's own signing key; the app's owner key is never made.
    private val testOwner: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * Signs the payload with SHA256withECDSA under the test key's private half, giving the
     * DER-encoded signature that licenseTerms checks against testOwner.public.
     */
    private fun sign(payload: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(testOwner.private)
        update(payload)
        sign()
    }

    /**
     * By default the payload is signed as given, so a call verifies unless a mismatching signature
     * is passed; the expected package is com.example and the expected request code is req1.
     */
    private fun terms(payload: String, signature: ByteArray = sign(payload.toByteArray())) =
        OfflineCrypto.licenseTerms(payload.toByteArray(), signature, testOwner.public, "com.example", "req1")

    @Test
    fun signedTermsBindPackageAndRequestAndTrialPolicyAppliesThem() {
        assertEquals(LicenseTerms(false, 7, 20), terms("com.example|req1|0|7|20"))
        // A correctly signed payload still yields null when its package or its request code
        // differs from the expected one.
        assertNull(terms("com.other|req1|0|7|20"))
        assertNull(terms("com.example|req2|0|7|20"))
        // A genuine signature over other terms does not carry over, so switching the flag to 1 and
        // zeroing the caps is refused.
        assertNull(terms("com.example|req1|1|0|0", sign("com.example|req1|0|7|20".toByteArray())))
        // A malformed 8-byte signature gives null instead of throwing.
        assertNull(terms("com.example|req1|1|0|0", ByteArray(8)))

        // Flag 1 makes the terms permanent: with 400 days elapsed and 1,000 customers, both far
        // past the caps, nothing is trial or blocked and no banner shows.
        val permanent = TrialPolicy.state(terms("com.example|req1|1|7|20")!!, 100, 500, 1_000)
        assertFalse(permanent.isTrial || permanent.blocked)
        assertNull(TrialPolicy.bannerText(permanent))

        val trial = terms("com.example|req1|0|7|20")!!
        // Arguments are terms, start day, current day and customer count: 7 - (104 - 100) = 3 days
        // left and 20 - 5 = 15 customers left, so neither limit is reached.
        val running = TrialPolicy.state(trial, 100, 104, 5)
        assertEquals(TrialPolicy.State(true, false, false, false, 3, 15, null), running)
        assertEquals("نسخة تجريبية — فاضل 3 يوم — فاضل 15 عميل", TrialPolicy.bannerText(running))
        // At day 107 the 7 elapsed days reach the cap, so time blocks and daysLeft stops at 0
        // while customers remain.
        val expired = TrialPolicy.state(trial, 100, 107, 5)
        assertTrue(expired.blocked && expired.blockedByTime && !expired.blockedByCustomers)
        assertEquals(0, expired.daysLeft)
        // Twenty customers meet the cap of 20 after one day, so only the customer limit blocks,
        // and the banner then shows the block message.
        val full = TrialPolicy.state(trial, 100, 101, 20)
        assertTrue(full.blocked && full.blockedByCustomers && !full.blockedByTime)
        assertEquals(full.message, TrialPolicy.bannerText(full))
        // A cap of zero leaves that axis without a limit; a clock set back counts no days.
        val daysOnly = TrialPolicy.state(terms("com.example|req1|0|7|0")!!, 100, 90, 10_000)
        assertEquals(TrialPolicy.State(true, false, false, false, 7, null, null), daysOnly)
    }

    @Test
    fun requestCodeIsStableAndOnlyTheOwnerKeyActivates() {
        installAndroidKeyStoreStandIn()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val license = OfflineLicense(context)
        // The 64-character code is the same on a repeat call and from a fresh OfflineLicense on
        // the same context, so it is tied to the installation rather than to the object.
        val request = license.requestCode()
        assertEquals(64, request.length)
        assertEquals(request, license.requestCode())
        assertEquals(request, OfflineLicense(context).requestCode())

        // Terms for this very installation, signed by a key that is not the owner's, are refused.
        val payload = "${context.packageName}|$request|1|0|0".toByteArray()
        // An activation code is two URL-safe, unpadded, unwrapped Base64 parts, payload then
        // signature, joined by a dot.
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        val code = Base64.encodeToString(payload, flags) + "." + Base64.encodeToString(sign(payload), flags)
        // Only the signing key is wrong here, so activate fails; with nothing activated, isActive
        // is false and state returns null.
        assertFalse(license.activate(code))
        assertFalse(license.isActive())
        assertNull(license.state(0))
    }
}
