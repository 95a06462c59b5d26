/*
 * Turns an outcome string into display text by delegating to outcomeText.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.Composable

@Composable
internal fun outcomeLabel(outcome: String): String = outcomeText(outcome)
