/*
 * Enumerates the UI languages, each tagged with its two-letter language code.
 */
package com.brarotra.revdash.ui

/** UI language. */
enum class Language(val code: String) {
    KO("ko"),
    EN("en"),
}
