/*
 * Exception whose message TxBuilder.plan fills with user-facing text.
 */
package nl.pelverex.sofiawallet.crypto

class SendException(message: String) : Exception(message)
