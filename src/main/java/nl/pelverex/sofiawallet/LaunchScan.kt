/*
 * Starts the given QR scan launcher; the scan result arrives through the callback that was
 * registered with that launcher.
 */
package nl.pelverex.sofiawallet

import androidx.activity.compose.ManagedActivityResultLauncher
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

// Start de QR-scanner.
internal class LaunchScan(private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) : () -> Unit {
    override fun invoke() {
        // Beep is off and orientation is unlocked, so the scanner follows device rotation.
        scan.launch(ScanOptions().setPrompt("Scan een SofiaCoin-adres").setBeepEnabled(false).setOrientationLocked(false))
    }
}
