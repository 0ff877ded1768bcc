/*
 * Talks JSON over HTTP to a wallet server. address fetches one address's state and maps it into
 * AddressInfo, and broadcast posts a raw transaction hex and returns the txid the server reports.
 * Both go through request, which opens a new connection for each call and turns an error status or
 * an unparsable body into an IOException.
 */
package nl.pelverex.sofiawallet

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import nl.pelverex.sofiawallet.crypto.Utxo
import nl.pelverex.sofiawallet.crypto.unhex
import org.json.JSONObject

class Api(private val server: String) {

    fun address(addr: String): AddressInfo {
        // The address is URL-encoded so characters such as & or spaces cannot break the query
        // string.
        val j = request("GET", "/api/wallet/address?a=${URLEncoder.encode(addr, "UTF-8")}", null)
        val utxos = j.getJSONArray("utxos").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { u ->
                Utxo(u.getString("txid"), u.getInt("vout"), u.getLong("value"),
                    u.getString("script").unhex(), u.getInt("confirmations"))
            }
        }
        val history = j.getJSONArray("history").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.map { h ->
                HistoryItem(
                    h.getString("txid"),
                    h.getLong("delta"),
                    h.getInt("confirmations"),
                    if (h.isNull("time")) null else h.getLong("time"),
                )
            }
        }
        return AddressInfo(
            height = j.getInt("height"), balance = j.getLong("balance"),
            unconfirmed = j.getLong("unconfirmed"), immature = j.getLong("immature"),
            utxos = utxos, history = history,
            feePerByte = j.getLong("fee_per_byte"),
        )
    }

    fun broadcast(hex: String): String {
        return request("POST", "/api/wallet/broadcast", JSONObject().put("hex", hex)).getString("txid")
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // Trailing slashes are trimmed from the server, so "host/" joined with "/api/..." gives
        // "host/api/..." with a single slash.
        val conn = URL("${server.trimEnd('/')}$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 30_000
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val code = conn.responseCode
            // From status 400 up the error stream is read, and it may be null; a null stream gives
            // empty text, which then fails to parse.
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = try { JSONObject(text) } catch (_: Exception) {
                throw IOException("Server gaf een onverwacht antwoord ($code)")
            }
            // Error bodies are parsed first so the server's own error message is shown; without
            // one, a generic message with the status code is used.
            if (code >= 400) throw IOException(json.optString("error", "Serverfout $code"))
            return json
        } finally {
            // This runs even when an exception is thrown, so each call releases its connection.
            conn.disconnect()
        }
    }
}
