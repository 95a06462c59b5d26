/*
 * Function object that ignores its argument, including null, and always returns null.
 */
package com.torronex.app.ui.home

internal object RequestTransferPanelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
