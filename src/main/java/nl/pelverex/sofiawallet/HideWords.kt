/*
 * Dismisses the recovery-words prompt by setting its shared flag to false, so no words are shown.
 */
package nl.pelverex.sofiawallet

import androidx.compose.runtime.MutableState

// Toon-woorden-bevestiging sluiten.
internal class HideWords(private val askWords: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        askWords.value = false
    }
}
