/*
 * STAND-IN, not app code: the host's "AndroidKeyStore" JCA provider, which Robolectric does not
 * have. It is compiled with the tests only (pom.xml adds stubs/ as a test source root). Its
 * KeyPairGenerator "EC" takes a KeyGenParameterSpec, makes a plain EC key pair and keeps it in
 * memory under the spec's alias; its KeyStore hands the pair back (getKey gives the private key,
 * getCertificate a certificate object whose publicKey is the public key). Keys live as long as the
 * installed provider. Call installAndroidKeyStoreStandIn() before the app runs.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/** Registers the stand-in under "AndroidKeyStore", keeping one already installed from this class. */
fun installAndroidKeyStoreStandIn() {
    if (Security.getProvider("AndroidKeyStore") is AndroidKeyStoreStandIn) return
    // A provider left by another class loader (another Robolectric sandbox) is replaced.
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreStandIn())
}

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    private val pairs = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "StandInKeyStore", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore(pairs)
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", "StandInKeyPairGenerator", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyPairGenerator(pairs)
        })
    }
}

private class StandInKeyPairGenerator(private val pairs: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun initialize(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("needs a KeyGenParameterSpec")
    }

    override fun generateKeyPair(): KeyPair {
        val spec = checkNotNull(spec) { "not initialized" }
        val pair = KeyPairGenerator.getInstance("EC").run {
            initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            generateKeyPair()
        }
        pairs[spec.keystoreAlias] = pair
        return pair
    }
}

private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
    override fun getPublicKey(): PublicKey = key
    override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
    override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
    override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
    override fun toString(): String = "Stand-in certificate for $key"
}

private class StandInKeyStore(private val pairs: MutableMap<String, KeyPair>) : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
    override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { StandInCertificate(it.public) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineContainsAlias(alias: String): Boolean = pairs.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
    override fun engineSize(): Int = pairs.size
    override fun engineIsKeyEntry(alias: String): Boolean = pairs.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? =
        pairs.entries.firstOrNull { it.value.public == cert?.publicKey }?.key
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
    override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
}
