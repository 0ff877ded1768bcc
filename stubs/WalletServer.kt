// Test-only stand-in for the outside wallet server (the app's default https://node.example),
// which can't be reached in tests. Serves the two endpoints Api.kt uses from in-memory state.
package nl.pelverex.sofiawallet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.*
import java.nio.*
import nl.pelverex.sofiawallet.crypto.*
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.*

class WalletServer {
    private class Out(val txid: String, val vout: Int, val value: Long, val script: ByteArray, val conf: Int, val coinbase: Boolean)
    private class Bad(m: String) : Exception(m)

    private val outs = mutableListOf<Out>() // unspent, all scripts
    private val hist = mutableMapOf<String, MutableList<String>>() // script hex -> history JSON items
    var feePerByte = 1L
    var height = 1000
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init { http.createContext("/api/wallet/", ::handle); http.start() }

    fun stop() = http.stop(0)

    @Synchronized
    fun fund(address: String, value: Long, confirmations: Int, coinbase: Boolean = false) {
        val s = requireNotNull(Address.toScript(address)) { address }
        val txid = kotlin.random.Random.nextBytes(32).hex()
        outs += Out(txid, 0, value, s, confirmations, coinbase)
        log(s.hex(), txid, value, confirmations)
    }

    private fun log(k: String, txid: String, d: Long, c: Int) {
        hist.getOrPut(k) { mutableListOf() } += j("txid" to txid, "delta" to d, "confirmations" to c, "time" to System.currentTimeMillis() / 1000)
    }
    private fun j(vararg p: Pair<String, Any>) = p.joinToString(",", "{", "}") { (k, v) ->
        "\"$k\":" + when (v) { is String -> "\"$v\""; is List<*> -> v.joinToString(",", "[", "]"); else -> "$v" }
    }
    private fun immature(o: Out) = o.coinbase && o.conf < 100

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            when ("${ex.requestMethod} ${ex.requestURI.path}") {
                "GET /api/wallet/address" -> 200 to address(ex.requestURI.rawQuery ?: "")
                "POST /api/wallet/broadcast" -> {
                    val h = Regex("\"hex\"\\s*:\\s*\"([0-9a-fA-F]*)\"").find(ex.requestBody.readBytes().decodeToString())
                    200 to j("txid" to broadcast(h?.groupValues?.get(1) ?: throw Bad("geen hex")))
                }
                else -> 404 to j("error" to "niet gevonden")
            }
        } catch (e: Exception) { 400 to j("error" to if (e is Bad) "${e.message}" else "ongeldige transactie") }
        val r = body.toByteArray()
        ex.sendResponseHeaders(code, r.size.toLong())
        ex.responseBody.write(r)
        ex.close()
    }

    private fun address(q: String): String {
        val a = q.split('&').firstOrNull { it.startsWith("a=") }?.let { URLDecoder.decode(it.drop(2), "UTF-8") }
        val s = a?.let { runCatching { Address.toScript(it) }.getOrNull() } ?: throw Bad("ongeldig adres")
        val (imm, ok) = outs.filter { it.script.contentEquals(s) }.partition(::immature)
        return j("height" to height, "balance" to ok.filter { it.conf > 0 }.sumOf { it.value },
            "unconfirmed" to ok.filter { it.conf == 0 }.sumOf { it.value }, "immature" to imm.sumOf { it.value },
            "utxos" to ok.map { j("txid" to it.txid, "vout" to it.vout, "value" to it.value, "script" to it.script.hex(), "confirmations" to it.conf) },
            "history" to hist[s.hex()].orEmpty(), "fee_per_byte" to feePerByte)
    }

    // Parses the legacy tx as TxBuilder.serialize writes it; checks each p2pkh input's signature.
    private fun broadcast(h: String): String {
        val raw = h.unhex()
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        fun vi(): Int = when (val f = b.get().toInt() and 0xff) { 0xfd -> b.short.toInt() and 0xffff; 0xfe -> b.int; 0xff -> -1; else -> f }
        fun bytes(n: Int) = ByteArray(n).also { b.get(it) }
        b.int // version
        val ins = List(vi()) { // spent output, scriptSig, place of (varint + scriptSig) in raw
            val txid = bytes(32).reversedArray().hex(); val vout = b.int; val at = b.position()
            val sig = bytes(vi()); b.int // sequence
            val o = outs.firstOrNull { it.txid == txid && it.vout == vout && !immature(it) } ?: throw Bad("output onbekend of uitgegeven")
            Triple(o, sig, at until b.position() - 4)
        }
        val news = List(vi()) { b.long to bytes(vi()) }
        b.int // locktime
        if (b.hasRemaining() || ins.isEmpty() || ins.map { it.first }.toSet().size < ins.size) throw Bad("ongeldige transactie")
        ins.forEachIndexed { i, (o, sig) ->
            val n = sig[0].toInt() and 0xff
            if (n !in 9..73 || sig.size != n + 35 || sig[n] != 1.toByte() || sig[n + 1] != 33.toByte()) throw Bad("ongeldige scriptSig")
            val pub = sig.copyOfRange(n + 2, n + 35); val s = o.script
            if (s.size != 25 || !s.copyOf(23).contentEquals(byteArrayOf(0x76, -87, 20) + Hashes.hash160(pub))) throw Bad("sleutel past niet")
            val pre = ByteArrayOutputStream(); var p = 0
            ins.forEachIndexed { k, x ->
                pre.write(raw, p, x.third.first - p); p = x.third.last + 1
                if (k == i) { pre.write(s.size); pre.write(s) } else pre.write(0)
            }
            pre.write(raw, p, raw.size - p); pre.write(byteArrayOf(1, 0, 0, 0))
            val (r, t) = StandardDSAEncoding.INSTANCE.decode(Secp256k1.n, sig.copyOfRange(1, n))
            val v = ECDSASigner().apply { init(false, ECPublicKeyParameters(Secp256k1.domain.curve.decodePoint(pub), Secp256k1.domain)) }
            if (!v.verifySignature(Hashes.sha256d(pre.toByteArray()), r, t)) throw Bad("ongeldige handtekening")
        }
        if (news.any { it.first < 0 } || news.sumOf { it.first } > ins.sumOf { it.first.value }) throw Bad("outputs groter dan inputs")
        val txid = Hashes.sha256d(raw).reversedArray().hex()
        val d = mutableMapOf<String, Long>()
        ins.forEach { (o) -> outs.remove(o); d.merge(o.script.hex(), -o.value, Long::plus) }
        news.forEachIndexed { i, (v, s) -> outs += Out(txid, i, v, s, 0, false); d.merge(s.hex(), v, Long::plus) }
        d.forEach { (k, x) -> log(k, txid, x, 0) }
        return txid
    }
}
