package com.brarotra.revdash.audio

/**
 * Vowel formant targets (Hz) for the five vowels A, E, I, O, U.
 */
object Vowels {
    val a = Vowel(800f, 1200f, 2500f)
    val e = Vowel(500f, 1900f, 2500f)
    val i = Vowel(300f, 2300f, 3000f)
    val o = Vowel(500f, 850f, 2500f)
    val u = Vowel(330f, 800f, 2300f)
    /**
     * Kept in A, E, I, O, U order, so an index picks that vowel.
     */
    val all = arrayOf(a, e, i, o, u)
}
