package com.torronex.app.ui.home

import androidx.compose.runtime.Composable

@Composable
internal fun reportInput3(outcome: String): String = outcomeText(outcome)
