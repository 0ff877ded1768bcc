/*
 * Dismisses the forget prompt by setting its shared flag to false, without authenticating or
 * removing anything.
 */
package nl.pelverex.sofiawallet

import androidx.compose.runtime.MutableState

// Vergeet-bevestiging sluiten.
internal class HideForget(private val askForget: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askForget.value = false
    }
}
