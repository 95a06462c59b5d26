/*
 * Passes the token and request id to the repository's take call and returns its result unchanged.
 */
package com.torronex.app.ui.home

import com.torronex.app.data.RequestRepository

suspend fun takeRequest(repository: RequestRepository, token: String, id: Int) = repository.take(token, id)
