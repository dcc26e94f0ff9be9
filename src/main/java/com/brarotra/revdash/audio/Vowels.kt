package com.brarotra.revdash.audio

/**
 * Vowel formant targets (Hz) for the five vowels A, E, I, O, U.
 */
object Vowels {
    val A = Vowel(800f, 1200f, 2500f)
    val E = Vowel(500f, 1900f, 2500f)
    val I = Vowel(300f, 2300f, 3000f)
    val O = Vowel(500f, 850f, 2500f)
    val U = Vowel(330f, 800f, 2300f)
    /**
     * Kept in A, E, I, O, U order, so an index picks that vowel.
     */
    val all = arrayOf(A, E, I, O, U)
}
