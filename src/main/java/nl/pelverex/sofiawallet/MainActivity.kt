package nl.pelverex.sofiawallet

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.journeyapps.barcodescanner.ScanContract
import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date
import nl.pelverex.sofiawallet.crypto.Mnemonic
import nl.pelverex.sofiawallet.crypto.Sofia
import nl.pelverex.sofiawallet.crypto.TxBuilder

/** De schermen van een geopend wallet. */
enum class Screen(val title: String) { Wallet("Wallet"), Send("Versturen"), Settings("Instellingen"), Words("Herstelwoorden") }

// FragmentActivity, want AppLock.authenticate heeft er een nodig.
class MainActivity : FragmentActivity() {
    private val vm: WalletViewModel by viewModels()
    private var locked by mutableStateOf(false)
    private var leftAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locked = lockable()
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    if (locked) Column(Modifier.padding(16.dp)) {
                        Text("Sofia Wallet is vergrendeld")
                        Button({ AppLock.authenticate(this@MainActivity, "Sofia Wallet ontgrendelen") { locked = false } }) { Text("Ontgrendelen") }
                    } else App(vm)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (leftAt > 0 && SystemClock.elapsedRealtime() - leftAt >= AppLock.TIMEOUT_MS) locked = lockable()
    }

    // Only a stored wallet is locked; setup has nothing to guard.
    private fun lockable() = AppLock.enabled(this) && vm.words != null

    override fun onStop() {
        super.onStop()
        leftAt = SystemClock.elapsedRealtime()
    }
}

/** Bedrag in munten, met een komma als decimaalteken. */
internal fun coins(value: Long): String = BigDecimal(value).divide(BigDecimal(Sofia.COIN)).toPlainString().replace('.', ',')

@Composable
private fun App(vm: WalletViewModel) {
    if (vm.words == null) return Setup(vm)
    var screen by remember { mutableStateOf(Screen.Wallet) }
    Column(Modifier.padding(16.dp)) {
        Row { for (s in listOf(Screen.Wallet, Screen.Send, Screen.Settings)) TextButton({ screen = s }) { Text(s.title) } }
        when (screen) {
            Screen.Wallet -> WalletScreen(vm)
            Screen.Send -> SendScreen(vm)
            Screen.Settings -> SettingsScreen(vm) { screen = it }
            Screen.Words -> Column(Modifier.verticalScroll(rememberScrollState())) { Words(vm.words.orEmpty()) }
        }
    }
}

/** De herstelwoorden, genummerd. */
@Composable
private fun Words(words: List<String>) = words.forEachIndexed { i, w -> Text("${i + 1}. $w") }

