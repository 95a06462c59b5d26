/*
 * Sends one transfer to the repository using only the request's id and the technician's id,
 * returning its Result unchanged.
 */
package com.torronex.app.ui.home

internal suspend fun transferRequestToTechnician(
    repository: com.torronex.app.data.RequestRepository,
    token: String,
    request: com.torronex.app.data.model.RequestStatus,
    tech: com.torronex.app.data.model.TechnicianStatus
): Result<Unit> = repository.transfer(token, request.id, tech.id)
