/*
 * A content-type function that ignores its item and always returns null.
 */
package com.brarotra.revdash.ui

private object EnginePickerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
