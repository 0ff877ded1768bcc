/*
 * Handles a confirmed send: it clears the pending plan, marks the screen busy, then in a coroutine
 * sends the plan to the current address and stores either the returned text or an error message.
 */
package nl.pelverex.sofiawallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.pelverex.sofiawallet.crypto.TxBuilder

// Bevestigd: verzend in een coroutine en toon het resultaat of de fout.
internal class SendConfirmed(
    private val scope: CoroutineScope,
    private val confirm: MutableState<TxBuilder.Plan?>,
    private val busy: MutableState<Boolean>,
    private val vm: WalletViewModel,
    private val plan: TxBuilder.Plan,
    private val to: MutableState<String>,
    private val result: MutableState<String>,
    private val err: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing the plan closes the confirmation before the send starts.
        confirm.value = null
        busy.value = true
        scope.launch {
            // to.value is read when the coroutine runs, not when this object was built; if the
            // exception has a null message, the fixed fallback text is used.
            try { result.value = vm.send(to.value, plan) } catch (e: Exception) { err.value = e.message ?: "Versturen mislukt" }
            // Reached after success or after a caught Exception, so busy ends in either case.
            busy.value = false
        }
    }
}
