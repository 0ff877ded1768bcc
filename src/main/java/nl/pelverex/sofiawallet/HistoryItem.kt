/*
 * One transaction's effect on an address; time may be null.
 */
package nl.pelverex.sofiawallet

data class HistoryItem(
    val txid: String,
    val delta: Long,
    val confirmations: Int,
    val time: Long?,
)
