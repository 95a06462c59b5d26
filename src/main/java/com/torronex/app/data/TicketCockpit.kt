/*
 * Immutable value holding three string lists and a company string.
 */
package com.torronex.app.data

data class TicketCockpit(val notes: List<String>, val times: List<String>, val company: String, val agreements: List<String>)
