/*
 * Turns spendable Utxo entries into a signed legacy pay-to-pubkey-hash transaction. plan chooses
 * inputs and splits their value into amount, fee and change, using a size estimate times
 * feePerByte. build takes that Plan and a key, signs each input over its own copy of the
 * transaction, and returns the raw bytes. serialize writes both the signing copies and the final
 * transaction, and txid hashes the result.
 */
package nl.pelverex.sofiawallet.crypto

import java.io.ByteArrayOutputStream

/**
 * Bouwt en ondertekent een legacy (p2pkh) transactie.
 */
object TxBuilder {
    /**
     * This is the smallest amount the plan will send; change below it is added to the fee instead.
     */
    const val DUST = 546L

    data class Plan(val inputs: List<Utxo>, val amount: Long, val fee: Long, val change: Long)

    /**
     * Kies welke uitgaven we gebruiken en wat elk kost. amount=null betekent "stuur alles".
     */
    @Throws(SendException::class)
    fun plan(utxos: List<Utxo>, amount: Long?, feePerByte: Long): Plan {
        // Bevestigde uitgaven eerst, dan naar waarde.
        val sorted = utxos.sortedWith(compareByDescending<Utxo> { it.confirmations > 0 }.thenByDescending { it.value })
        if (sorted.isEmpty()) throw SendException("Geen saldo")

        if (amount == null) { // alles → één output
            // A sweep has one output and no change; for example, two inputs at 1 per byte cost
            // 10+296+34 = 340.
            val fee = size(sorted.size, 1) * feePerByte
            val total = sorted.sumOf { it.value } - fee
            if (total < DUST) throw SendException("Saldo te laag om de transactiekosten te betalen")
            return Plan(sorted, total, fee, 0)
        }
        if (amount < DUST) throw SendException("Bedrag te klein (minimaal 0,00000546)")

        val inputs = mutableListOf<Utxo>()
        var total = 0L
        for (u in sorted) {
            inputs += u
            total += u.value
            val feeTwo = size(inputs.size, 2) * feePerByte
            // Example: amount 10000 at 1 per byte with one 20000 input gives feeTwo 226 and change
            // 9774. A 10500 input would leave change of 274, below DUST, so the fee becomes 500.
            if (total >= amount + feeTwo) { // met wisselgeld
                val change = total - amount - feeTwo
                return if (change < DUST) Plan(inputs, amount, total - amount, 0)
                else Plan(inputs, amount, feeTwo, change)
            }
            val feeOne = size(inputs.size, 1) * feePerByte
            // Without change the size shrinks, so a 10200 input covers 10000 + 192, and the
            // leftover 200 is all fee.
            if (total >= amount + feeOne) return Plan(inputs, amount, total - amount, 0) // zonder wisselgeld
        }
        throw SendException("Onvoldoende saldo (inclusief kosten)")
    }

    /** sequence 0xffffffff (rbf uit); locktime 0. Retourneert de rauwe transactie. */
    fun build(plan: Plan, key: EcKey, toScript: ByteArray): ByteArray {
        // Change goes back to the key's own address script.
        val fromScript = Address.toScript(key.address)!!
        val outputs = mutableListOf<Pair<Long, ByteArray>>(plan.amount to toScript)
        if (plan.change > 0) outputs += plan.change to fromScript

        // p2pkh: per input een onderteken-digest over de tx met enkel die input gevuld
        val scriptSigs = plan.inputs.indices.map { i ->
            var pre = serialize(plan.inputs, outputs) { if (it == i) plan.inputs[it].script else ByteArray(0) }
            // The four-byte hashtype 1 is appended before hashing, as legacy SIGHASH_ALL signing
            // requires.
            pre += int32(1) // sighashtype
            val sig = key.sign(Hashes.sha256d(pre)) + byteArrayOf(1) // enkel SIGHASH_ALL
            push(sig) + push(key.pub)
        }
        // This final pass puts each input's scriptSig in place.
        return serialize(plan.inputs, outputs) { scriptSigs[it] }
    }

    /**
     * The double hash is reversed into the usual big-endian display hex.
     */
    fun txid(raw: ByteArray): String = Hashes.sha256d(raw).reversedArray().hex()

    /** Geschatte grootte op basis van input-/output-aantal (p2pkh). */
    fun size(inputs: Int, outputs: Int) = 10 + 148 * inputs + 34 * outputs

    /**
     * Writes version 2, then inputs (reversed txid, vout, script, sequence 0xffffffff), then
     * outputs (value, script), then locktime 0. All integers are little-endian.
     */
    private fun serialize(inputs: List<Utxo>, outputs: List<Pair<Long, ByteArray>>, scriptFor: (Int) -> ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(int32(2)) // version
        o.write(varint(inputs.size.toLong()))
        inputs.forEachIndexed { i, u ->
            o.write(unhex(u.txid).reversedArray()) // txid little-endian
            o.write(int32(u.vout))
            val s = scriptFor(i)
            o.write(varint(s.size.toLong()))
            o.write(s)
            o.write(int32(-1)) // sequence
        }
        o.write(varint(outputs.size.toLong()))
        outputs.forEach { (value, script) ->
            o.write(int64(value))
            o.write(varint(script.size.toLong()))
            o.write(script)
        }
        o.write(int32(0)) // locktime
        return o.toByteArray()
    }

    /**
     * Writes one length byte before the item; in script, a leading byte 1..75 pushes that many
     * bytes.
     */
    private fun push(item: ByteArray) = byteArrayOf(item.size.toByte()) + item
    private fun int32(v: Int) = ByteArray(4) { (v ushr (8 * it)).toByte() }
    private fun int64(v: Long) = ByteArray(8) { (v ushr (8 * it)).toByte() }
    /**
     * Uses Bitcoin compact size encoding, so 300 becomes FD 2C 01.
     */
    private fun varint(n: Long): ByteArray = when {
        n < 0xFD -> byteArrayOf(n.toByte())
        n <= 0xFFFF -> byteArrayOf(0xFD.toByte()) + ByteArray(2) { (n ushr (8 * it)).toByte() }
        else -> byteArrayOf(0xFE.toByte()) + ByteArray(4) { (n ushr (8 * it)).toByte() }
    }
}
