/*
 * Requests a video token for a support call and writes the outcome into Compose state owned by the
 * caller.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.VideoTokenInfo

/**
 * audioOnly is reset to false before the request; on failure, error receives the exception
 * message, which can be null, and call keeps its previous value.
 */
suspend fun joinCall(callRepository: SupportCallRepository, token: String, callId: Int, audioOnly: MutableState<Boolean>, call: MutableState<VideoTokenInfo?>, error: MutableState<String?>) { audioOnly.value = false; callRepository.videoToken(token, callId).onSuccess { call.value = it }.onFailure { error.value = it.message } }
