/*
 * Plain value holder pairing a request's id and number with a machine serial.
 */
package com.torronex.app.data

data class OwnedTransferRequest(val id: Int, val number: String, val serial: String)
