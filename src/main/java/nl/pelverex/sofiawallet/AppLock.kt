/*
 * Puts actions behind the phone's biometric or device-credential prompt and keeps an on/off
 * setting for it. available checks whether the device can authenticate with the allowed
 * authenticators. enabled combines that check with the saved preference, which defaults to on.
 * authenticate shows the prompt, or runs the action at once when no lock is available. The
 * preference is stored in the private "settings" SharedPreferences.
 */
package nl.pelverex.sofiawallet

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object AppLock {

    const val TIMEOUT_MS = 30_000L

    /**
     * From Android 11 (API 30), strong biometrics are combined with device credential. Older
     * versions use weak biometrics, because BIOMETRIC_STRONG together with DEVICE_CREDENTIAL is
     * not supported below API 30.
     */
    private val authenticators: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Only BIOMETRIC_SUCCESS counts, so missing hardware or no enrolled credential gives false.
     */
    fun available(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS

    /** Standaard aan zodra de telefoon vergrendeling ondersteunt. */
    fun enabled(ctx: Context): Boolean = available(ctx) && prefs(ctx).getBoolean("lock", true)

    /**
     * This does not check available, so a stored true still yields enabled false on a device
     * without a lock.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("lock", on).apply()
    }

    /**
     * Vraagt om vingerafdruk of pincode; zonder beschikbare vergrendeling gaat
     * de actie meteen door.
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        onError: (String) -> Unit = {},
        onSuccess: () -> Unit,
    ) {
        // Only availability is checked here, not the saved setting; the caller decides whether
        // enabled matters.
        if (!available(activity)) return onSuccess()

        // The main executor delivers the callbacks on the main thread, so onSuccess and onError
        // may update the UI directly.
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                // onAuthenticationFailed is not overridden, so a single rejected attempt does
                // nothing and the prompt stays open for another try.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }
                // Annuleren door gebruiker of systeem wordt niet als fout gemeld.
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    if (code != BiometricPrompt.ERROR_USER_CANCELED &&
                        code != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                        code != BiometricPrompt.ERROR_CANCELED) onError(msg.toString())
                }
            })

        // No negative button text is set, because the builder forbids one when DEVICE_CREDENTIAL
        // is allowed; the system offers the PIN instead.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Vingerafdruk of de pincode van je telefoon")
                .setAllowedAuthenticators(authenticators)
                .build()
        )
    }
}
