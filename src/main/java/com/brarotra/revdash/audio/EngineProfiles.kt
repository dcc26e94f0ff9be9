package com.brarotra.revdash.audio

/**
 * 엔진 프리셋 레지스트리. 새 엔진 추가 = 여기에 EngineProfile 하나 추가.
 */
object EngineProfiles {
    val all: List<EngineProfile> = listOf(
        EngineProfile(
            id = "v12", name = "V12 \ub78c\ubcf4", subtitle = "6.5L \uc790\uc5f0\ud761\uae30 V12 \u00b7 8500rpm",
            description = "\ub450\ud141\uac8c \uae54\ub9ac\ub2e4 \uace0\ud68c\uc804\uc5d0\uc11c \ucc22\uc5b4\uc9c0\ub294 V12, \ubcc0\uc18d\ub9c8\ub2e4 '\ube60\ubc15'",
            nameEn = "V12 Bull", subtitleEn = "6.5L naturally aspirated V12 · 8500 rpm",
            descriptionEn = "Thick low end that tears open at high rpm, with a crack on every shift",
            accentColor = 0xFFB6FF2E, category = Category.SUPERCAR,
            idleRpm = 1000f, maxRpm = 8500f, gaugeMax = 9,
            gearRatios = DCT7, finalDrive = 4.1f, accelBoost = 1.35f,
            cylinders = 12, firingAngles = even(12), cylinderGains = alt(12, 0.9f), resonances = arrayOf(
                Resonance(180f, 3f, 0.7f), Resonance(460f, 5f, 0.6f),
                Resonance(1150f, 6f, 0.45f), Resonance(2900f, 4f, 0.25f)
            ),
            noiseLow = 0.4f, noiseHigh = 5200f,
            idleWobble = 0.4f, wobbleRate = 1.8f, attackMs = 0.7f,
            saw = 0.5f, sub = 0.5f, softness = 0.5f,
            shiftFlutter = 24f, gainTrim = 1.0f, particleType = "v12"
        ),
        EngineProfile(
            id = "v10", name = "V10 \uc288\ud37c\uce74", subtitle = "5.2L \uc790\uc5f0\ud761\uae30 V10 \u00b7 9000rpm",
            description = "F1 \uc2dc\uc808\uc744 \ub5a0\uc62c\ub9ac\uac8c \ud558\ub294 \ub0a0\uce74\ub85c\uc6b4 \ube44\uba85, \ub808\ub4dc\uc874\uae4c\uc9c0 \ucb49",
            nameEn = "V10 Supercar", subtitleEn = "5.2L naturally aspirated V10 · 9000 rpm",
            descriptionEn = "A piercing F1-era scream all the way to the redline",
            accentColor = 0xFFFF8A1A, category = Category.SUPERCAR,
            idleRpm = 1000f, maxRpm = 9000f, gaugeMax = 10,
            gearRatios = DCT7, finalDrive = 4.3f, accelBoost = 1.5f,
            cylinders = 10, firingAngles = even(10), cylinderGains = alt(10, 0.88f), resonances = arrayOf(
                Resonance(240f, 3f, 0.6f), Resonance(620f, 6f, 0.7f),
                Resonance(1500f, 7f, 0.5f), Resonance(3400f, 5f, 0.3f)
            ),
            noiseLow = 0.3f, noiseHigh = 6500f,
            idleWobble = 0.3f, wobbleRate = 1.6f, attackMs = 0.6f,
            saw = 0.6f, sub = 0.6f, softness = 0.7f,
            shiftFlutter = 30f, gainTrim = 1.0f, particleType = "v10"
        ),
        EngineProfile(
            id = "fpv8", name = "V8 \uc774\ud0c8\ub9ac\uc548", subtitle = "4.5L \ud50c\ub7ab\ud50c\ub808\uc778 V8 \u00b7 9000rpm",
            description = "\uba38\uc2ac\uce74\uc640 \uc815\ubc18\ub300 \u2014 \uace0\ub974\uace0 \ub192\uac8c \uc6b0\ub294 \ud50c\ub7ab\ud50c\ub808\uc778 V8",
            nameEn = "Italian V8", subtitleEn = "4.5L flat-plane V8 · 9000 rpm",
            descriptionEn = "The opposite of muscle — an even, high-pitched flat-plane howl",
            accentColor = 0xFFFF2B3A, category = Category.SUPERCAR,
            idleRpm = 1000f, maxRpm = 9000f, gaugeMax = 10,
            gearRatios = DCT7, finalDrive = 4.3f, accelBoost = 2.0f,
            cylinders = 8, firingAngles = even(8), cylinderGains = alt(8, 0.92f), resonances = arrayOf(
                Resonance(200f, 3f, 0.7f), Resonance(520f, 5f, 0.7f),
                Resonance(1300f, 6f, 0.45f), Resonance(3000f, 4f, 0.2f)
            ),
            noiseLow = 0.35f, noiseHigh = 5500f,
            idleWobble = 0.45f, wobbleRate = 2.0f, attackMs = 0.9f,
            saw = 0.7f, sub = 0.5f, softness = 0.4f,
            shiftFlutter = 20f, gainTrim = 1.0f, particleType = "fpv8"
        ),
        EngineProfile(
            id = "gt3", name = "\ud50c\ub7ab6 GT", subtitle = "4.0L \uc218\ud3c9\ub300\ud5a56 \u00b7 9000rpm",
            description = "\ud761\uae30\uc74c\uc774 \ud06c\uac8c \uc6b0\ub294 \uae08\uc18d\uc131 \ub808\uc774\uc2a4\uce74 \uc0ac\uc6b4\ub4dc",
            nameEn = "Flat-6 GT", subtitleEn = "4.0L flat-six · 9000 rpm",
            descriptionEn = "Metallic race-car sound with a loud intake wail",
            accentColor = 0xFFFFD84D, category = Category.SUPERCAR,
            idleRpm = 900f, maxRpm = 9000f, gaugeMax = 10,
            gearRatios = DCT7, finalDrive = 4.2f, accelBoost = 1.3f,
            cylinders = 6, firingAngles = even(6), cylinderGains = floatArrayOf(1f, 0.93f, 1f, 0.95f, 1f, 0.92f), resonances = arrayOf(
                Resonance(210f, 3f, 0.6f), Resonance(540f, 6f, 0.7f),
                Resonance(1250f, 7f, 0.5f), Resonance(2700f, 5f, 0.3f)
            ),
            noiseLow = 0.35f, noiseHigh = 6000f,
            idleWobble = 0.35f, wobbleRate = 1.7f, attackMs = 0.8f,
            saw = 0.4f, sub = 0.85f, softness = 0.8f,
            shiftFlutter = 18f, gainTrim = 0.8f, particleType = "gt3"
        ),
        EngineProfile(
            id = "hyper", name = "\ud558\uc774\ube0c\ub9ac\ub4dc \ud558\uc774\ud37c\uce74", subtitle = "V8 \ud2b8\uc708\ud130\ubcf4 + \uc804\uae30\ubaa8\ud130 3\uae30",
            description = "V8 \ubc30\uae30\uc74c \uc704\uc5d0 \uc804\uae30\ubaa8\ud130 \ud718\uc2ac\uc774 \uacb9\uce58\ub294 \ubbf8\ub798\ud615 \uad34\ubb3c",
            nameEn = "Hybrid Hypercar", subtitleEn = "Twin-turbo V8 + three electric motors",
            descriptionEn = "A V8 roar with electric motor whine layered on top",
            accentColor = 0xFFC77DFF, category = Category.SUPERCAR,
            idleRpm = 1000f, maxRpm = 8500f, gaugeMax = 9,
            gearRatios = DCT7, finalDrive = 3.9f, accelBoost = 1.9f,
            cylinders = 8, firingAngles = even(8), cylinderGains = alt(8, 0.9f), resonances = arrayOf(
                Resonance(170f, 3f, 0.7f), Resonance(430f, 5f, 0.6f),
                Resonance(1100f, 5f, 0.4f), Resonance(2600f, 4f, 0.2f)
            ),
            noiseLow = 0.5f, noiseHigh = 4500f,
            idleWobble = 0.4f, wobbleRate = 2.0f, attackMs = 1.0f, breathe = 0.5f,
            saw = 0.5f, sub = 0.4f, softness = 0.4f,
            exhaustPop = 1.0f, gainTrim = 1.0f, particleType = "hyper"
        ),
        EngineProfile(
            id = "ev", name = "\uc77c\ub809\ud2b8\ub9ad GT", subtitle = "800V \ub4c0\uc5bc \ubaa8\ud130",
            description = "\uac00\uc18d\ud560\uc218\ub85d \ud654\uc74c\uc774 \uc5f4\ub9ac\uba70 \uc19f\uad6c\uce58\ub294 SF \uc601\ud654 \uac19\uc740 \uc0ac\uc6b4\ub4dc",
            nameEn = "Electric GT", subtitleEn = "800V dual motor",
            descriptionEn = "Chords open up and soar as you accelerate — like a sci-fi movie",
            accentColor = 0xFF3DF5FF, category = Category.EV,
            engineKind = Kind.EV_GT,
            idleRpm = 0f, maxRpm = 16000f, gaugeMax = 16,
            rpmLabel = "MOTOR RPM", finalDrive = 9.0f, gearStyle = GearStyle.EV,
            accelBoost = 1.35f
        ),
        EngineProfile(
            id = "fe", name = "\ud3ec\ubbac\ub7ec E", subtitle = "\ub808\uc774\uc2f1 \uc804\uae30 \ud30c\uc6cc\ud2b8\ub808\uc778",
            description = "\uc81c\ud2b8\uae30\ucc98\ub7fc \ub0a0\uce74\ub86d\uac8c \uc62c\ub77c\uac00\ub294 \uae30\uc5b4 \ud718\uc2ac",
            nameEn = "Formula E", subtitleEn = "Racing electric powertrain",
            descriptionEn = "A gear whine that climbs like a jet",
            accentColor = 0xFF5CFF8A, category = Category.EV,
            engineKind = Kind.FORMULA_E,
            idleRpm = 0f, maxRpm = 20000f, gaugeMax = 20,
            rpmLabel = "MOTOR RPM", finalDrive = 8.0f, gearStyle = GearStyle.EV,
            accelBoost = 1.3f
        ),
        EngineProfile(
            id = "vvvf", name = "VVVF \uc804\ucca0", subtitle = "GTO \uc778\ubc84\ud130 \uc804\ub3d9\ucc28",
            description = "\ucd9c\ubc1c\ud558\uba74 '\ub3c4\ub808\ubbf8\ud30c\uc194\ub77c\uc2dc\ub3c4~' \uc74c\uacc4\ub85c \uc62c\ub77c\uac00\ub294 \uc804\ucca0 + \ub35c\ucef9\ub35c\ucef9",
            nameEn = "VVVF Train", subtitleEn = "GTO inverter railcar",
            descriptionEn = "Climbs the do-re-mi scale as it pulls away, with clacking rail joints",
            accentColor = 0xFF7AA7FF, category = Category.EV,
            engineKind = Kind.VVVF,
            idleRpm = 0f, maxRpm = 8000f, gaugeMax = 8,
            rpmLabel = "MOTOR RPM", finalDrive = 7.0f, gearStyle = GearStyle.EV,
            accelBoost = 1.6f
        ),
        EngineProfile(
            id = "warp", name = "\uc6cc\ud504 \ub4dc\ub77c\uc774\ube0c", subtitle = "\ubc18\ubb3c\uc9c8 \ub9ac\uc561\ud130", description = "\uae4a\uac8c \uc6b8\ub9ac\ub294 \ub9ac\uc561\ud130 + \ud480\uac00\uc18d\ud558\uba74 '\uc288\uc6b0\uc6c5' \uc6cc\ud504 \uc810\ud504", nameEn = "Warp Drive", subtitleEn = "Antimatter reactor", descriptionEn = "A deep reactor hum; floor it for a warp jump",
            accentColor = 0xFF8A7CFF, category = Category.SPACE,
            engineKind = Kind.WARP,
            idleRpm = 2000f, maxRpm = 10000f, gaugeMax = 10, rpmLabel = "REACTOR",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.WARP, spoolTime = 0.6f, accelBoost = 1.6f
        ),
        EngineProfile(
            id = "jet", name = "\uc81c\ud2b8 \uc804\ud22c\uae30", subtitle = "\uc560\ud504\ud130\ubc84\ub108 \ud130\ubcf4\ud32c", description = "\ud130\ube48\uc774 '\uc704\uc774\uc789' \uc2a4\ud480\uc5c5, \uc138\uac8c \ubc1f\uc73c\uba74 \uc560\ud504\ud130\ubc84\ub108 \uc810\ud654", nameEn = "Jet Fighter", subtitleEn = "Afterburning turbofan", descriptionEn = "Turbine spools up with a whine; push hard and the afterburner lights",
            accentColor = 0xFFFF9D3A, category = Category.SPACE,
            engineKind = Kind.JET,
            idleRpm = 5500f, maxRpm = 10000f, gaugeMax = 10, rpmLabel = "THRUST",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.JET, spoolTime = 1.1f, accelBoost = 1.9f
        ),
        EngineProfile(
            id = "ufo", name = "UFO", subtitle = "\ubc18\uc911\ub825 \ube44\ud589\uc811\uc2dc", description = "50\ub144\ub300 SF \uc601\ud654\uc758 '\uc6b0\uc6c5\uc6b0\uc6c5' \ud14c\ub808\ubbfc \ube44\ud589\uc811\uc2dc", nameEn = "UFO", subtitleEn = "Anti-gravity saucer", descriptionEn = "The wobbling theremin saucer of 1950s sci-fi",
            accentColor = 0xFF7CFFB2, category = Category.SPACE,
            engineKind = Kind.UFO,
            idleRpm = 1500f, maxRpm = 8000f, gaugeMax = 8, rpmLabel = "ANTI-GRAV",
            rpmMode = RpmMode.THROTTLE, gearStyle = GearStyle.UFO, spoolTime = 0.3f, accelBoost = 2.2f
        ),
        EngineProfile(
            id = "v8", name = "V8 \uba38\uc2ac", subtitle = "5.0L \ud06c\ub85c\uc2a4\ud50c\ub808\uc778 V8",
            description = "\ub0ae\uac8c \uc6c5\uc6c5\ub300\ub294 \ub450\ub465\ub465 \ube44\ud2b8, \uac10\uc18d\ud558\uba74 \ud31d\ucf58 \ud130\uc9c0\ub294 \uc18c\ub9ac",
            nameEn = "V8 Muscle", subtitleEn = "5.0L cross-plane V8",
            descriptionEn = "A low, lumpy burble that pops like popcorn on decel",
            accentColor = 0xFFFF7A1A, category = Category.CLASSIC,
            idleRpm = 700f, maxRpm = 6800f, gaugeMax = 8,
            gearRatios = floatArrayOf(3.0f, 2.0f, 1.45f, 1.15f, 0.92f, 0.75f), finalDrive = 3.55f, accelBoost = 1.3f,
            cylinders = 8, firingAngles = even(8), cylinderGains = floatArrayOf(1f, 0.55f, 1f, 1f, 0.55f, 1f, 0.55f, 0.55f), resonances = arrayOf(
                Resonance(72f, 2.5f, 1.0f), Resonance(165f, 4f, 0.8f),
                Resonance(420f, 5f, 0.35f), Resonance(1100f, 3f, 0.12f)
            ),
            noiseLow = 0.9f, noiseHigh = 1800f,
            idleWobble = 0.35f, wobbleRate = 2.2f, attackMs = 2.2f,
            saw = 0.6f, particleType = "v8"
        ),
        EngineProfile(
            id = "i4t", name = "\uc9c1\ub82c4 \ud130\ubcf4", subtitle = "2.0L \ud130\ubcf4 \ud56b\ud574\uce58",
            description = "\ub0a0\uce74\ub85c\uc6b4 \ubc30\uae30\uc74c + \ud130\ubcf4 \ud718\uc2ac, \ubc1c \ub5bc\uba74 '\ud53c\uc289' \ube14\ub85c\uc6b0\uc624\ud504",
            nameEn = "Inline-4 Turbo", subtitleEn = "2.0L turbo hot hatch",
            descriptionEn = "Sharp exhaust with turbo whistle and a blow-off hiss when you lift",
            accentColor = 0xFF2EA8FF, category = Category.CLASSIC,
            idleRpm = 850f, maxRpm = 7000f, gaugeMax = 8,
            gearRatios = floatArrayOf(3.5f, 2.1f, 1.5f, 1.15f, 0.92f, 0.78f), finalDrive = 4.1f, accelBoost = 1.3f,
            cylinders = 4, firingAngles = even(4), cylinderGains = floatArrayOf(1f, 0.95f, 1f, 0.97f), resonances = arrayOf(
                Resonance(130f, 3f, 0.8f), Resonance(330f, 5f, 0.6f),
                Resonance(900f, 4f, 0.3f), Resonance(2200f, 3f, 0.12f)
            ),
            noiseLow = 0.5f, noiseHigh = 2600f,
            idleWobble = 0.5f, wobbleRate = 1.8f, attackMs = 1.4f, breathe = 1.0f,
            saw = 0.35f, particleType = "i4t"
        ),
        EngineProfile(
            id = "boxer", name = "\uc218\ud3c9\ub300\ud5a5 \ubc15\uc11c", subtitle = "2.5L \ubd80\ub4f1\uc7a5 \ubc15\uc11c4 \ud130\ubcf4",
            description = "\ubd80\ub4f1\uc7a5 \ud5e4\ub354 \ud2b9\uc720\uc758 '\ubd80\ub974\ub989 \ubd80\ub974\ub989' \ub7fc\ube14",
            nameEn = "Boxer Rumble", subtitleEn = "2.5L unequal-length boxer-4 turbo",
            descriptionEn = "The signature burble of unequal-length headers",
            accentColor = 0xFF30E0C8, category = Category.CLASSIC,
            idleRpm = 800f, maxRpm = 6800f, gaugeMax = 8,
            gearRatios = floatArrayOf(3.45f, 2.06f, 1.45f, 1.1f, 0.88f, 0.73f), finalDrive = 4.0f, accelBoost = 1.3f,
            // 부등장 헤더 → 점화 간격이 고르지 않음
            cylinders = 4, firingAngles = floatArrayOf(0f, 170f, 360f, 550f), cylinderGains = floatArrayOf(1f, 0.75f, 0.95f, 0.7f), resonances = arrayOf(
                Resonance(95f, 3f, 0.9f), Resonance(240f, 4f, 0.7f),
                Resonance(640f, 4f, 0.3f), Resonance(1600f, 3f, 0.1f)
            ),
            noiseLow = 0.7f, noiseHigh = 2000f,
            idleWobble = 0.45f, wobbleRate = 2.1f, attackMs = 2.0f, breathe = 0.6f,
            saw = 0.3f, particleType = "boxer"
        ),
        EngineProfile(
            id = "gtv8", name = "GT \ucfe0\ud398 V8", subtitle = "4.7L \uc790\uc5f0\ud761\uae30 V8 \u00b7 7200rpm",
            description = "\uc774\ud0c8\ub9ac\uc544 GT \ucfe0\ud398\uc758 \ubb35\uc9c1\ud558\uace0 \uc6b0\uc544\ud55c V8",
            nameEn = "GT Coupe V8", subtitleEn = "4.7L naturally aspirated V8 · 7200 rpm",
            descriptionEn = "The deep, elegant V8 of an Italian grand tourer",
            accentColor = 0xFFB8C6FF, category = Category.CLASSIC,
            idleRpm = 800f, maxRpm = 7200f, gaugeMax = 8,
            gearRatios = floatArrayOf(4.2f, 2.6f, 1.8f, 1.35f, 1.05f, 0.85f), finalDrive = 3.3f, accelBoost = 1.4f,
            cylinders = 8, firingAngles = even(8), cylinderGains = alt(8, 0.92f), resonances = arrayOf(
                Resonance(150f, 3f, 0.7f), Resonance(380f, 6f, 0.6f),
                Resonance(950f, 6f, 0.35f), Resonance(2400f, 4f, 0.15f)
            ),
            noiseLow = 0.5f, noiseHigh = 3600f,
            idleWobble = 0.3f, wobbleRate = 1.6f, attackMs = 1.2f,
            saw = 0.6f, gainTrim = 0.6f, particleType = "gtv8"
        ),
        EngineProfile(
            id = "vtwin", name = "V\ud2b8\uc708 \ud06c\ub8e8\uc800", subtitle = "1.9L 45\u00b0 V\ud2b8\uc708",
            description = "\uc544\uba54\ub9ac\uce78 \ubc14\uc774\ud06c\uc758 '\uac10\uc790-\uac10\uc790' \ub290\uae0b\ud55c \uace0\ub3d9",
            nameEn = "V-Twin Cruiser", subtitleEn = "1.9L 45° V-twin",
            descriptionEn = "The lazy potato-potato thump of an American cruiser",
            accentColor = 0xFFFFC23A, category = Category.CLASSIC,
            idleRpm = 900f, maxRpm = 5600f, gaugeMax = 6,
            gearRatios = floatArrayOf(3.0f, 2.0f, 1.5f, 1.2f, 1.0f, 0.85f), finalDrive = 3.2f, accelBoost = 1.8f,
            cylinders = 2, firingAngles = floatArrayOf(0f, 315f), cylinderGains = floatArrayOf(1f, 0.9f), resonances = arrayOf(
                Resonance(55f, 2.5f, 1.0f), Resonance(130f, 3.5f, 0.8f),
                Resonance(330f, 4f, 0.3f), Resonance(900f, 3f, 0.12f)
            ),
            noiseLow = 1.0f, noiseHigh = 1400f,
            idleWobble = 0.5f, wobbleRate = 2.6f, attackMs = 4.0f,
            saw = 0.7f, particleType = "vtwin"
        ),
        EngineProfile(
            id = "cat", name = "\ub0d0\uc639\uc774", subtitle = "\uace0\uc591\uc774 1\ubb18\ub825 \u00b7 \ub0e5\ub0e5\ub0e5\ub0e5", description = "\uc11c \uc788\uc73c\uba74 '\uace0\ub871\uace0\ub871', \ubc1f\uc73c\uba74 rpm \uc18d\ub3c4\ub85c '\ub0e5\ub0e5\ub0e5\ub0e5\ub0e5\ub0e5' \uae30\uad00\ucd1d \uc57c\uc639, \ubcc0\uc18d\uc740 '\uc57c\uc639!', \uac10\uc18d\ud558\uba74 \uc2dc\ubb34\ub8e9\ud55c '\ubbf8\uc57c~'", nameEn = "Kitty", subtitleEn = "One cat-power · nyan nyan nyan", descriptionEn = "Purrs at a stop, machine-gun 'nyan nyan nyan' at rpm speed when you drive, a big 'meow!' on shifts",
            accentColor = 0xFFFFB86B, category = Category.FUN,
            engineKind = Kind.CAT,
            idleRpm = 900f, maxRpm = 6500f, gaugeMax = 7, rpmLabel = "MEOW",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 1.3f, particleType = "cat"
        ),
        EngineProfile(
            id = "fart", name = "\ubfe1\ubfe1\uc774", subtitle = "\uac00\uc2a4 \ud130\ubcf4", description = "rpm \uc774 \ub5a8\ub9bc \ub192\uc774, \ubc1f\ub294 \ub9cc\ud07c \uc6b0\ub801\ucc28\uac8c. \ubcc0\uc18d\uc740 '\ubfcc\ub987', \uac10\uc18d\uc740 '\ubfe1\u2026 \ubfe1'", nameEn = "Toot Turbo", subtitleEn = "Gas-powered", descriptionEn = "Rpm sets the pitch, throttle sets the volume. Shifts go 'prrt', decel sputters",
            accentColor = 0xFFB5D334, category = Category.FUN,
            engineKind = Kind.FART,
            idleRpm = 800f, maxRpm = 6000f, gaugeMax = 7, rpmLabel = "PRESSURE",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 2.4f, particleType = "fart"
        ),
        EngineProfile(
            id = "burp", name = "\uaebc\uc5b5", subtitle = "\ud0c4\uc0b0 2\ub9ac\ud130", description = "\uc138\uac8c \ubc1f\uc744\uc218\ub85d '\uc73c\uc5b4\uc5b4\u2192\uc544\uc544', \ubcc0\uc18d\ud560 \ub54c\ub9c8\ub2e4 \uc2dc\uc6d0\ud558\uac8c '\uaebc\uc5b5', \uc11c \uc788\uc73c\uba74 \ubc30\uc5d0\uc11c \uafb8\ub974\ub975", nameEn = "Burp Machine", subtitleEn = "Two liters of soda", descriptionEn = "Growls open as you push, a big burp on every shift, tummy gurgles at a stop",
            accentColor = 0xFF7FD6FF, category = Category.FUN,
            engineKind = Kind.BURP,
            idleRpm = 800f, maxRpm = 6000f, gaugeMax = 7, rpmLabel = "FIZZ",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 2.0f, particleType = "burp"
        ),
        EngineProfile(
            id = "ship", name = "\ubc94\uc120 \ud56d\ud574", subtitle = "3\ub3db\ub300 \uac24\ub9ac\uc628", description = "\ud30c\ub3c4 \ub108\uc6b8\uacfc \ubb3c\uc0b4\u00b7\ub3db \ubc14\ub78c\u00b7\uc090\uac71\uc774\ub294 \uac11\ud310, \ucd9c\ud56d\ud560 \ub550 '\ubd80\uc6c5~' \ubc43\uace0\ub3d9, \uac00\ub054 \uac08\ub9e4\uae30", nameEn = "Sailing Ship", subtitleEn = "Three-masted galleon", descriptionEn = "Rolling swell, rushing water, wind in the sails, creaking deck, a horn as you set off, the odd seagull",
            accentColor = 0xFF4FB3BF, category = Category.FUN,
            engineKind = Kind.SHIP,
            idleRpm = 0f, maxRpm = 6000f, gaugeMax = 6, rpmLabel = "KNOTS",
            finalDrive = 3.0f, gearStyle = GearStyle.EV,
            accelBoost = 3.0f, particleType = "ship"
        ),
        EngineProfile(
            id = "babble", name = "\uaf2c\ub9c8 \uc639\uc54c\uc774", subtitle = "\ub178\ub780 \uaf2c\ub9c8 3\uba85", description = "\ub192\uc740 \ubaa9\uc18c\ub9ac\ub85c \uc7ac\uc798\uc7ac\uc798, \ubc1f\uc744\uc218\ub85d \uc218\ub2e4\uac00 \ube68\ub77c\uc9c0\uace0 \uc2e0\ub098\uba74 '\ud5e4\ud5e4\ud5e4', \ubcc0\uc18d\uc740 '\uc6b0\uc640~'", nameEn = "Babble Buddies", subtitleEn = "Three tiny yellow helpers", descriptionEn = "Squeaky gibberish that speeds up as you go, giggles when excited, 'wheee' on shifts",
            accentColor = 0xFFFFE135, category = Category.FUN,
            engineKind = Kind.BABBLE,
            idleRpm = 900f, maxRpm = 6500f, gaugeMax = 7, rpmLabel = "CHATTER",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 2.3f, particleType = "babble"
        ),
        EngineProfile(
            id = "mouth", name = "\uc785\uc73c\ub85c \ubd80\ub989\ubd80\ub989", subtitle = "\uc0ac\ub78c \ubaa9\uc18c\ub9ac \uc5d4\uc9c4", description = "\uc9c4\uc9dc \uc0ac\ub78c\uc774 \uc785\uc73c\ub85c \ub0b8 '\ubd80\ub989\ubd80\ub989!!' \ub179\uc74c\uc744 rpm \uc5d0 \ub9de\ucdb0 \ub3cc\ub9bd\ub2c8\ub2e4. \ubc1f\uc744\uc218\ub85d \ub192\uace0 \ud06c\uac8c", nameEn = "Mouth Motor", subtitleEn = "Human-voiced engine", descriptionEn = "Real recordings of a person going 'vroom vroom!!', driven by your rpm",
            accentColor = 0xFFFF8FA3, category = Category.FUN,
            engineKind = Kind.MOUTH,
            idleRpm = 900f, maxRpm = 6500f, gaugeMax = 7, rpmLabel = "VROOM",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 1.5f,
            noiseHigh = 5000f, wobbleRate = 1.2f, saw = 0f, gainTrim = 0.5f, particleType = "mouth"
        ),
        EngineProfile(
            id = "frog", name = "\uac1c\uad6c\ub9ac \ubd80\ub989\ub529\ub529", subtitle = "\uc785\uc18c\ub9ac \uc624\ud1a0\ubc14\uc774 \u00b7 \ub529\ub529\ub529", description = "\uc785\uc73c\ub85c \ub0b4\ub294 \uc624\ud1a0\ubc14\uc774 \uc18c\ub9ac. \uc11c \uc788\uc73c\uba74 '\ube0c\ub974\ub974\ub974', \ubc1f\uc73c\uba74 '\ubd80\ub989 \ub529\ub529\ub529\ub529 \ub529\ub529\ub529\ub529', \uac10\uc18d\ud558\uba74 '\ubc14\ub78c\ubc24\ubc14\ubc24\ubc14'", nameEn = "Ding Ding Frog", subtitleEn = "Mouth-motorbike · ding ding ding", descriptionEn = "A motorbike made of mouth noises: 'brrrrr' at idle, 'vroom ding ding ding' on throttle, 'ba-ram-bam-ba' when you lift off",
            accentColor = 0xFF5BE37D, category = Category.FUN,
            engineKind = Kind.FROG,
            idleRpm = 900f, maxRpm = 7000f, gaugeMax = 8, rpmLabel = "DING",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 5.0f
        ),
        EngineProfile(
            id = "synth80", name = "80\ub144\ub300 \uc2e0\uc2a4", subtitle = "\uc544\ub0a0\ub85c\uadf8 \uc2e0\uc2a4 + \ub4dc\ub7fc\uba38\uc2e0", description = "80\ub144\ub300 \ud615\uc0ac \uc601\ud654\ud48d \uc2e0\uc2a4 \ub9ac\ud504 (\uc624\ub9ac\uc9c0\ub110 \uace1). rpm \uc774 \ud15c\ud3ec, \ubcc0\uc18d\ud558\uba74 \ub2e4\uc74c \uad6c\uc808, \uc11c \uc788\uc73c\uba74 \ud328\ub4dc\ub9cc", nameEn = "Synth Cop '84", subtitleEn = "Analog synth + drum machine", descriptionEn = "An original 80s cop-movie style synth riff. Rpm sets the tempo, shifts move to the next phrase",
            accentColor = 0xFFFF4FD8, category = Category.FUN,
            engineKind = Kind.SYNTH80,
            idleRpm = 900f, maxRpm = 6500f, gaugeMax = 7, rpmLabel = "BPM",
            gearRatios = floatArrayOf(3.2f, 2.1f, 1.5f, 1.15f, 0.92f, 0.76f), finalDrive = 3.9f,
            accelBoost = 1.6f
        )
    )

    /**
     * This is a getter, so it reads all[0] on every access rather than caching it, and it always
     * follows the current first element of the list. It relies on all never being empty: with an
     * empty list, both this getter and every byId miss would throw IndexOutOfBoundsException
     * instead of returning a profile.
     */
    val default: EngineProfile get() = all[0]
    /**
     * This never returns null. A null id, an empty string or any id not in the list gets default.
     * The lookup is a linear scan using exact, case-sensitive String equality, and the first match
     * wins. For example, byId("gt3") returns the Flat-6 GT entry, while byId("GT3") and byId(null)
     * both return the v12 entry. Because a miss falls back silently, a misspelled or retired id
     * produces the first profile without any error. Changing an existing id therefore sends
     * callers that still pass the old id to default rather than to the renamed profile.
     */
    fun byId(id: String?): EngineProfile = all.firstOrNull { it.id == id } ?: default
}
