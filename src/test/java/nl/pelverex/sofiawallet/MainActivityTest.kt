package nl.pelverex.sofiawallet

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import java.time.Duration
import nl.pelverex.sofiawallet.crypto.Address
import nl.pelverex.sofiawallet.crypto.Mnemonic
import nl.pelverex.sofiawallet.crypto.Sofia
import nl.pelverex.sofiawallet.crypto.TxBuilder
import nl.pelverex.sofiawallet.crypto.hex
import nl.pelverex.sofiawallet.stubs.AndroidKeyStoreStub
import nl.pelverex.sofiawallet.stubs.WalletServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** The jobs through MainActivity, against the stand-in wallet server and keystore of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = WalletServer()
    private val a = "abandon ".repeat(11) + "about"
    private val b = "legal winner thank year wave sausage worth useful legal winner thank yellow"

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        // Each test has a new Application; AndroidViewModelFactory would keep the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
    }

    @After fun tearDown() {
        scenarios.forEach { it.close() }
        server.stop()
    }

    private fun address(phrase: String) = Mnemonic.key(Mnemonic.normalize(phrase)).address
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    private fun vm(scenario: ActivityScenario<MainActivity>): WalletViewModel {
        lateinit var vm: WalletViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[WalletViewModel::class.java] }
        return vm
    }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    private fun shows(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun restore(phrase: String) { type("Herstelwoorden", phrase); click("Herstellen") }
    private fun authenticate() {
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
    }

    /** The start run: prints what the first screen shows. */
    @Test fun startShowsSetup() {
        start()
        println(rule.onRoot().printToString())
        rule.onNodeWithText("Nieuw wallet").assertExists()
    }

    @Test fun newWalletReopensLockedUntilAuthenticated() {
        var scenario = start()
        click("Nieuw wallet")
        shows("12. ")
        click("Ik heb ze opgeschreven")
        val address = Mnemonic.key(vm(scenario).words!!).address
        shows(address)
        scenario.close()
        scenario = start()
        shows("vergrendeld")
        click("Ontgrendelen")
        authenticate()
        shows(address)
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppLock.TIMEOUT_MS))
        scenario.moveToState(Lifecycle.State.RESUMED)
        shows("vergrendeld")
    }

    @Test fun restoreShowsMessageThenOpens() {
        start()
        restore(a.replace("about", "abut"))
        shows("Onbekend woord: abut")
        restore(a)
        shows(address(a))
    }

    @Test fun unreadableStoreIsReplaced() {
        start()
        restore(a)
        shows(address(a))
        AndroidKeyStoreStub.keys.clear()
        start()
        shows("kan niet worden gelezen")
        restore(b)
        shows(address(b))
    }

    @Test fun balanceAndHistoryThenServerDown() {
        server.fund(address(a), 150_000_000, 6)
        start()
        restore(a)
        shows("Saldo: 1,5 SOFIA")
        shows("Ontvangen 1,5 SOFIA")
        shows("6 bevestigingen")
        server.stop()
        click("Vernieuwen")
        shows("Geen verbinding met de server")
    }

    @Test fun sendIsBroadcastAndRefused() {
        server.fund(address(a), Sofia.COIN, 6)
        val vm = vm(start())
        restore(a)
        shows("Saldo: 1 SOFIA")
        click("Versturen")
        type("Adres", "S123")
        type("Bedrag (SOFIA)", "0,5")
        click("Verder")
        click("Bevestigen")
        shows("Ongeldig SofiaCoin-adres")
        type("Adres", address(b))
        click("Verder")
        shows("Kosten: 0,00000226 SOFIA")
        val key = Mnemonic.key(Mnemonic.normalize(a))
        val raw = TxBuilder.build(vm.plan(50_000_000).getOrThrow(), key, Address.toScript(address(b))!!)
        click("Bevestigen")
        shows("Verstuurd: ${TxBuilder.txid(raw)}")
        click("Wallet")
        shows("Onbevestigd: 0,49999774 SOFIA")
        // The change is spent elsewhere: the server refuses the wallet's next send.
        val change = TxBuilder.plan(Api(server.url).address(address(a)).utxos, null, 1)
        Api(server.url).broadcast(hex(TxBuilder.build(change, key, Address.toScript(address(b))!!)))
        click("Versturen")
        type("Adres", address(b))
        rule.onNode(isToggleable()).performClick() // alles versturen
        click("Verder")
        click("Bevestigen")
        shows("uitgegeven")
        // The receiver has the 0,5 of the app and the 0,49999582 (change less fee) sent elsewhere.
        SecureStore(app).clear()
        start()
        restore(b)
        shows("Onbevestigd: 0,99999582 SOFIA")
    }

    @Test fun scanFillsAddress() {
        val scenario = start()
        restore(a)
        click("Versturen")
        click("Scan")
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, address(b)))
        }
        shows(address(b))
    }

    @Test fun wordsShownAfterConfirming() {
        start()
        restore(a)
        click("Instellingen")
        click("Herstelwoorden tonen")
        click("Annuleren")
        click("Herstelwoorden tonen")
        click("Tonen")
        authenticate()
        shows("12. about")
    }

    @Test fun forgetReturnsToSetup() {
        server.fund(address(a), Sofia.COIN, 6)
        val vm = vm(start())
        restore(a)
        shows("Saldo: 1 SOFIA")
        // The server holds the refresh's answer until the wallet is forgotten: it must not come back.
        synchronized(server) {
            click("Vernieuwen")
            click("Instellingen")
            click("Wallet verwijderen")
            click("Verwijderen")
            authenticate()
            shows("Nieuw wallet")
        }
        rule.waitUntil(10_000) { rule.waitForIdle(); !vm.loading }
        assertEquals(null, vm.info)
        start()
        shows("Nieuw wallet")
    }

    @Test fun lockSwitchOffAfterAuthenticationOnAtOnce() {
        start()
        restore(a)
        click("Instellingen")
        rule.onNode(isToggleable()).performClick()
        authenticate()
        rule.onNode(isToggleable()).assertIsOff()
        assertEquals(false, AppLock.enabled(app))
        rule.onNode(isToggleable()).performClick()
        assertEquals(true, AppLock.enabled(app))
    }

    @Test fun withoutDeviceLockGuardedActionsGoThrough() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        start()
        restore(a)
        click("Instellingen")
        rule.onNode(isToggleable()).assertDoesNotExist()
        click("Herstelwoorden tonen")
        click("Tonen")
        shows("12. about")
    }
}
