/*
 * Converts between entropy and BIP39 word phrases with a 2048-word list, checks a phrase's words
 * and checksum, and derives a 64-byte seed and an EcKey from a phrase. The companion functions do
 * no validation, so seed and key accept any phrase.
 */
package nl.pelverex.sofiawallet.crypto

import java.security.SecureRandom

import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * BIP39: 2048-woordenlijst, 512-bits seed via PBKDF2-HMAC-SHA512 (2048 rondes).
 */
class Mnemonic(private val words: List<String>) {
    init { require(words.size == 2048) }

    /** Genereer een nieuwe phrase (128 bits entropy = 12 woorden). */
    fun generate(random: SecureRandom = SecureRandom()): List<String> {
        val entropy = ByteArray(16)
        random.nextBytes(entropy)
        return fromEntropy(entropy)
    }

    /** BIP39: entropy → phrase. */
    fun fromEntropy(entropy: ByteArray): List<String> {
        // Appends the first size*8/32 bits of the entropy's SHA-256. For 16 bytes that is 128+4 =
        // 132 bits, read as 12 chunks of 11 bits; each chunk is read most significant bit first as
        // a word index.
        val bits = bits(entropy) + bits(Hashes.sha256(entropy)).take(entropy.size * 8 / 32)
        return bits.chunked(11).map { words[it.fold(0) { acc, b -> (acc shl 1) or (if (b) 1 else 0) }] }
    }

    /** null als de phrase geldig is, anders een begrijpelijke foutmelding. */
    fun check(phrase: List<String>): String? {
        if (phrase.size !in listOf(12, 15, 18, 21, 24)) return "Vul 12 (of 24) woorden in"
        val idxs = phrase.map {
            val i = words.indexOf(it)
            // This return inside the inline map ends check, so the first unknown word's message is
            // returned.
            if (i < 0) return "Onbekend woord: $it"
            i
        }
        val bits = idxs.flatMap { i -> (10 downTo 0).map { (i shr it) and 1 == 1 } }
        // Entropy is 32 of every 33 bits, so 132 bits split 128/4 and 264 bits split 256/8.
        val split = bits.size * 32 / 33
        val entropy = bits.take(split).chunked(8).map { it.fold(0) { a, b -> (a shl 1) or (if (b) 1 else 0) }.toByte() }.toByteArray()
        val checksum = bits(Hashes.sha256(entropy)).take(bits.size - split)
        // The phrase is valid only if its trailing bits match the start of the rebuilt entropy's
        // SHA-256.
        return if (bits.takeLast(bits.size - split) != checksum) "De woorden kloppen niet (controlecijfer); kijk ze nog eens na" else null
    }

    companion object {
        /** Genormaliseerde phrase (trimmen, kleine letters, splitsen op witruimte). */
        fun normalize(text: String): List<String> =
            text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

        /** 512-bits seed uit phrase (+ optioneel passphrase). */
        fun seed(phrase: List<String>, passphrase: String = ""): ByteArray {
            // PBKDF2-HMAC-SHA512 takes the words joined by single spaces as password and
            // "mnemonic" plus the passphrase as salt, with 2048 rounds and 512 bits of output.
            val gen = PKCS5S2ParametersGenerator(SHA512Digest())
            gen.init(
                phrase.joinToString(" ").toByteArray(Charsets.UTF_8),
                ("mnemonic" + passphrase).toByteArray(Charsets.UTF_8),
                2048,
            )
            return (gen.generateDerivedParameters(512) as KeyParameter).key
        }

        /** Sleutel voor phrase + standaardpad. */
        fun key(phrase: List<String>): EcKey {
            // Uses the empty passphrase, then applies child once for each Sofia.PATH entry, in
            // order.
            var k = ExtKey.master(seed(phrase))
            for (i in Sofia.PATH) k = k.child(i)
            return EcKey(k.key)
        }
    }

    private fun bits(bytes: ByteArray): List<Boolean> = bytes.flatMap { b -> (7 downTo 0).map { ((b.toInt() shr it) and 1) == 1 } }
}
