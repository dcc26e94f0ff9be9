package com.brarotra.revdash.store

/**
 * Testi descrittivi di un articolo. `tagline` = titolo. `body` = frasi narrative.
 * `bullets` = righe puntate.
 */
class ItemCopy(
    val tagline: String,
    val body: List<String>,
    val bullets: List<String>,
)
