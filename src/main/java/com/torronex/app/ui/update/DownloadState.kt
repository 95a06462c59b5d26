package com.torronex.app.ui.update

/** Download/install progress of an update. */
private sealed interface DownloadState {
    /**
     * File-private, so only code in this file can use it.
     */
    data object Idle : DownloadState
    data object NeedPermission : DownloadState
    data class Downloading(val pct: Int) : DownloadState
    data class Error(val message: String) : DownloadState
    data object Installing : DownloadState
}
