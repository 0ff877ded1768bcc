package nl.pelverex.sofiawallet.crypto

import java.math.BigInteger

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

/** secp256k1-sleutelpaar met Sofia-adres. */
class EcKey(private val priv: BigInteger) {
    /** 33 bytes, gecomprimeerd. */
    val pub: ByteArray = Secp256k1.pubKey(priv)
    /** Base58check van PUBKEY_VERSION + hash160(pub) → 'S…'. */
    val address: String = Address.base58check(byteArrayOf(Sofia.PUBKEY_VERSION.toByte()) + Hashes.hash160(pub))

    /** Deterministische ECDSA (RFC 6979), DER, zonder sighash-byte. */
    fun sign(hash: ByteArray): ByteArray {
        val (r, s) = ECDSASigner(HMacDSAKCalculator(SHA256Digest())).run {
            init(true, ECPrivateKeyParameters(priv, Secp256k1.domain)); generateSignature(hash)
        }
        // lage S: min(s, n - s) ≤ n/2
        return DERSequence(arrayOf(ASN1Integer(r), ASN1Integer(minOf(s, Secp256k1.n - s)))).encoded
    }
}
