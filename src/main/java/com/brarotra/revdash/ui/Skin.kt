package com.brarotra.revdash.ui

/** Skin dashboard disponibili; `byId` ricade su LUCE se l'id non è noto. */
enum class Skin(val id: String) {
    LUCE("luce"),
    CLASSIC("classic"),
    CYBER("cyber"),
    SPORT("sport"),
    EMBER("ember");

    companion object {
        /**
         * A null or unknown id, using an exact match, falls back to LUCE.
         */
        fun byId(id: String?): Skin = entries.firstOrNull { it.id == id } ?: LUCE
    }
}
