package com.torronex.app.data.model

/** ConnectWise company and configuration details for a serial number. */
data class CwInfo(
    val serial: String,
    val companyName: String,
    val companyIdentifier: String,
    val configurationName: String,
    val configurationStatus: String,
    val territoryName: String,
    val active: Boolean,
)
