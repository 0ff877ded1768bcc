/*
 * Snapshot of one address built by Api.address: balances, unspent outputs, history and fee rate.
 */
package nl.pelverex.sofiawallet

import nl.pelverex.sofiawallet.crypto.Utxo

data class AddressInfo(
    val height: Int,
    val balance: Long,
    val unconfirmed: Long,
    val immature: Long,
    val utxos: List<Utxo>,
    val history: List<HistoryItem>,
    val feePerByte: Long,
)
