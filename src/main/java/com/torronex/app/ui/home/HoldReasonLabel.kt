/*
 * Composable pass-through that returns holdReasonText's result for the given text.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.Composable

@Composable
fun holdReasonLabel(text: String): String = holdReasonText(text)
