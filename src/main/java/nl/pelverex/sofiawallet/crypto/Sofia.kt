package nl.pelverex.sofiawallet.crypto

/**
 * De Sofia-chainparams: adresversies, bech32-prefix en bip44-pad.
 */
object Sofia {
    const val PUBKEY_VERSION = 63      // adresprefix → 'S…'
    const val SCRIPT_VERSION = 125
    const val HRP = "sofia"            // bech32
    /**
     * Bit 31 marks a hardened index, so 0x8000002C is 44'. The last two levels are not hardened.
     */
    val PATH = longArrayOf(            // bip44: 44'/5744'/0'/0/0
        0x8000002C, // 44'
        0x80001670, // 5744'
        0x80000000, // 0'
        0, 0,                           // extern / 0
    )
    /**
     * This is the number of base units in one coin.
     */
    const val COIN: Long = 100_000_000L
}
