/*
 * Names integer status and fault codes as constants, and classifies four of them as needing a
 * resync; any other code, including unlisted numbers, gives false.
 */
package com.brarotra.revdash.tesla

/** OperationStatus + MessageFault names. */
object Fault {
    /**
     * Zero means no fault; the numbering is sparse, so gaps such as 10 have no name here.
     */
    const val NONE = 0
    const val BUSY = 1
    const val TIMEOUT = 2
    const val UNKNOWN_KEY = 3
    const val INACTIVE_KEY = 4
    const val INVALID_SIGNATURE = 5
    const val INVALID_TOKEN_OR_COUNTER = 6
    const val INSUFFICIENT_PRIVILEGES = 7
    const val INVALID_DOMAINS = 8
    const val INVALID_COMMAND = 9
    const val INTERNAL = 11
    const val INCORRECT_EPOCH = 15
    const val TIME_EXPIRED = 17
    const val REMOTE_ACCESS_DISABLED = 21

    /** Faults that mean our counter/epoch is stale → resync session/counter. */
    fun isResync(code: Int) =
        code == INVALID_SIGNATURE || code == INVALID_TOKEN_OR_COUNTER ||
            code == INCORRECT_EPOCH || code == TIME_EXPIRED
}
