package nl.pelverex.sofiawallet.crypto

import org.bouncycastle.util.encoders.Hex

/** Hex (kleine letters); de extensies hebben een eigen JVM-naam. */
fun hex(b: ByteArray): String = Hex.toHexString(b)
@JvmName("toHex") fun ByteArray.hex() = hex(this)

/** Ongeldige hex gooit een DecoderException. */
fun unhex(s: String): ByteArray = Hex.decode(s)
@JvmName("fromHex") fun String.unhex() = unhex(this)
