/*
 * Wraps a per-item content-type function so it can be looked up by list index.
 */
package com.brarotra.revdash.ui

private class EnginePickerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
