package com.brarotra.revdash.tesla

/**
 * State of the link to the car, as shown to the user.
 */
enum class TeslaState {
    /**
     * Ordinals follow declaration order, so reordering entries changes ordinal() values.
     */
    OFF,
    NEED_VIN,
    NO_PERMISSION,
    BT_OFF,
    SCANNING,
    HANDSHAKE,
    ASLEEP,
    NOT_PAIRED,
    PAIRING,
    LIVE,
    ERROR,
}
