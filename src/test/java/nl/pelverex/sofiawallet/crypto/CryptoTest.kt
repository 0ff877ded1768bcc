package nl.pelverex.sofiawallet.crypto

import androidx.test.core.app.ApplicationProvider
import java.math.BigInteger
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.StandardDSAEncoding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val key = EcKey(BigInteger.ONE)
    private infix fun Any?.eq(expected: Any?) = assertEquals(expected, this)

    @Test fun bip39() {
        val m = Mnemonic(ApplicationProvider.getApplicationContext<android.app.Application>()
            .assets.open("bip39-english.txt").bufferedReader().readLines().map { it.trim() })
        val w = m.fromEntropy("7f".repeat(16).unhex())
        w.joinToString(" ") eq "legal winner thank year wave sausage worth useful legal winner thank yellow"
        Mnemonic.seed(w, "TREZOR").hex() eq "2e8905819b8723fe2c1d161860e5ee1830318dbf49a83bd451cfb8440c28bd6fa457fe1296106559a3c80937a1c1069be3a3a5bd381ee6260e8d9739fce1f607"
        m.check(w) eq null
        m.check(w.drop(1)) eq "Vul 12 (of 24) woorden in"
        m.check(w.dropLast(1) + "xyz") eq "Onbekend woord: xyz"
        m.check(w.dropLast(1) + "legal") eq "De woorden kloppen niet (controlecijfer); kijk ze nog eens na"
    }

    @Test fun bip32() { // testvector 1: m, m/0H, m/0H/1
        val k = ExtKey.master("000102030405060708090a0b0c0d0e0f".unhex())
        k.chain.hex() eq "873dff81c02f525623fd1fe5167eac3a55a049de3d314bb42ee227ffed37d508"
        k.key.toString(16) eq "e8f32e723decf4051aefac8e2c93c9c5b214313817cdb01a1494b917c8436b35"
        val h = k.child(0x80000000)
        h.key.toString(16) eq "edb2e14f9ee77d26dd93b4ecede8d16ed408ce149b6cd80b0715a2d911a0afea"
        h.child(1).key.toString(16) eq "3c6cb8d0f6a264c91ea8b5030fadaa8e538b020f0a387421a12de9319dc93368"
    }

    @Test fun sign() {
        val v = ECDSASigner()
        v.init(false, ECPublicKeyParameters(Secp256k1.domain.curve.decodePoint(key.pub), Secp256k1.domain))
        for (i in 0..7) { // ook hashes met eerst hoge S; deterministisch
            val h = Hashes.sha256(byteArrayOf(i.toByte()))
            val (r, s) = StandardDSAEncoding.INSTANCE.decode(Secp256k1.n, key.sign(h))
            assertTrue(v.verifySignature(h, r, s) && s <= Secp256k1.n.shiftRight(1) && key.sign(h).contentEquals(key.sign(h)))
        }
    }

    @Test fun addresses() { // sleutel 1: hash160 uit BIP173, adres los berekend
        val h = "751e76e8199196d454941c45d1b3a323f1433bd6"
        fun script(a: String) = Address.toScript(a)?.hex()
        Hashes.hash160(key.pub).hex() eq h
        key.address eq "SXyGazfm6S3xfcySmD6QNkZYmtfysC2jvc"
        script(key.address) eq "76a914${h}88ac"
        script(Address.base58check(byteArrayOf(Sofia.SCRIPT_VERSION.toByte()) + h.unhex())) eq "a914${h}87"
        script("sofia1qw508d6qejxtdg4y5r3zarvary0c5xw7kmsvnzs") eq "0014$h"
        script("sofia1qrp33g0q5c5txsp9arysrx4k6zdkfs4nce4xj0gdcccefvpysxf3qvvmvks") eq
            "00201863143c14c5166804bd19203356da136c985678cd4d27a1b8c6329604903262"
        for (bad in listOf(key.address.dropLast(1) + "d", "sofia1qw508d6qejxtdg4y5r3zarvary0c5xw7kmsvnzt", // checksum
            Address.base58check(ByteArray(21)), "sofia1pw508d6qejxtdg4y5r3zarvary0c5xw7kswmc0m", // versie 0, witness v1
            "bc1qw508d6qejxtdg4y5r3zarvary0c5xw7kv8f3t4", "")) script(bad) eq null
    }

    @Test fun plan() { // fee 1/byte: size(1,1) = 192, size(1,2) = 226, size(2,1) = 340
        fun u(v: Long, c: Int = 1) = Utxo("", 0, v, ByteArray(0), c)
        fun p(a: Long?, vararg us: Utxo) = try {
            TxBuilder.plan(us.toList(), a, 1).run { "${inputs.map { it.value }} $amount $fee $change" }
        } catch (e: SendException) { e.message }
        p(50_000, u(100_000)) eq "[100000] 50000 226 49774"
        p(50_000, u(50_726)) eq "[50726] 50000 726 0" // wisselgeld 500 < DUST
        p(null, u(10_000), u(20_000)) eq "[20000, 10000] 29660 340 0"
        p(50_000, u(1_000_000, 0), u(100_000, 3)) eq "[100000] 50000 226 49774"
        p(500, u(100_000)) eq "Bedrag te klein (minimaal 0,00000546)"
        p(null, u(700)) eq "Saldo te laag om de transactiekosten te betalen"
        p(9_900, u(10_000)) eq "Onvoldoende saldo (inclusief kosten)"
    }
}
