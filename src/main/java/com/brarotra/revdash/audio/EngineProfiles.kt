/*
 * Holds a fixed, ordered catalogue of sound presets and picks one by its string id. Each
 * `EngineProfile` call pairs two-language display text with tuning numbers: rpm range, gear
 * ratios, per-cylinder firing angles and gains, resonance triples, tone and level settings, and a
 * bank string. The private `DCT7`, `even` and `alt` helpers build arrays for several entries.
 * `DCT7` sits above `all` because object properties are initialised in declaration order, so it
 * has to be set before the list reads it. Callers read `all` to list the presets, and use
 * `default` or `byId` to choose one; an unknown id resolves to the first entry.
 */
package com.brarotra.revdash.audio

/**
 * 엔진 프리셋 레지스트리. 새 엔진 추가 = 여기에 EngineProfile 하나 추가.
 */
object EngineProfiles {
    // Seven descending ratios of a 7-speed dual-clutch box; declared before all, which reads it.
    private val DCT7 = floatArrayOf(3.15f, 2.18f, 1.63f, 1.28f, 1.03f, 0.84f, 0.69f)
    // n firing angles evenly spaced over the 720° cycle, ascending from 0.
    private fun even(n: Int) = FloatArray(n) { it * 720f / n }
    // n cylinder gains alternating 1 and g.
    private fun alt(n: Int, g: Float) = FloatArray(n) { if (it % 2 == 0) 1f else g }

