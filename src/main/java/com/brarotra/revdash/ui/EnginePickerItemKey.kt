/*
 * Wraps a per-item key function so it can be looked up by list index.
 */
package com.brarotra.revdash.ui

private class EnginePickerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
