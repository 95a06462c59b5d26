/*
 * Immutable pairing of an integer id with a name, compared by value.
 */
package com.torronex.app.data

data class TransferRecipient(val id: Int, val name: String)
