package com.torronex.app.ui.home

import com.torronex.app.data.model.RequestStatus

/** `key =` 래퍼 — 인덱스로 request를 찾아 `key(requests[i])`를 반환. */
internal class StaffRequestKeyAt(
    private val key: (RequestStatus) -> Any,
    private val requests: List<RequestStatus>,
) : (Int) -> Any {
    /**
     * i must be within requests, and each returned key should be unique.
     */
    override fun invoke(i: Int): Any = key(requests[i])
}
