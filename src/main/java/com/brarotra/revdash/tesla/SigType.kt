package com.brarotra.revdash.tesla

// Signature types used in our SignatureData classes.
internal object SigType {
    /**
     * Declaration order does not follow the numbers: HMAC is 6.
     */
    const val HMAC = 6
    const val AES_GCM_PERSONALIZED = 5
    const val AES_GCM_RESPONSE = 9
}
