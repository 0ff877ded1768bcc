/*
 * Handles the app lock switch: turning it on takes effect at once, while turning it off goes
 * through AppLock.authenticate and is applied in its callback.
 */
package nl.pelverex.sofiawallet

import android.content.Context
import androidx.compose.runtime.MutableState

// Instellingen-schakelaar: aanzetten direct, uitzetten na authenticatie.
internal class LockToggle(private val ctx: Context, private val activity: MainActivity, private val lockOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) { AppLock.setEnabled(ctx, true); lockOn.value = true }
        else AppLock.authenticate(activity, "Vergrendeling uitzetten") {
            // The stored setting and the switch state change together, so if this callback never
            // runs the switch stays on.
            AppLock.setEnabled(ctx, false); lockOn.value = false
        }
    }
}
