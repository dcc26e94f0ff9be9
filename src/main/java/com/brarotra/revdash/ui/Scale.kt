package com.brarotra.revdash.ui

/** Scala del quadrante: range, tacche ed etichette; arco di default 270° a partire da 135°. */
class Scale(
    val min: Float, val max: Float,
    val major: Float, val minor: Float, val labelEvery: Float,
    val label: (Float) -> String,
    val redFrom: Float? = null,
    val bandTo: Float? = null,
    val start: Float = START,
    val sweep: Float = SWEEP,
) {
    /**
     * Values outside min..max are pinned to 0 or 1.
     */
    fun frac(v: Float) = ((v - min) / (max - min)).coerceIn(0f, 1f)
    /**
     * With the defaults, min is at 135° and max at 405°.
     */
    fun angle(v: Float) = start + sweep * frac(v)
}
