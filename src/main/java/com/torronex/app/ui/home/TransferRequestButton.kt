/*
 * Provides the transfer dialog's cancel button and the setter that opens or closes the dialog by
 * writing the shared transferRequest state, where a non-null request means open.
 */
package com.torronex.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.torronex.app.R

@Composable
internal fun TransferRequestButton(transferRequest: MutableState<com.torronex.app.data.model.RequestStatus?>) {
    // Cancel only writes null; it makes no repository call, so nothing is transferred.
    TextButton(
        onClick = { setTransferRequest(transferRequest, null) }
    ) { Text(stringResource(R.string.cancel)) }
}

/** Shows the transfer dialog for [request]; null closes it. */
internal fun setTransferRequest(transferRequest: MutableState<com.torronex.app.data.model.RequestStatus?>, request: com.torronex.app.data.model.RequestStatus?) {
    transferRequest.value = request
}
