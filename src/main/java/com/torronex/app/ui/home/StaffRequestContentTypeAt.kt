/*
 * Maps a list position to the content type of the request stored at that position.
 */
package com.torronex.app.ui.home

import com.torronex.app.data.model.RequestStatus

/** `contentType =` 래퍼 — 인덱스로 request를 찾아 `contentType(requests[i])`를 반환. */
internal class StaffRequestContentTypeAt(
    private val contentType: (RequestStatus) -> Any?,
    private val requests: List<RequestStatus>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside requests throws IndexOutOfBoundsException.
        return contentType(requests[i])
    }
}