    /**
     * The order of the list is part of its contract. Index 0 (`v12`) is what `default` and every
     * failed `byId` lookup return. Entries are grouped by category: SUPERCAR, EV, SPACE, CLASSIC,
     * then FUN. All 24 ids are distinct, so `byId` can reach each entry. In every entry that sets
     * `cylinders`, the `firing` and `cylGain` arrays have exactly that many elements. As an
     * example, `even(8)` gives 0, 90, 180 … 630 and `alt(8, 0.9f)` gives 1, 0.9, 1, 0.9 …. The
     * same `DCT7` array instance is passed to all five SUPERCAR entries. Entries that leave out
     * arguments take whatever defaults `EngineProfile` declares.
     */
    val all: List<EngineProfile> = listOf(
        EngineProfile(
            id = "v12", name = "V12 \ub78c\ubcf4", spec = "6.5L \uc790\uc5f0\ud761\uae30 V12 \u00b7 8500rpm",
            blurb = "\ub450\ud141\uac8c \uae54\ub9ac\ub2e4 \uace0\ud68c\uc804\uc5d0\uc11c \ucc22\uc5b4\uc9c0\ub294 V12, \ubcc0\uc18d\ub9c8\ub2e4 '\ube60\ubc15'",
            nameEn = "V12 Bull", specEn = "6.5L naturally aspirated V12 · 8500 rpm",
            blurbEn = "Thick low end that tears open at high rpm, with a crack on every shift",
            accent = 0xFFB6FF2E, category = Category.SUPERCAR,
            idleRpm = 1000f, redline = 8500f, tachMax = 9,
            gears = DCT7, finalDrive = 4.1f,
            cylinders = 12, firing = even(12), cylGain = alt(12, 0.9f), resonances = arrayOf(
                Resonance(180f, 3f, 0.7f), Resonance(460f, 5f, 0.6f),
                Resonance(1150f, 6f, 0.45f), Resonance(2900f, 4f, 0.25f)
            ),
            bass = 0.4f, brightness = 5200f,
            pulseMs = 0.7f,
            level = 1.0f, bank = "v12"
        ),
        EngineProfile(
            id = "v10", name = "V10 \uc288\ud37c\uce74", spec = "5.2L \uc790\uc5f0\ud761\uae30 V10 \u00b7 9000rpm",
            blurb = "F1 \uc2dc\uc808\uc744 \ub5a0\uc62c\ub9ac\uac8c \ud558\ub294 \ub0a0\uce74\ub85c\uc6b4 \ube44\uba85, \ub808\ub4dc\uc874\uae4c\uc9c0 \ucb49",
            nameEn = "V10 Supercar", specEn = "5.2L naturally aspirated V10 · 9000 rpm",
            blurbEn = "A piercing F1-era scream all the way to the redline",
            accent = 0xFFFF8A1A, category = Category.SUPERCAR,
            idleRpm = 1000f, redline = 9000f, tachMax = 10,
            gears = DCT7, finalDrive = 4.3f,
            cylinders = 10, firing = even(10), cylGain = alt(10, 0.88f), resonances = arrayOf(
                Resonance(240f, 3f, 0.6f), Resonance(620f, 6f, 0.7f),
                Resonance(1500f, 7f, 0.5f), Resonance(3400f, 5f, 0.3f)
            ),
            bass = 0.3f, brightness = 6500f,
            pulseMs = 0.6f,
            level = 1.0f, bank = "v10"
        ),
        EngineProfile(
            id = "fpv8", name = "V8 \uc774\ud0c8\ub9ac\uc548", spec = "4.5L \ud50c\ub7ab\ud50c\ub808\uc778 V8 \u00b7 9000rpm",
            blurb = "\uba38\uc2ac\uce74\uc640 \uc815\ubc18\ub300 \u2014 \uace0\ub974\uace0 \ub192\uac8c \uc6b0\ub294 \ud50c\ub7ab\ud50c\ub808\uc778 V8",
            nameEn = "Italian V8", specEn = "4.5L flat-plane V8 · 9000 rpm",
            blurbEn = "The opposite of muscle — an even, high-pitched flat-plane howl",
            accent = 0xFFFF2B3A, category = Category.SUPERCAR,
            idleRpm = 1000f, redline = 9000f, tachMax = 10,
            gears = DCT7, finalDrive = 4.3f,
            cylinders = 8, firing = even(8), cylGain = alt(8, 0.92f), resonances = arrayOf(
                Resonance(200f, 3f, 0.7f), Resonance(520f, 5f, 0.7f),
                Resonance(1300f, 6f, 0.45f), Resonance(3000f, 4f, 0.2f)
            ),
            bass = 0.35f, brightness = 5500f,
            pulseMs = 0.9f,
            level = 1.0f, bank = "fpv8"
        ),
        EngineProfile(
            id = "gt3", name = "\ud50c\ub7ab6 GT", spec = "4.0L \uc218\ud3c9\ub300\ud5a56 \u00b7 9000rpm",
            blurb = "\ud761\uae30\uc74c\uc774 \ud06c\uac8c \uc6b0\ub294 \uae08\uc18d\uc131 \ub808\uc774\uc2a4\uce74 \uc0ac\uc6b4\ub4dc",
            nameEn = "Flat-6 GT", specEn = "4.0L flat-six · 9000 rpm",
            blurbEn = "Metallic race-car sound with a loud intake wail",
            accent = 0xFFFFD84D, category = Category.SUPERCAR,
            idleRpm = 900f, redline = 9000f, tachMax = 10,
            gears = DCT7, finalDrive = 4.2f,
            cylinders = 6, firing = even(6), cylGain = floatArrayOf(1f, 0.93f, 1f, 0.95f, 1f, 0.92f), resonances = arrayOf(
                Resonance(210f, 3f, 0.6f), Resonance(540f, 6f, 0.7f),
                Resonance(1250f, 7f, 0.5f), Resonance(2700f, 5f, 0.3f)
            ),
            bass = 0.35f, brightness = 6000f,
            pulseMs = 0.8f,
            level = 0.8f, bank = "gt3"
        ),
        EngineProfile(
            id = "hyper", name = "\ud558\uc774\ube0c\ub9ac\ub4dc \ud558\uc774\ud37c\uce74", spec = "V8 \ud2b8\uc708\ud130\ubcf4 + \uc804\uae30\ubaa8\ud130 3\uae30",
            blurb = "V8 \ubc30\uae30\uc74c \uc704\uc5d0 \uc804\uae30\ubaa8\ud130 \ud718\uc2ac\uc774 \uacb9\uce58\ub294 \ubbf8\ub798\ud615 \uad34\ubb3c",
            nameEn = "Hybrid Hypercar", specEn = "Twin-turbo V8 + three electric motors",
            blurbEn = "A V8 roar with electric motor whine layered on top",
            accent = 0xFFC77DFF, category = Category.SUPERCAR,
            idleRpm = 1000f, redline = 8500f, tachMax = 9,
            gears = DCT7, finalDrive = 3.9f,
            cylinders = 8, firing = even(8), cylGain = alt(8, 0.9f), resonances = arrayOf(
                Resonance(170f, 3f, 0.7f), Resonance(430f, 5f, 0.6f),
                Resonance(1100f, 5f, 0.4f), Resonance(2600f, 4f, 0.2f)
            ),
            bass = 0.5f, brightness = 4500f,
            pulseMs = 1.0f, intake = 0.5f,
            shiftCrack = 1.0f, level = 1.0f, bank = "hyper"
        ),
        EngineProfile(
            id = "ev", name = "\uc77c\ub809\ud2b8\ub9ad GT", spec = "800V \ub4c0\uc5bc \ubaa8\ud130",
            blurb = "\uac00\uc18d\ud560\uc218\ub85d \ud654\uc74c\uc774 \uc5f4\ub9ac\uba70 \uc19f\uad6c\uce58\ub294 SF \uc601\ud654 \uac19\uc740 \uc0ac\uc6b4\ub4dc",
            nameEn = "Electric GT", specEn = "800V dual motor",
            blurbEn = "Chords open up and soar as you accelerate — like a sci-fi movie",
            accent = 0xFF3DF5FF, category = Category.EV,
            kind = Kind.EV_GT,
            idleRpm = 0f, redline = 16000f, tachMax = 16,
            tachLabel = "MOTOR RPM", finalDrive = 9.0f, gearStyle = GearStyle.EV
        ),
        EngineProfile(
            id = "fe", name = "\ud3ec\ubbac\ub7ec E", spec = "\ub808\uc774\uc2f1 \uc804\uae30 \ud30c\uc6cc\ud2b8\ub808\uc778",
            blurb = "\uc81c\ud2b8\uae30\ucc98\ub7fc \ub0a0\uce74\ub86d\uac8c \uc62c\ub77c\uac00\ub294 \uae30\uc5b4 \ud718\uc2ac",
            nameEn = "Formula E", specEn = "Racing electric powertrain",
            blurbEn = "A gear whine that climbs like a jet",
            accent = 0xFF5CFF8A, category = Category.EV,
            kind = Kind.FORMULA_E,
            idleRpm = 0f, redline = 20000f, tachMax = 20,
            tachLabel = "MOTOR RPM", finalDrive = 8.0f, gearStyle = GearStyle.EV
        ),
        EngineProfile(
            id = "vvvf", name = "VVVF \uc804\ucca0", spec = "GTO \uc778\ubc84\ud130 \uc804\ub3d9\ucc28",
            blurb = "\ucd9c\ubc1c\ud558\uba74 '\ub3c4\ub808\ubbf8\ud30c\uc194\ub77c\uc2dc\ub3c4~' \uc74c\uacc4\ub85c \uc62c\ub77c\uac00\ub294 \uc804\ucca0 + \ub35c\ucef9\ub35c\ucef9",
            nameEn = "VVVF Train", specEn = "GTO inverter railcar",
            blurbEn = "Climbs the do-re-mi scale as it pulls away, with clacking rail joints",
            accent = 0xFF7AA7FF, category = Category.EV,
            kind = Kind.VVVF,
            idleRpm = 0f, redline = 8000f, tachMax = 8,
            tachLabel = "MOTOR RPM", finalDrive = 7.0f, gearStyle = GearStyle.EV
        ),
        EngineProfile(
            id = "warp", name = "\uc6cc\ud504 \ub4dc\ub77c\uc774\ube0c", spec = "\ubc18\ubb3c\uc9c8 \ub9ac\uc561\ud130", blurb = "\uae4a\uac8c \uc6b8\ub9ac\ub294 \ub9ac\uc561\ud130 + \ud480\uac00\uc18d\ud558\uba74 '\uc288\uc6b0\uc6c5' \uc6cc\ud504 \uc810\ud504", nameEn = "Warp Drive", specEn = "Antimatter reactor", blurbEn = "A deep reactor hum; floor it for a warp jump",
            accent = 0xFF8A7CFF, category = Category.SPACE,
            kind = Kind.WARP,
            idleRpm = 2000f, redline = 10000f, tachMax = 10, tachLabel = "REACTOR",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.WARP, spool = 0.6f
        ),
        EngineProfile(
            id = "jet", name = "\uc81c\ud2b8 \uc804\ud22c\uae30", spec = "\uc560\ud504\ud130\ubc84\ub108 \ud130\ubcf4\ud32c", blurb = "\ud130\ube48\uc774 '\uc704\uc774\uc789' \uc2a4\ud480\uc5c5, \uc138\uac8c \ubc1f\uc73c\uba74 \uc560\ud504\ud130\ubc84\ub108 \uc810\ud654", nameEn = "Jet Fighter", specEn = "Afterburning turbofan", blurbEn = "Turbine spools up with a whine; push hard and the afterburner lights",
            accent = 0xFFFF9D3A, category = Category.SPACE,
            kind = Kind.JET,
            idleRpm = 5500f, redline = 10000f, tachMax = 10, tachLabel = "THRUST",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.JET, spool = 1.1f
        ),
        EngineProfile(
            id = "ufo", name = "UFO", spec = "\ubc18\uc911\ub825 \ube44\ud589\uc811\uc2dc", blurb = "50\ub144\ub300 SF \uc601\ud654\uc758 '\uc6b0\uc6c5\uc6b0\uc6c5' \ud14c\ub808\ubbfc \ube44\ud589\uc811\uc2dc", nameEn = "UFO", specEn = "Anti-gravity saucer", blurbEn = "The wobbling theremin saucer of 1950s sci-fi",
            accent = 0xFF7CFFB2, category = Category.SPACE,
            kind = Kind.UFO,
            idleRpm = 1500f, redline = 8000f, tachMax = 8, tachLabel = "ANTI-GRAV",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.UFO, spool = 0.3f
        ),
        EngineProfile(
            id = "v8", name = "V8 \uba38\uc2ac", spec = "5.0L \ud06c\ub85c\uc2a4\ud50c\ub808\uc778 V8",
            blurb = "\ub0ae\uac8c \uc6c5\uc6c5\ub300\ub294 \ub450\ub465\ub465 \ube44\ud2b8, \uac10\uc18d\ud558\uba74 \ud31d\ucf58 \ud130\uc9c0\ub294 \uc18c\ub9ac",
            nameEn = "V8 Muscle", specEn = "5.0L cross-plane V8",
            blurbEn = "A low, lumpy burble that pops like popcorn on decel",
            accent = 0xFFFF7A1A, category = Category.CLASSIC,
            idleRpm = 700f, redline = 6800f, tachMax = 8,
            gears = floatArrayOf(3.0f, 2.0f, 1.45f, 1.15f, 0.92f, 0.75f), finalDrive = 3.55f,
            cylinders = 8, firing = even(8), cylGain = floatArrayOf(1f, 0.55f, 1f, 1f, 0.55f, 1f, 0.55f, 0.55f), resonances = arrayOf(
                Resonance(72f, 2.5f, 1.0f), Resonance(165f, 4f, 0.8f),
                Resonance(420f, 5f, 0.35f), Resonance(1100f, 3f, 0.12f)
            ),
            bass = 0.9f, brightness = 1800f,
            pulseMs = 2.2f,
            bank = "v8"
        ),
        EngineProfile(
            id = "i4t", name = "\uc9c1\ub82c4 \ud130\ubcf4", spec = "2.0L \ud130\ubcf4 \ud56b\ud574\uce58",
            blurb = "\ub0a0\uce74\ub85c\uc6b4 \ubc30\uae30\uc74c + \ud130\ubcf4 \ud718\uc2ac, \ubc1c \ub5bc\uba74 '\ud53c\uc289' \ube14\ub85c\uc6b0\uc624\ud504",
            nameEn = "Inline-4 Turbo", specEn = "2.0L turbo hot hatch",
            blurbEn = "Sharp exhaust with turbo whistle and a blow-off hiss when you lift",
            accent = 0xFF2EA8FF, category = Category.CLASSIC,
            idleRpm = 850f, redline = 7000f, tachMax = 8,
            gears = floatArrayOf(3.5f, 2.1f, 1.5f, 1.15f, 0.92f, 0.78f), finalDrive = 4.1f,
            cylinders = 4, firing = even(4), cylGain = floatArrayOf(1f, 0.95f, 1f, 0.97f), resonances = arrayOf(
                Resonance(130f, 3f, 0.8f), Resonance(330f, 5f, 0.6f),
                Resonance(900f, 4f, 0.3f), Resonance(2200f, 3f, 0.12f)
            ),
            bass = 0.5f, brightness = 2600f,
            pulseMs = 1.4f, intake = 1.0f,
            bank = "i4t"
        ),
        EngineProfile(
            id = "boxer", name = "\uc218\ud3c9\ub300\ud5a5 \ubc15\uc11c", spec = "2.5L \ubd80\ub4f1\uc7a5 \ubc15\uc11c4 \ud130\ubcf4",
            blurb = "\ubd80\ub4f1\uc7a5 \ud5e4\ub354 \ud2b9\uc720\uc758 '\ubd80\ub974\ub989 \ubd80\ub974\ub989' \ub7fc\ube14",
            nameEn = "Boxer Rumble", specEn = "2.5L unequal-length boxer-4 turbo",
            blurbEn = "The signature burble of unequal-length headers",
            accent = 0xFF30E0C8, category = Category.CLASSIC,
            idleRpm = 800f, redline = 6800f, tachMax = 8,
            gears = floatArrayOf(3.45f, 2.06f, 1.45f, 1.1f, 0.88f, 0.73f), finalDrive = 4.0f,
            // 부등장 헤더 → 점화 간격이 고르지 않음
            cylinders = 4, firing = floatArrayOf(0f, 170f, 360f, 550f), cylGain = floatArrayOf(1f, 0.75f, 0.95f, 0.7f), resonances = arrayOf(
                Resonance(95f, 3f, 0.9f), Resonance(240f, 4f, 0.7f),
                Resonance(640f, 4f, 0.3f), Resonance(1600f, 3f, 0.1f)
            ),
            bass = 0.7f, brightness = 2000f,
            pulseMs = 2.0f, intake = 0.6f,
            bank = "boxer"
        ),
        EngineProfile(
            id = "gtv8", name = "GT \ucfe0\ud398 V8", spec = "4.7L \uc790\uc5f0\ud761\uae30 V8 \u00b7 7200rpm",
            blurb = "\uc774\ud0c8\ub9ac\uc544 GT \ucfe0\ud398\uc758 \ubb35\uc9c1\ud558\uace0 \uc6b0\uc544\ud55c V8",
            nameEn = "GT Coupe V8", specEn = "4.7L naturally aspirated V8 · 7200 rpm",
            blurbEn = "The deep, elegant V8 of an Italian grand tourer",
            accent = 0xFFB8C6FF, category = Category.CLASSIC,
            idleRpm = 800f, redline = 7200f, tachMax = 8,
            gears = floatArrayOf(4.2f, 2.6f, 1.8f, 1.35f, 1.05f, 0.85f), finalDrive = 3.3f,
            cylinders = 8, firing = even(8), cylGain = alt(8, 0.92f), resonances = arrayOf(
                Resonance(150f, 3f, 0.7f), Resonance(380f, 6f, 0.6f),
                Resonance(950f, 6f, 0.35f), Resonance(2400f, 4f, 0.15f)
            ),
            bass = 0.5f, brightness = 3600f,
            pulseMs = 1.2f,
            level = 0.6f, bank = "gtv8"
        ),
        EngineProfile(
            id = "vtwin", name = "V\ud2b8\uc708 \ud06c\ub8e8\uc800", spec = "1.9L 45\u00b0 V\ud2b8\uc708",
            blurb = "\uc544\uba54\ub9ac\uce78 \ubc14\uc774\ud06c\uc758 '\uac10\uc790-\uac10\uc790' \ub290\uae0b\ud55c \uace0\ub3d9",
            nameEn = "V-Twin Cruiser", specEn = "1.9L 45° V-twin",
            blurbEn = "The lazy potato-potato thump of an American cruiser",
            accent = 0xFFFFC23A, category = Category.CLASSIC,
            idleRpm = 900f, redline = 5600f, tachMax = 6,
            gears = floatArrayOf(3.0f, 2.0f, 1.5f, 1.2f, 1.0f, 0.85f), finalDrive = 3.2f,
            cylinders = 2, firing = floatArrayOf(0f, 315f), cylGain = floatArrayOf(1f, 0.9f), resonances = arrayOf(
                Resonance(55f, 2.5f, 1.0f), Resonance(130f, 3.5f, 0.8f),
                Resonance(330f, 4f, 0.3f), Resonance(900f, 3f, 0.12f)
            ),
            bass = 1.0f, brightness = 1400f,
            pulseMs = 4.0f,
            bank = "vtwin"
        ),
        EngineProfile(
            id = "cat", name = "\ub0d0\uc639\uc774", spec = "\uace0\uc591\uc774 1\ubb18\ub825 \u00b7 \ub0e5\ub0e5\ub0e5\ub0e5", blurb = "\uc11c \uc788\uc73c\uba74 '\uace0\ub871\uace0\ub871', \ubc1f\uc73c\uba74 rpm \uc18d\ub3c4\ub85c '\ub0e5\ub0e5\ub0e5\ub0e5\ub0e5\ub0e5' \uae30\uad00\ucd1d \uc57c\uc639, \ubcc0\uc18d\uc740 '\uc57c\uc639!', \uac10\uc18d\ud558\uba74 \uc2dc\ubb34\ub8e9\ud55c '\ubbf8\uc57c~'", nameEn = "Kitty", specEn = "One cat-power · nyan nyan nyan", blurbEn = "Purrs at a stop, machine-gun 'nyan nyan nyan' at rpm speed when you drive, a big 'meow!' on shifts",
            accent = 0xFFFFB86B, category = Category.FUN,
            kind = Kind.CAT,
            idleRpm = 900f, redline = 6500f, tachMax = 7, tachLabel = "MEOW",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            bank = "cat"
        ),
        EngineProfile(
            id = "fart", name = "\ubfe1\ubfe1\uc774", spec = "\uac00\uc2a4 \ud130\ubcf4", blurb = "rpm \uc774 \ub5a8\ub9bc \ub192\uc774, \ubc1f\ub294 \ub9cc\ud07c \uc6b0\ub801\ucc28\uac8c. \ubcc0\uc18d\uc740 '\ubfcc\ub987', \uac10\uc18d\uc740 '\ubfe1\u2026 \ubfe1'", nameEn = "Toot Turbo", specEn = "Gas-powered", blurbEn = "Rpm sets the pitch, throttle sets the volume. Shifts go 'prrt', decel sputters",
            accent = 0xFFB5D334, category = Category.FUN,
            kind = Kind.FART,
            idleRpm = 800f, redline = 6000f, tachMax = 7, tachLabel = "PRESSURE",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            bank = "fart"
        ),
        EngineProfile(
            id = "burp", name = "\uaebc\uc5b5", spec = "\ud0c4\uc0b0 2\ub9ac\ud130", blurb = "\uc138\uac8c \ubc1f\uc744\uc218\ub85d '\uc73c\uc5b4\uc5b4\u2192\uc544\uc544', \ubcc0\uc18d\ud560 \ub54c\ub9c8\ub2e4 \uc2dc\uc6d0\ud558\uac8c '\uaebc\uc5b5', \uc11c \uc788\uc73c\uba74 \ubc30\uc5d0\uc11c \uafb8\ub974\ub975", nameEn = "Burp Machine", specEn = "Two liters of soda", blurbEn = "Growls open as you push, a big burp on every shift, tummy gurgles at a stop",
            accent = 0xFF7FD6FF, category = Category.FUN,
            kind = Kind.BURP,
            idleRpm = 800f, redline = 6000f, tachMax = 7, tachLabel = "FIZZ",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            bank = "burp"
        ),
        EngineProfile(
            id = "ship", name = "\ubc94\uc120 \ud56d\ud574", spec = "3\ub3db\ub300 \uac24\ub9ac\uc628", blurb = "\ud30c\ub3c4 \ub108\uc6b8\uacfc \ubb3c\uc0b4\u00b7\ub3db \ubc14\ub78c\u00b7\uc090\uac71\uc774\ub294 \uac11\ud310, \ucd9c\ud56d\ud560 \ub550 '\ubd80\uc6c5~' \ubc43\uace0\ub3d9, \uac00\ub054 \uac08\ub9e4\uae30", nameEn = "Sailing Ship", specEn = "Three-masted galleon", blurbEn = "Rolling swell, rushing water, wind in the sails, creaking deck, a horn as you set off, the odd seagull",
            accent = 0xFF4FB3BF, category = Category.FUN,
            kind = Kind.SHIP,
            idleRpm = 0f, redline = 6000f, tachMax = 6, tachLabel = "KNOTS",
            finalDrive = 3.0f, gearStyle = GearStyle.EV
        ),
        EngineProfile(
            id = "babble", name = "\uaf2c\ub9c8 \uc639\uc54c\uc774", spec = "\ub178\ub780 \uaf2c\ub9c8 3\uba85", blurb = "\ub192\uc740 \ubaa9\uc18c\ub9ac\ub85c \uc7ac\uc798\uc7ac\uc798, \ubc1f\uc744\uc218\ub85d \uc218\ub2e4\uac00 \ube68\ub77c\uc9c0\uace0 \uc2e0\ub098\uba74 '\ud5e4\ud5e4\ud5e4', \ubcc0\uc18d\uc740 '\uc6b0\uc640~'", nameEn = "Babble Buddies", specEn = "Three tiny yellow helpers", blurbEn = "Squeaky gibberish that speeds up as you go, giggles when excited, 'wheee' on shifts",
            accent = 0xFFFFE135, category = Category.FUN,
            kind = Kind.BABBLE,
            idleRpm = 900f, redline = 6500f, tachMax = 7, tachLabel = "CHATTER",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            bank = "babble"
        ),
        EngineProfile(
            id = "mouth", name = "\uc785\uc73c\ub85c \ubd80\ub989\ubd80\ub989", spec = "\uc0ac\ub78c \ubaa9\uc18c\ub9ac \uc5d4\uc9c4", blurb = "\uc9c4\uc9dc \uc0ac\ub78c\uc774 \uc785\uc73c\ub85c \ub0b8 '\ubd80\ub989\ubd80\ub989!!' \ub179\uc74c\uc744 rpm \uc5d0 \ub9de\ucdb0 \ub3cc\ub9bd\ub2c8\ub2e4. \ubc1f\uc744\uc218\ub85d \ub192\uace0 \ud06c\uac8c", nameEn = "Mouth Motor", specEn = "Human-voiced engine", blurbEn = "Real recordings of a person going 'vroom vroom!!', driven by your rpm",
            accent = 0xFFFF8FA3, category = Category.FUN,
            kind = Kind.MOUTH,
            idleRpm = 900f, redline = 6500f, tachMax = 7, tachLabel = "VROOM",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            brightness = 5000f, level = 0.5f, bank = "mouth"
        ),
        EngineProfile(
            id = "frog", name = "\uac1c\uad6c\ub9ac \ubd80\ub989\ub529\ub529", spec = "\uc785\uc18c\ub9ac \uc624\ud1a0\ubc14\uc774 \u00b7 \ub529\ub529\ub529", blurb = "\uc785\uc73c\ub85c \ub0b4\ub294 \uc624\ud1a0\ubc14\uc774 \uc18c\ub9ac. \uc11c \uc788\uc73c\uba74 '\ube0c\ub974\ub974\ub974', \ubc1f\uc73c\uba74 '\ubd80\ub989 \ub529\ub529\ub529\ub529 \ub529\ub529\ub529\ub529', \uac10\uc18d\ud558\uba74 '\ubc14\ub78c\ubc24\ubc14\ubc24\ubc14'", nameEn = "Ding Ding Frog", specEn = "Mouth-motorbike · ding ding ding", blurbEn = "A motorbike made of mouth noises: 'brrrrr' at idle, 'vroom ding ding ding' on throttle, 'ba-ram-bam-ba' when you lift off",
            accent = 0xFF5BE37D, category = Category.FUN,
            kind = Kind.FROG,
            idleRpm = 900f, redline = 7000f, tachMax = 8, tachLabel = "DING",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f
        ),
        EngineProfile(
            id = "synth80", name = "80\ub144\ub300 \uc2e0\uc2a4", spec = "\uc544\ub0a0\ub85c\uadf8 \uc2e0\uc2a4 + \ub4dc\ub7fc\uba38\uc2e0", blurb = "80\ub144\ub300 \ud615\uc0ac \uc601\ud654\ud48d \uc2e0\uc2a4 \ub9ac\ud504 (\uc624\ub9ac\uc9c0\ub110 \uace1). rpm \uc774 \ud15c\ud3ec, \ubcc0\uc18d\ud558\uba74 \ub2e4\uc74c \uad6c\uc808, \uc11c \uc788\uc73c\uba74 \ud328\ub4dc\ub9cc", nameEn = "Synth Cop '84", specEn = "Analog synth + drum machine", blurbEn = "An original 80s cop-movie style synth riff. Rpm sets the tempo, shifts move to the next phrase",
            accent = 0xFFFF4FD8, category = Category.FUN,
            kind = Kind.SYNTH80,
            idleRpm = 900f, redline = 6500f, tachMax = 7, tachLabel = "BPM",
            gears = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f
        )
    )

    /**
     * This is a getter, so it re-reads `all[0]` on every access rather than caching a copy.
     * Because the list literal is never empty, the index cannot go out of range.
     */
    val default: EngineProfile get() = all[0]
    /**
     * Does a linear, case-sensitive scan for the first profile whose id equals the argument, and
     * otherwise falls back to `default`. As a result, it never throws and never returns null. For
     * example, `byId("boxer")` returns the uneven-firing boxer entry, while both `byId("V12")` and
     * `byId(null)` fall through to the first entry, since every listed id is a non-null lowercase
     * literal. The boxer's firing angles 0, 170, 360, 550 leave gaps of 170, 190, 190 and,
     * wrapping at 720, 170.
     */
    fun byId(id: String?): EngineProfile = all.firstOrNull { it.id == id } ?: default
}
