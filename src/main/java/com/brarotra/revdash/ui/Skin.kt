/*
 * Lists the dashboard skins with stable string ids and maps each to a SkinTheme palette; byId
 * turns a stored id, possibly null, back into a skin.
 */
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
         * A null or unknown id matches no entry, so it falls back to LUCE.
         */
        fun byId(id: String?): Skin = entries.firstOrNull { it.id == id } ?: LUCE
    }
}

/**
 * LUCE and CLASSIC omit ok, warn and bad, so they keep SkinTheme's defaults; SPORT and EMBER
 * override only warn and bad.
 */
val Skin.theme: SkinTheme get() = when (this) {
    Skin.CYBER -> SkinTheme(Cyber.pill, Cyber.faint, Cyber.text, Cyber.dim, Condensed,
                            ok = Cyber.green, warn = Cyber.yellow, bad = Cyber.red)
    Skin.LUCE  -> SkinTheme(Luce.pill, Luce.pillLine, Luce.cream, Luce.creamDim, Condensed)
    Skin.SPORT -> SkinTheme(Sport.pill, Sport.dot, Sport.white, Sport.dim, Condensed,
                            warn = Sport.amber, bad = Sport.red)
    Skin.EMBER -> SkinTheme(Ember.pill, Ember.unlit, Ember.white, Ember.dim, Condensed,
                            warn = Ember.lit, bad = Ember.red)
    Skin.CLASSIC -> SkinTheme(Classic.pill, Classic.pillLine, Classic.ivory, Classic.ivoryDim, Condensed)
}
