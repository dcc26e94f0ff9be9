package com.brarotra.revdash.ui

/**
 * Only CYBER, SPORT and EMBER set their own status colours. LUCE and CLASSIC keep the SkinTheme
 * defaults for ok, warn and bad.
 */
val Skin.theme: SkinTheme get() = when (this) {
    Skin.CYBER -> SkinTheme(Cyber.pill, Cyber.faint, Cyber.text, Cyber.dim, condensed,
                            ok = Cyber.green, warn = Cyber.yellow, bad = Cyber.red)
    Skin.LUCE  -> SkinTheme(Luce.pill, Luce.pillLine, Luce.cream, Luce.creamDim, condensed)
    Skin.SPORT -> SkinTheme(Sport.pill, Sport.dot, Sport.white, Sport.dim, condensed,
                            warn = Sport.amber, bad = Sport.red)
    Skin.EMBER -> SkinTheme(Ember.pill, Ember.unlit, Ember.white, Ember.dim, condensed,
                            warn = Ember.lit, bad = Ember.red)
    Skin.CLASSIC -> SkinTheme(Classic.pill, Classic.pillLine, Classic.ivory, Classic.ivoryDim, condensed)
}
