package com.torronex.app.ui.home

import com.torronex.app.data.model.RequestStatus

/** lazy item 기본 contentType (request) — 항상 null. */
internal object StaffRequestDefaultContentType : (RequestStatus) -> Any? {
    /**
     * Every request gets null, so all request items share one content type.
     */
    override fun invoke(request: RequestStatus): Any? = null
}
