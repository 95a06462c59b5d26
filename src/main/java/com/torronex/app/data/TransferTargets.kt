package com.torronex.app.data

/** The user's own transfer requests and the recipients available for a transfer. */
data class TransferTargets(
    val requests: List<OwnedTransferRequest>,
    val recipients: List<TransferRecipient>,
)
