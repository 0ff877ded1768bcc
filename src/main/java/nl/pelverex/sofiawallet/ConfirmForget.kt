/*
 * Closes the forget prompt and then hands wallet removal to AppLock.authenticate as its callback,
 * so vm.forget runs only if that callback is invoked.
 */
package nl.pelverex.sofiawallet

import android.content.Context
import androidx.compose.runtime.MutableState

// Vergeet-bevestiging: na authenticatie het wallet verwijderen.
internal class ConfirmForget(private val ctx: Context, private val askForget: MutableState<Boolean>, private val vm: WalletViewModel) : () -> Unit {
    override fun invoke() {
        // The prompt is cleared before authentication starts, so it closes whatever the
        // authentication outcome.
        askForget.value = false
        AppLock.authenticate(ctx as MainActivity, "Wallet verwijderen") { vm.forget() }
    }
}
