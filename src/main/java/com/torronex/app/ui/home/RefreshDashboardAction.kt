package com.torronex.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the dashboard data in this scope. */
internal fun CoroutineScope.launchRefresh(refresh: suspend () -> Unit) = launch { refresh() }
