/*
 * Cancels a pending send confirmation by setting the shared plan state to null, which drops the
 * plan awaiting approval.
 */
package nl.pelverex.sofiawallet

import androidx.compose.runtime.MutableState
import nl.pelverex.sofiawallet.crypto.TxBuilder

// Annuleren van de bevestiging.
internal class ClearConfirm(private val confirm: MutableState<TxBuilder.Plan?>) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
