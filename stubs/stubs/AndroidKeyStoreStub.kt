// A stand-in for the device's Android Keystore, which Robolectric lacks: an in-memory JCA provider
// named AndroidKeyStore, with the KeyStore type AndroidKeyStore and the KeyGenerator AES, holding
// only what MasterKey and EncryptedSharedPreferences call. Keys are plain JVM keys kept for the
// life of the JVM; KeyStorePlugin installs it before every Robolectric Application is created.
package stubs

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  companion object {
    val keys = ConcurrentHashMap<String, SecretKey>()
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    /**
     * In this stub, keys come back as plain SecretKeySpec objects whose getEncoded returns the raw
     * bytes, whereas keys in the real Android Keystore never give out their key material.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases() = Collections.enumeration(keys.keys)
    override fun engineSize() = keys.size
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * This stub returns null here, while the real Keystore gives each entry's creation date.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      unsupported()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the keystore stand-in")
  }

  // Alias and size come from the KeyGenParameterSpec; the new key is kept under the alias.
  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      if (random != null) this.random = random
    }

    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    override fun engineGenerateKey(): SecretKey {
      val s = spec ?: throw IllegalStateException("not initialised")
      // This stub reads only the alias and key size from the spec. It does not enforce the spec's
      // purposes, block modes or paddings, while real Keystore keys refuse any use outside them.
      val bytes = ByteArray(s.keySize / 8).also(random::nextBytes)
      return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
    }
  }
}

class KeyStorePlugin : TestEnvironmentLifecyclePlugin {
  override fun onSetupApplicationState() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
  }
}
