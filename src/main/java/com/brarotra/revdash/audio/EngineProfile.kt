package com.brarotra.revdash.audio

/** Engine sound profile: display strings, tach/gearing setup and synthesis parameters. */
class EngineProfile(
    val id: String,
    val name: String,            // display name
    val spec: String,            // technical card line (displacement / configuration)
    val blurb: String,           // short descriptor line
    /** English display strings. */
    val nameEn: String,
    val specEn: String,
    val blurbEn: String,
    val accent: Long,
    val category: Category,      // which picker tab it lives in
    val kind: Kind = Kind.COMBUSTION,
    val idleRpm: Float,
    val redline: Float,
    val tachMax: Int,
    val tachLabel: String = "RPM",   // unit shown under the needle
    val gears: FloatArray = floatArrayOf(1f),
    val finalDrive: Float = 9.0f,    // overall gearing
    val rpmMode: RpmMode = RpmMode.GEARED,  // how the synthetic RPM is driven
    val gearStyle: GearStyle = GearStyle.NUMBER, // what to show while in a non-geared mode
    val spool: Float = 0.10f,
    val level: Float = 1f,           // per-profile loudness (scales the voice output)
    // Ignition pulsation (combustion).
    val cylinders: Int = 0,          // cylinder count; 0 counts as 2 for the firing rate
    val firing: FloatArray = floatArrayOf(),         // per-cylinder ignition weights (index = cylinder)
    val cylGain: FloatArray = floatArrayOf(),        // per-cylinder gain (index = cylinder)
    val resonances: Array<Resonance> = emptyArray(),
    val bass: Float = 0.0f,
    val brightness: Float = 2000f,
    val rasp: Float = 0f,
    val drive: Float = 1f,

    val pulseMs: Float = 1f,         // combustion: ignition pulse width
    // Optional character layers (0 = off).
    val turbo: Float = 0f,
    val crackle: Float = 0f,
    val intake: Float = 0f,
    val mech: Float = 0f,            // steady mechanical buzz
    val mechOrder: Float = 24f,      // buzz cycles per crankshaft rev
    val hybrid: Float = 0f,          // HEV: ICE share (0 electric .. 1 ICE)
    val shiftCrack: Float = 0f,      // exhaust pop on gear change
    val bank: String? = null,        // sample-bank key, null when purely synthesized
) {
    // Broader than EngineVoice.combustion, which is true only for Kind.COMBUSTION and is what the
    // immersive stage receives. This one also counts the novelty voices CAT, FART, BURP, BABBLE,
    // SYNTH80, MOUTH and FROG. Any other Kind, SHIP included, reports false. A new ignition-style
    // Kind has to be added to this list by hand.
    val combustion get() = kind == Kind.COMBUSTION || kind == Kind.CAT || kind == Kind.FART ||
        kind == Kind.BURP || kind == Kind.BABBLE || kind == Kind.SYNTH80 || kind == Kind.MOUTH ||
        kind == Kind.FROG
}
