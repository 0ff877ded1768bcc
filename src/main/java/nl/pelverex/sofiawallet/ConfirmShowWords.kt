/*
 * Closes the recovery-words prompt and passes navigation to Screen.Words as the callback of
 * AppLock.authenticate.
 */
package nl.pelverex.sofiawallet

import android.content.Context
import androidx.compose.runtime.MutableState

// Bevestigd: toon de herstelwoorden na authenticatie.
internal class ConfirmShowWords(private val ctx: Context, private val askWords: MutableState<Boolean>, private val go: (Screen) -> Unit) : () -> Unit {
    override fun invoke() {
        askWords.value = false
        AppLock.authenticate(ctx as MainActivity, "Herstelwoorden tonen") {
            // Navigation happens only when AppLock invokes this callback, never directly from
            // invoke.
            go(Screen.Words)
        }
    }
}