@Composable
private fun Setup(vm: WalletViewModel) {
    var fresh by remember { mutableStateOf<List<String>?>(null) }
    var text by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("Sofia Wallet", style = MaterialTheme.typography.headlineSmall)
        if (vm.storeBroken) Text("Het opgeslagen wallet kan niet worden gelezen. Maak een nieuw wallet of herstel het met je woorden.", color = MaterialTheme.colorScheme.error)
        val words = fresh
        if (words != null) {
            Text("Schrijf deze woorden op en bewaar ze veilig:")
            Words(words)
            Button({ vm.create(words) }) { Text("Ik heb ze opgeschreven") }
        } else {
            Button({ fresh = vm.mnemonic.generate() }) { Text("Nieuw wallet") }
            OutlinedTextField(text, { text = it }, label = { Text("Herstelwoorden") })
            Button({
                val phrase = Mnemonic.normalize(text)
                message = vm.mnemonic.check(phrase)
                if (message == null) vm.create(phrase)
            }) { Text("Herstellen") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

@Composable
private fun WalletScreen(vm: WalletViewModel) {
    val info = vm.info
    Text(vm.key?.address ?: "Sleutel afleiden…")
    if (info != null) {
        Text("Saldo: ${coins(info.balance)} SOFIA", style = MaterialTheme.typography.titleLarge)
        if (info.unconfirmed != 0L) Text("Onbevestigd: ${coins(info.unconfirmed)} SOFIA")
        if (info.immature != 0L) Text("Nog niet vrij: ${coins(info.immature)} SOFIA")
    }
    if (vm.loading) Text("Laden…")
    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Button(vm::refresh) { Text("Vernieuwen") }
    val history = info?.history.orEmpty()
    val row = HistoryItemContent(history)
    LazyColumn { items(history.size, contentType = ItemContentType({ null }, history)) { row(this, it) } }
}

/** Eén transactie: bedrag in of uit, bevestigingen en de tijd als die bekend is. */
@Composable
internal fun HistoryRow(item: HistoryItem) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(if (item.delta >= 0) "Ontvangen ${coins(item.delta)} SOFIA" else "Verstuurd ${coins(-item.delta)} SOFIA")
        val confirmations = if (item.confirmations > 0) "${item.confirmations} bevestigingen" else "Onbevestigd"
        Text(listOfNotNull(confirmations, item.time?.let { DateFormat.getDateTimeInstance().format(Date(it * 1000)) }).joinToString(" · "))
    }
}

@Composable
private fun SendScreen(vm: WalletViewModel) {
    val to = remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var all by remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<TxBuilder.Plan?>(null) }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let { to.value = it } }
    OutlinedTextField(to.value, { to.value = it }, label = { Text("Adres") }, trailingIcon = { TextButton(LaunchScan(scan)) { Text("Scan") } })
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(all, { all = it }); Text("Alles versturen") }
    if (!all) OutlinedTextField(amount, { amount = it }, label = { Text("Bedrag (SOFIA)") })
    Button(enabled = !busy.value, onClick = {
        result.value = ""
        err.value = ""
        // Een tekst die geen bedrag is, plant niets.
        val coinsAmount = if (all) null else runCatching {
            BigDecimal(amount.trim().replace(',', '.')).multiply(BigDecimal(Sofia.COIN)).longValueExact()
        }.getOrElse { return@Button }
        vm.plan(coinsAmount).onSuccess { confirm.value = it }.onFailure { err.value = it.message ?: "Versturen mislukt" }
    }) { Text("Verder") }
    if (busy.value) Text("Bezig met versturen…")
    if (result.value.isNotEmpty()) Text("Verstuurd: ${result.value}")
    if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
    confirm.value?.let { plan ->
        AlertDialog(
            onDismissRequest = ClearConfirm(confirm),
            title = { Text("Versturen bevestigen") },
            text = { Text("Bedrag: ${coins(plan.amount)} SOFIA\nKosten: ${coins(plan.fee)} SOFIA\nNaar: ${to.value}") },
            confirmButton = { TextButton(SendConfirmed(scope, confirm, busy, vm, plan, to, result, err)) { Text("Bevestigen") } },
            dismissButton = { TextButton(ClearConfirm(confirm)) { Text("Annuleren") } },
        )
    }
}

@Composable
private fun SettingsScreen(vm: WalletViewModel, go: (Screen) -> Unit) {
    val ctx: Context = LocalContext.current
    val askWords = remember { mutableStateOf(false) }
    val askForget = remember { mutableStateOf(false) }
    val lockOn = remember { mutableStateOf(AppLock.enabled(ctx)) }
    if (AppLock.available(ctx)) Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Vergrendeling", Modifier.weight(1f))
        Switch(lockOn.value, LockToggle(ctx, ctx as MainActivity, lockOn))
    }
    Button({ askWords.value = true }) { Text("Herstelwoorden tonen") }
    Button({ askForget.value = true }) { Text("Wallet verwijderen") }
    if (askWords.value) AlertDialog(
        onDismissRequest = HideWords(askWords),
        title = { Text("Herstelwoorden tonen?") },
        text = { Text("Wie deze woorden ziet, kan je munten uitgeven.") },
        confirmButton = { TextButton(ConfirmShowWords(ctx, askWords, go)) { Text("Tonen") } },
        dismissButton = { TextButton(HideWords(askWords)) { Text("Annuleren") } },
    )
    if (askForget.value) AlertDialog(
        onDismissRequest = HideForget(askForget),
        title = { Text("Wallet verwijderen?") },
        text = { Text("Zonder je herstelwoorden ben je de munten kwijt.") },
        confirmButton = { TextButton(ConfirmForget(ctx, askForget, vm)) { Text("Verwijderen") } },
        dismissButton = { TextButton(HideForget(askForget)) { Text("Annuleren") } },
    )
}
