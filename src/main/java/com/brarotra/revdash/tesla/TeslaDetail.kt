package com.brarotra.revdash.tesla

/** Why the link is in its state, shown under it; each language maps every value. */
enum class TeslaDetail {
    NONE, SCANNING, PRESS_AGAIN, TAP_CARD, NOT_FOUND, BLE_CLOSED, PAIR_TIMEOUT, NO_RESPONSE,
    PARSE_FAIL, NOT_PAIRED, FAULT, FAULT_PRIVILEGE, AUTH_MISMATCH, NO_DRIVE_DATA,
}
