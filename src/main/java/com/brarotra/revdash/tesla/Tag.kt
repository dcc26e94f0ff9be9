/*
 * Numeric tag constants for a tag-length-value metadata encoding; tags 0 through 9 name fields,
 * and END takes 255.
 */
package com.brarotra.revdash.tesla

// TLV tags of the signed metadata.
internal object Tag {
    const val SIGNATURE_TYPE = 0
    const val DOMAIN = 1
    const val PERSONALIZATION = 2
    const val EPOCH = 3
    const val EXPIRES_AT = 4
    const val COUNTER = 5
    const val CHALLENGE = 6
    const val FLAGS = 7
    const val REQUEST_HASH = 8
    const val FAULT = 9
    const val END = 255
}
