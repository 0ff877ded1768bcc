/*
 * Value holder grouping txid, vout, value, script bytes and confirmation count.
 */
package nl.pelverex.sofiawallet.crypto

data class Utxo(
    val txid: String,
    val vout: Int,
    val value: Long,
    val script: ByteArray,
    val confirmations: Int
)
