/*
 * Keeps one wallet's seed words, derived key and fetched address data as Compose state for the UI,
 * and moves data from stored words to a key to server data. Construction reads the bundled word
 * list and opens any saved seed; create replaces the seed and forget clears it. Opening derives
 * the key in the background, then refresh fetches address info, which plan and send use to build
 * and broadcast a transaction. Background results are dropped when the open wallet changed
 * meanwhile, checked by reference identity.
 */
package nl.pelverex.sofiawallet

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.pelverex.sofiawallet.crypto.Address
import nl.pelverex.sofiawallet.crypto.EcKey
import nl.pelverex.sofiawallet.crypto.Mnemonic
import nl.pelverex.sofiawallet.crypto.SendException
import nl.pelverex.sofiawallet.crypto.TxBuilder
import nl.pelverex.sofiawallet.crypto.hex

/** Holds wallet state. */
class WalletViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SecureStore(app)
    // The "server" setting points the app at another wallet server.
    internal val api = Api(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server", null) ?: "https://node.example")
    /**
     * Set once in init, from the bundled list with each line trimmed.
     */
    val mnemonic: Mnemonic

    var words by mutableStateOf<List<String>?>(null); private set
    var key by mutableStateOf<EcKey?>(null); private set
    var info by mutableStateOf<AddressInfo?>(null); private set
    var error by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false); private set
    /**
     * Cleared only by create, which saves a new seed over the unreadable one.
     */
    var storeBroken by mutableStateOf(false); private set

    init {
        mnemonic = Mnemonic(app.assets.open("bip39-english.txt")
            .bufferedReader().readLines().map { it.trim() })
        try {
            // A null result means no saved wallet, so words and key stay null.
            store.load()?.let { open(it) }
        } catch (e: Exception) {
            // The stored seed can't be read; flag it for the UI.
            storeBroken = true
        }
    }

    private fun open(w: List<String>) {
        words = w
        viewModelScope.launch {
            // Derive the key off the main thread.
            val k = withContext(Dispatchers.Default) { Mnemonic.key(w) }
            // A wallet forgotten or replaced meanwhile gets no key.
            if (words !== w) return@launch
            key = k
            refresh()
        }
    }

    fun create(w: List<String>) {
        store.save(w)
        storeBroken = false
        open(w)
    }

    fun forget() {
        store.clear()
        words = null
        key = null
        info = null
    }

    fun refresh() {
        val k = key ?: return
        // A refresh while one is running is dropped, not queued, so the refresh after send can be
        // skipped.
        if (loading) return
        loading = true
        viewModelScope.launch {
            try {
                val i = withContext(Dispatchers.IO) { api.address(k.address) }
                // Only for the wallet still open, so a forgotten wallet's data doesn't come back.
                if (key === k) info = i
                error = null
            } catch (e: Exception) {
                error = "Geen verbinding met de server: ${e.message}"
            } finally {
                loading = false
            }
        }
    }

    /** Failures are returned in the Result instead of being thrown. */
    fun plan(amount: Long?): Result<TxBuilder.Plan> = runCatching {
        // Info is null until a refresh succeeds, so planning fails inside the Result.
        val i = info ?: throw SendException("Saldo nog niet geladen")
        TxBuilder.plan(i.utxos, amount, i.feePerByte)
    }

    suspend fun send(to: String, plan: TxBuilder.Plan): String {
        val k = key ?: throw SendException("Geen wallet")
        val script = Address.toScript(to) ?: throw SendException("Ongeldig SofiaCoin-adres")
        // Building and broadcasting throw straight to the caller, and refresh runs only after a
        // successful broadcast.
        val raw = withContext(Dispatchers.Default) { TxBuilder.build(plan, k, script) }
        val txid = withContext(Dispatchers.IO) { api.broadcast(hex(raw)) }
        refresh()
        return txid
    }
}
