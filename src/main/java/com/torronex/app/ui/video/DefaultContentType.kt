/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package com.torronex.app.ui.video

internal object DefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
