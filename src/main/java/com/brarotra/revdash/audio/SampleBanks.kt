/*
 * Caches loaded banks by name under a lock, and put bumps version so readers can notice a change.
 * loadAll skips names already cached or that open cannot supply, and silently drops any bank whose
 * load throws.
 */
package com.brarotra.revdash.audio

import java.io.InputStream

/** Process-wide cache of loaded banks. */
object SampleBanks {
    private val banks = HashMap<String, SampleBank>()

    val allNames = listOf(
        "v12", "v10", "fpv8", "gt3", "hyper", "v8", "i4t", "boxer", "gtv8", "vtwin",
        "mouth", "pops", "cat", "purr", "fart", "burp", "babble",
        "waves", "horn", "gull", "creak", "flap"
    )

    @Volatile var version = 0
        private set

    @Synchronized fun put(b: SampleBank) { banks[b.name] = b; version++ }
    @Synchronized fun get(name: String): SampleBank? = banks[name]
    @Synchronized fun has(name: String) = name in banks

    fun loadAll(names: Collection<String>, open: (String) -> InputStream?) {
        for (n in names) {
            if (has(n)) continue
            val ins = open(n) ?: continue
            runCatching { put(SampleBank.load(n, ins)) }
        }
    }
}
