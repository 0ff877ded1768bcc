package nl.pelverex.sofiawallet.crypto

import java.math.BigInteger

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.BigIntegers

/** BIP32, uit HMAC-SHA512 i: links (+ ouder, mod n) de sleutel, rechts de chaincode. */
class ExtKey private constructor(i: ByteArray, parent: BigInteger) {
    val key: BigInteger = BigInteger(1, i.copyOf(32)).add(parent).mod(Secp256k1.n)
    internal val chain: ByteArray = i.copyOfRange(32, 64)

    /** Kind i: bit 31 gezet = hardened (via de privésleutel), anders via de publieke sleutel. */
    fun child(i: Long): ExtKey {
        val data = if (i and 0x80000000L != 0L) byteArrayOf(0) + BigIntegers.asUnsignedByteArray(32, key)
            else Secp256k1.pubKey(key)
        return ExtKey(hmac(chain, data + ByteArray(4) { (i shr (24 - 8 * it)).toByte() }), key) // ser32(i)
    }

    companion object {
        fun master(seed: ByteArray) = ExtKey(hmac("Bitcoin seed".toByteArray(), seed), BigInteger.ZERO)

        private fun hmac(key: ByteArray, data: ByteArray) = HMac(SHA512Digest()).run {
            init(KeyParameter(key)); update(data, 0, data.size); ByteArray(64).also { doFinal(it, 0) }
        }
    }
}
