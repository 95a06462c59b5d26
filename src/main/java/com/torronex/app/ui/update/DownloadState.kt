/*
 * Models update download and install progress as one exclusive state, where Downloading carries a
 * percentage and Error carries a message.
 */
package com.torronex.app.ui.update

/** Download/install progress of an update. */
internal sealed interface DownloadState {
    data object Idle : DownloadState
    data object NeedPermission : DownloadState
    data class Downloading(val pct: Int) : DownloadState
    data class Error(val message: String) : DownloadState
    data object Installing : DownloadState
}
