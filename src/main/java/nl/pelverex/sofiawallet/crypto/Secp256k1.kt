/*
 * Holds the secp256k1 curve parameters and turns a private scalar into its public point priv·G,
 * encoded compressed as a 02/03 parity byte plus the 32-byte x coordinate.
 */
package nl.pelverex.sofiawallet.crypto

import java.math.BigInteger

import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.math.ec.FixedPointCombMultiplier

object Secp256k1 {
    private val x9: X9ECParameters = CustomNamedCurves.getByName("secp256k1")
    val domain = ECDomainParameters(x9.curve, x9.g, x9.n, x9.h)
    val n: BigInteger = x9.n

    /** Publieke sleutel (33 bytes, gecomprimeerd) voor een privésleutel. */
    fun pubKey(priv: BigInteger): ByteArray = FixedPointCombMultiplier()
        .multiply(x9.g, priv).normalize().getEncoded(true)
}
