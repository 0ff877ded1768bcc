package nl.pelverex.sofiawallet.crypto

import org.bouncycastle.crypto.Digest
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.SHA256Digest

/** SHA-256, dubbel SHA-256 en hash160 (RIPEMD-160 van SHA-256). */
object Hashes {
    fun sha256(b: ByteArray) = digest(SHA256Digest(), b)
    fun sha256d(b: ByteArray) = sha256(sha256(b))
    fun hash160(b: ByteArray) = digest(RIPEMD160Digest(), sha256(b))

    private fun digest(d: Digest, b: ByteArray) =
        ByteArray(d.digestSize).also { d.update(b, 0, b.size); d.doFinal(it, 0) }
}
