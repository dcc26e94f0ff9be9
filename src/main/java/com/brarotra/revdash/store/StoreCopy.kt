/*
 * Supplies fixed store text for sounds, dashboards and packs in English or Korean. Each public
 * lookup uses its ko flag to pick one of a pair of private maps and reads the entry by key. When
 * the key is absent, it returns a fixed empty ItemCopy, or the sku itself for packName, so callers
 * never get null or an exception. All content sits in read-only maps built once, when the object
 * is first used. Nothing is computed, including the pack price comparisons, which are plain text.
 * Each language is looked up on its own, so a new item needs matching entries in both language
 * maps.
 */
package com.brarotra.revdash.store

import com.brarotra.revdash.ui.Skin

/**
 * Bilingual marketing copy for every store item: a headline, description paragraphs and feature
 * bullets. Keyed by sound id, pack sku or [Skin]; an id with no entry gets empty copy.
 */
object StoreCopy {

    // ── Sounds ───────────────────────────────────────────────────────────────────

    fun sound(id: String, ko: Boolean): ItemCopy =
        (if (ko) soundKo else soundEn)[id] ?: ItemCopy("", emptyList(), emptyList())

    /** Shared second paragraph for the recording-based engines. */
    private const val REC_EN =
        "Built from real car recordings (CC0 public-domain) analysed by pitch and re-assembled in " +
        "real time to match your rpm. Nothing loops — it follows every input."
    /**
     * Korean counterpart of REC_EN. It is the second paragraph of each recording-based entry in
     * soundKo, just as REC_EN is in soundEn. Both can be const val because joining string literals
     * with + still gives a compile-time constant; a non-literal piece would make const invalid.
     * Editing this shared wording changes every entry that uses it at once. An engine that needs a
     * different second paragraph must carry its own literal instead, as the synthesized entries
     * fe, vvvf, warp, jet and ufo already do in both languages.
     */
    private const val REC_KO =
        "실제 차량 녹음(CC0 공개 라이선스)을 주파수별로 분석해, 지금 rpm 에 맞는 조각을 실시간으로 이어 붙입니다. " +
        "반복 재생이 아니라 운전에 따라 매 순간 다르게 들립니다."

    /**
     * English copy for sound(id, false), keyed by the same 21 ids as soundKo. Each ItemCopy is
     * built by position: a headline string, then a list of paragraphs, then a list of bullets.
     * mapOf keeps only the last value for a repeated key, so a pasted duplicate id silently
     * replaces the earlier entry instead of failing. Figures in the text, such as the 9,000 rpm
     * redlines or the afterburner above 72% thrust, are literals that nothing here checks against
     * the sound engines. For example, sound("v10", false) returns this map's v10 entry, whose
     * second paragraph is REC_EN.
     */
    private val soundEn = mapOf(
        // ── Engines and vehicles ──
        "v10" to ItemCopy(
            "An F1-era scream that doesn't stop until 9,000 rpm",
            listOf(
                "The piercing, even wail only a naturally aspirated V10 makes. Past 5,000 rpm it opens up again, and the metallic ring just before the redline fills the cabin.",
                REC_EN,
            ),
            listOf("Real recording · high-rpm howl", "Ignition-cut crack on every shift", "Exhaust crackle on decel"),
        ),
        "gt3" to ItemCopy(
            "Flat-six, the metallic voice of a race car",
            listOf(
                "Pistons punching toward each other across the crank give the flat-six its character: a loud intake wail and a mechanical edge at high rpm.",
                REC_EN,
            ),
            listOf("Real recording · intake wail", "GT race-car shift crack", "9,000 rpm redline"),
        ),
        "hyper" to ItemCopy(
            "Twin-turbo V8 plus electric motors — a monster from the future",
            listOf(
                "A heavy twin-turbo V8 with electric motor whine layered on top. Boost builds as you push, the whistle climbs, and lifting off vents it with a hiss.",
                REC_EN,
            ),
            listOf("Real recording · turbo whistle · blow-off", "Motor whine that rises with speed", "Shift crack"),
        ),
        "fe" to ItemCopy(
            "A racing electric powertrain that climbs like a jet",
            listOf(
                "The gear whine of an electric race car on a street circuit. Accelerate and the note soars; regen braking brings it back down.",
                "Pure synthesis, so it reacts to every change in rpm and load without seams.",
            ),
            listOf("20,000 rpm motor whine", "Regen down-sweep", "Instant throttle response"),
        ),
        "vvvf" to ItemCopy(
            "Do-re-mi-fa-sol as you pull away",
            listOf(
                "That inverter railcar sound. The carrier frequency climbs the scale as you move off, and rail joints clack past faster the quicker you go.",
                "A synthesis of GTO inverter stage changes.",
            ),
            listOf("VVVF carrier climbing the scale", "Rail joints every 25 m", "Quiet standby when stopped"),
        ),
        "warp" to ItemCopy(
            "Floor it for a warp jump",
            listOf(
                "A deep antimatter reactor hum. Pulsing speeds up with the throttle and a full-throttle stab sends you into warp with a rising sweep.",
                "Synthesis · throttle is power.",
            ),
            listOf("Reactor drone + pulse", "Full-throttle warp sweep", "Linked to the REACTOR gauge"),
        ),
        "jet" to ItemCopy(
            "Turbine spool-up, then afterburner",
            listOf(
                "The whine of a turbine spooling up, the roar, and the afterburner lighting when you push hard. The cockpit, from the driver's seat.",
                "Synthesis · turbine inertia makes power follow slowly.",
            ),
            listOf("Turbine whistle + jet roar", "Afterburner above 72% thrust", "THRUST gauge"),
        ),
        "ufo" to ItemCopy(
            "A flying saucer from 1950s sci-fi",
            listOf("A wobbling theremin anti-gravity saucer. Accelerate and the wobble quickens and the pitch rises.", "Synthesis."),
            listOf("Theremin vibrato", "ANTI-GRAV gauge", "Instant response"),
        ),
        // ── More recording-based engines ──
        "v8" to ItemCopy(
            "A low, lumpy burble",
            listOf(
                "The uneven firing of a cross-plane V8 makes that bubbling rhythm. Lift off and the exhaust pops like popcorn.",
                REC_EN,
            ),
            listOf("Real recording · cross-plane rumble", "Popcorn crackle on decel", "6-speed auto"),
        ),
        "fpv8" to ItemCopy(
            "Flat-plane V8 — music, not muscle",
            listOf(
                "With its 180° crank, a flat-plane V8 fires alternately from each bank, so it sings high and even — the opposite of muscle. The sound of an Italian mid-engine coupé.",
                REC_EN,
            ),
            listOf("Real recording · smooth high tone", "9,000 rpm redline", "Popcorn crackle on decel"),
        ),
        "i4t" to ItemCopy(
            "Hot-hatch turbo whistle and blow-off",
            listOf(
                "A sharp 2.0 turbo four with the whistle on top and a hiss when you lift. Light, quick, hot-hatch energy.",
                REC_EN,
            ),
            listOf("Real recording · dyno session", "Turbo whistle · blow-off", "6-speed"),
        ),
        "boxer" to ItemCopy(
            "The burble of unequal-length headers",
            listOf(
                "Only an unequal-length-header boxer-four turbo rumbles like this. The signature sound of rally cars, as it is.",
                REC_EN,
            ),
            listOf("Real recording · boxer rumble", "Turbo · blow-off", "6-speed"),
        ),
        "gtv8" to ItemCopy(
            "The elegant V8 of an Italian grand tourer",
            listOf(
                "Big and deep but never coarse. Smooth at low revs, dignified roar when you push.",
                REC_EN,
            ),
            listOf("Real recording", "7,200 rpm redline", "Decel crackle"),
        ),
        "vtwin" to ItemCopy(
            "Potato-potato — the heartbeat of an American cruiser",
            listOf(
                "The lazy 45° V-twin idle and heavy pull. A motorcycle's heart on a car dashboard.",
                REC_EN,
            ),
            listOf("Real recording · V-twin thump", "5,600 rpm redline", "Decel pops"),
        ),

        // ── Fun sounds ──
        "fart" to ItemCopy(
            "Toot toot toot!! A fart engine that speeds up as you push",
            listOf(
                "Not a hint of engine noise. Real fart recordings fire in time with your rpm. Gentle throttle gives short toots, a heavy foot long rips, and shifts a big one.",
                "Guaranteed to end any silence in the car.",
            ),
            listOf("10 real fart recordings", "rpm = toot rate, throttle = length", "Sputters when you slow down"),
        ),
        "burp" to ItemCopy(
            "Burp burp!! Two liters of soda",
            listOf(
                "Real burp recordings chained to your rpm. Push hard or shift and you get a long, satisfying one.",
                "No engine at all — 100% burp.",
            ),
            listOf("8 real burp recordings", "Shift = long burp", "Occasional small ones at a stop"),
        ),
        "ship" to ItemCopy(
            "On deck — wind, waves and a voyage",
            listOf(
                "Swell rolls in, sails flap, the wooden deck creaks. Set off and the horn sounds; now and then a seagull passes.",
                "Built from real sea and sailing recordings. Faster means rougher water.",
            ),
            listOf("Waves · sails · creaks · horn · gulls", "Speed = water rush, throttle = wind", "KNOTS gauge"),
        ),
        "babble" to ItemCopy(
            "A chatter engine of tiny voices",
            listOf(
                "Real baby babble and giggles follow your rpm. The faster you go the quicker and higher the chatter, and excitement brings laughter.",
                "No engine noise.",
            ),
            listOf("30 real babble and laugh recordings", "Shift = giggle", "More throttle, more excitement"),
        ),
        "mouth" to ItemCopy(
            "Vroom vroom!! An engine made by a human mouth",
            listOf(
                "The sound you made pushing a toy car as a kid. Real recordings of a person going 'vroom', pitched to your rpm. Push and it rises; shift and it cracks.",
                "No engine noise — 100% human voice.",
            ),
            listOf("Real human voice recordings", "Pitch follows rpm", "Shift crack"),
        ),
        "frog" to ItemCopy(
            "A mouth-made motorbike: 'vroom ding ding ding'",
            listOf(
                "The motorbike noise everyone made as a kid. 'Brrrrr' at idle, 'vroom' then 'ding ding ding ding' at your rpm tempo, and 'ba-ram-bam-ba' when you lift off.",
                "No engine noise — all synthesized mouth sounds.",
            ),
            listOf("rpm = ding tempo", "Lift off = ba-ram-bam-ba", "Shift = pop"),
        ),
        "synth80" to ItemCopy(
            "An 80s cop-movie synth riff",
            listOf(
                "An original 80s riff on analog synth and drum machine. Rpm sets the tempo, shifts move to the next phrase, and at a stop only the pad remains.",
                "Composed for this app — no licensing worries.",
            ),
            listOf("Original composition", "rpm = tempo", "Shift = next phrase"),
        ),
    )

    /**
     * Korean copy for sound(id, true). It holds the same 21 ids as soundEn but in a different
     * order, with fpv8 second here. Within this object the maps are only read by key, so the order
     * has no effect on lookups. Lookup is exact and case-sensitive on the String key. sound("V10",
     * true) misses and returns an ItemCopy with an empty headline and empty lists, while
     * sound("v10", true) returns the Korean V10 headline with REC_KO as its second paragraph. An
     * id added to only one map shows real text in that language and empty copy in the other, so
     * keep both key sets identical.
     */
    private val soundKo = mapOf(
        // ── Engines and vehicles ──
        "v10" to ItemCopy(
            "9,000rpm 까지 멈추지 않는 F1 시절의 비명",
            listOf(
                "자연흡기 V10 특유의 날카롭고 고른 고음. 5,000rpm 을 넘으면 소리가 한 번 더 열리며, 레드존 직전의 금속성 울림이 운전석을 채웁니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 고회전 하울링", "변속마다 짧은 점화 컷 '빡'", "감속 시 배기 크랙 · 팝"),
        ),
        "fpv8" to ItemCopy(
            "플랫플레인 V8 — 머슬이 아니라 음악",
            listOf(
                "크랭크가 180° 로 배치된 플랫플레인 V8 은 양쪽 뱅크가 번갈아 점화해 머슬카와 정반대로 높고 고르게 웁니다. 이탈리아 미드십 쿠페의 그 소리입니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 고르고 높은 톤", "레드존 9,000rpm", "감속 팝콘 크랙"),
        ),
        "gt3" to ItemCopy(
            "수평대향 6기통, 레이스카의 금속성",
            listOf(
                "크랭크 양옆에서 피스톤이 마주 치는 플랫6 는 낮은 무게중심만큼이나 소리도 독특합니다. 흡기음이 크게 울고, 고회전에서 기계적인 금속성이 섞입니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 흡기 하울링", "GT 레이스카 스타일 변속 크랙", "레드존 9,000rpm"),
        ),
        "hyper" to ItemCopy(
            "트윈터보 V8 + 전기모터, 미래의 괴물",
            listOf(
                "V8 트윈터보의 묵직한 배기음 위에 전기모터 휘슬이 겹칩니다. 밟으면 터보 부스트가 쌓이며 휘파람이 올라가고, 발을 떼면 블로우오프가 '피슉' 빠집니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 터보 휘슬 · 블로우오프", "속도에 따라 올라가는 전기모터 음", "변속 크랙"),
        ),
        "fe" to ItemCopy(
            "제트기처럼 올라가는 레이싱 전기 파워트레인",
            listOf(
                "도심 서킷을 달리는 전기 레이스카의 기어 휘슬. 가속하면 음이 제트기처럼 날카롭게 치솟고, 회생제동에선 낮게 내려앉습니다.",
                "순수 합성 사운드라 rpm·부하 변화에 끊김 없이 반응합니다.",
            ),
            listOf("20,000rpm 모터 휘슬", "회생제동 다운 스윕", "가속에 즉각 반응"),
        ),
        "vvvf" to ItemCopy(
            "출발하면 도레미파솔라시도~",
            listOf(
                "인버터 전동차의 그 소리. 출발하면 캐리어 주파수가 음계를 밟고 올라가고, 달릴수록 레일 이음매가 덜컹덜컹 지나갑니다.",
                "GTO 인버터의 단계 전환을 그대로 재현한 합성 사운드입니다.",
            ),
            listOf("음계로 올라가는 VVVF 캐리어", "25m 마다 레일 이음매", "정차 시 조용한 대기음"),
        ),
        "warp" to ItemCopy(
            "풀가속하면 워프 점프",
            listOf(
                "깊게 울리는 반물질 리액터 드론. 가속 세기에 따라 맥동이 빨라지고, 세게 밟는 순간 '슈우웅' 하고 워프에 들어갑니다.",
                "합성 사운드 · 가속 세기가 곧 출력입니다.",
            ),
            listOf("리액터 드론 + 맥동", "풀가속 워프 점프 스윕", "REACTOR 게이지와 연동"),
        ),
        "jet" to ItemCopy(
            "터빈 스풀업, 그리고 애프터버너",
            listOf(
                "터빈이 '위이잉' 돌아 오르는 관성, 굉음, 그리고 세게 밟았을 때 점화되는 애프터버너. 조종석에 앉은 느낌을 운전석에서.",
                "합성 사운드 · 터빈 관성 때문에 출력이 천천히 따라옵니다.",
            ),
            listOf("터빈 휘슬 + 제트 굉음", "72% 이상 출력에서 애프터버너", "THRUST 게이지"),
        ),
        "ufo" to ItemCopy(
            "50년대 SF 의 비행접시",
            listOf(
                "테레민이 '우웅우웅' 흔들리는 반중력 비행접시. 가속하면 떨림이 빨라지고 음이 올라갑니다.",
                "합성 사운드.",
            ),
            listOf("테레민 비브라토", "ANTI-GRAV 게이지", "가속에 즉각 반응"),
        ),
        "v8" to ItemCopy(
            "낮게 웅웅대는 두둥둥 비트",
            listOf(
                "크로스플레인 V8 의 고르지 않은 점화 간격이 만드는 '버블' 리듬. 감속하면 배기에서 팝콘이 터집니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 크로스플레인 럼블", "감속 팝콘 크랙", "6단 자동"),
        ),
        "i4t" to ItemCopy(
            "핫해치의 터보 휘슬과 블로우오프",
            listOf(
                "2.0 터보 4기통의 날카로운 배기에 터보 휘슬이 겹치고, 발을 떼면 '피슉'. 가볍고 빠른 핫해치의 소리입니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 다이노 녹음", "터보 휘슬 · 블로우오프", "6단"),
        ),
        "boxer" to ItemCopy(
            "부등장 헤더의 '부르릉 부르릉'",
            listOf(
                "배기관 길이가 다른 부등장 헤더 박서4 터보만의 럼블. 랠리카의 상징 같은 그 소리를 그대로.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · 박서 럼블", "터보 · 블로우오프", "6단"),
        ),
        "gtv8" to ItemCopy(
            "이탈리아 GT 쿠페의 우아한 V8",
            listOf(
                "크고 묵직하지만 거칠지 않은, 그랜드 투어러의 자연흡기 V8. 낮은 회전에서는 부드럽게 깔리고 밟으면 품위 있게 포효합니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반", "레드존 7,200rpm", "감속 크랙"),
        ),
        "vtwin" to ItemCopy(
            "감자-감자, 아메리칸 크루저의 고동",
            listOf(
                "45° V트윈의 느긋한 '감자-감자' 공회전과 묵직한 가속. 자동차 계기판에 바이크의 심장을 옮겨 놓았습니다.",
                REC_KO,
            ),
            listOf("실차 녹음 기반 · V트윈 고동", "레드존 5,600rpm", "감속 팝"),
        ),

        // ── Fun sounds ──
        "fart" to ItemCopy(
            "뿡뿡뿡뿡!! 밟을수록 빨라지는 방귀 엔진",
            listOf(
                "엔진 소리는 한 톨도 없습니다. 진짜 방귀 녹음이 rpm 속도로 연달아 터집니다. 살살 밟으면 짧게 '뿡', 세게 밟으면 길게 '뿌우웅', 변속하면 큰 한 방.",
                "아이들과 타면 조용할 일이 없는 사운드.",
            ),
            listOf("실제 방귀 녹음 10종", "rpm = 뿡뿡 속도, 부하 = 길이", "감속하면 띄엄띄엄 '뿡… 뿡'"),
        ),
        "burp" to ItemCopy(
            "꺼억꺼억!! 탄산 2리터의 힘",
            listOf(
                "진짜 트림 녹음이 rpm 에 맞춰 '꺼억꺼억' 이어집니다. 세게 밟거나 변속하면 길고 시원한 한 방.",
                "엔진 소리 없음, 100% 트림.",
            ),
            listOf("실제 트림 녹음 8종", "변속 = 긴 트림", "정차 중엔 가끔 작은 트림"),
        ),
        "ship" to ItemCopy(
            "갑판 위, 바람과 파도의 항해",
            listOf(
                "파도 너울이 밀려오고, 돛이 펄럭이고, 나무 갑판이 삐걱입니다. 출발하면 '부웅~' 뱃고동이 울리고 가끔 갈매기가 지나갑니다.",
                "실제 바다·범선 녹음 기반. 속도가 붙을수록 물살이 거세집니다.",
            ),
            listOf("파도 · 돛 · 삐걱 · 뱃고동 · 갈매기 녹음", "속도 = 물살, 가속 = 바람", "KNOTS 게이지"),
        ),
        "babble" to ItemCopy(
            "꼬마들의 재잘재잘 수다 엔진",
            listOf(
                "아기 옹알이와 까르르 웃음 녹음이 rpm 에 맞춰 재잘댑니다. 밟을수록 말이 빨라지고 높아지며, 신나면 웃음이 터집니다.",
                "엔진 소리 없음.",
            ),
            listOf("실제 옹알이·웃음 녹음 30종", "변속 = 까르르", "부하가 높을수록 신남"),
        ),
        "mouth" to ItemCopy(
            "부릉부릉!! 사람 입으로 내는 엔진",
            listOf(
                "어릴 적 장난감 차를 밀며 내던 그 소리. 진짜 사람이 입으로 낸 '부릉부릉' 녹음을 rpm 에 맞춰 돌립니다. 밟으면 높아지고 변속하면 '빠박'.",
                "엔진 소리 없음, 100% 사람 목소리.",
            ),
            listOf("실제 사람 목소리 녹음", "rpm 에 맞춰 피치 변화", "변속 크랙"),
        ),
        "frog" to ItemCopy(
            "입으로 내는 오토바이 '부릉 딩딩딩딩'",
            listOf(
                "누구나 어릴 때 한 번쯤 낸 오토바이 입소리. 서 있으면 '브르르르', 밟으면 '부릉' 하고 '딩딩딩딩 딩딩딩딩' 이 rpm 템포로 울리고, 발을 떼면 '바람밤바밤바'.",
                "엔진 소리 없음, 전부 입소리 합성.",
            ),
            listOf("rpm = 딩딩 템포", "감속 = 바람밤바밤바", "변속 = 뿌"),
        ),
        "synth80" to ItemCopy(
            "80년대 형사 영화풍 신스 리프",
            listOf(
                "아날로그 신스와 드럼머신으로 만든 오리지널 80년대 리프. rpm 이 템포가 되고, 변속하면 다음 구절로 넘어가고, 서 있으면 패드만 은은하게 깔립니다.",
                "이 앱을 위해 새로 작곡한 곡입니다.",
            ),
            listOf("오리지널 곡 · 저작권 걱정 없음", "rpm = 템포", "변속 = 다음 구절"),
        ),
    )

    // ── Dashboards ────────────────────────────────────────────────────────────────

    fun skin(s: Skin, ko: Boolean): ItemCopy =
        (if (ko) skinKo else skinEn)[s] ?: ItemCopy("", emptyList(), emptyList())

    /**
     * English dashboard copy for skin(s, false). It is keyed by Skin constants rather than
     * strings, so a misspelt key fails to compile, where a misspelt sound id would not. It covers
     * CLASSIC, CYBER, SPORT and EMBER. Any other Skin value falls through to the empty-copy
     * fallback in skin() without an error, so a new dashboard needs an entry here and in skinKo.
     * The name users see is written in the prose and in the pack copy, for example CYBER is
     * presented as "Digital"; it is not derived from the constant name.
     */
    private val skinEn = mapOf(
        Skin.CLASSIC to ItemCopy(
            "Orange needles, green LCDs, a rolling odometer",
            listOf(
                "Black dials with white ticks and big orange needles. Speed, gear and G sit in green LCD windows; distance ticks over on a mechanical odometer.",
                "A 90s sports coupé cluster redrawn flat.",
            ),
            listOf("Rolling odometer", "Green LCD windows", "RPM left · speed center · POWER right"),
        ),
        Skin.CYBER to ItemCopy(
            "Digital × Winamp — a dashboard you can see the sound on",
            listOf(
                "Thick segments fill green → yellow → red instead of needles, with peak-hold that lingers and falls. In the middle, a live 24-band spectrum of the engine sound dances.",
                "Push and the bars jump — a dashboard that feels like a music player.",
            ),
            listOf("Live engine-sound spectrum analyser", "LED segments + peak hold", "BOOST indicator"),
        ),
        Skin.SPORT to ItemCopy(
            "Two facing dials, production-car digital cluster",
            listOf(
                "Speed and rpm dials face each other. A grey fill rises with the value and only the leading edge glows amber; big italic digits call out the speed.",
                "DRIVE MODE and a moving-lane graphic in the centre.",
            ),
            listOf("Fill-style dials", "ECO · NORMAL · SPORT mode", "Perspective lane animation"),
        ),
        Skin.EMBER to ItemCopy(
            "One ember ring, one big number",
            listOf(
                "A single large ring fills the screen. Orange segments light yellow up to your speed with a white line following. Average and max speed, drive and stop time, rpm and gear sit either side.",
                "A dashboard that keeps stats like a running app.",
            ),
            listOf("16-segment ember ring", "Avg · max speed, drive · stop time", "Big speed digits"),
        ),
    )

    /**
     * Korean dashboard copy for skin(s, true), with the same four Skin keys as skinEn in the same
     * order. The text restates concrete feature counts, such as the 24-band spectrum in the CYBER
     * paragraph and the 16-segment ring in the EMBER bullet. Nothing here reads those counts from
     * elsewhere, so if a dashboard's band or segment count changes, the numbers must be edited by
     * hand here and in skinEn. For example, skin(Skin.EMBER, true) returns this map's EMBER entry,
     * whose first bullet names the 16-segment ring.
     */
    private val skinKo = mapOf(
        Skin.CLASSIC to ItemCopy(
            "주황 바늘, 녹색 LCD, 돌아가는 적산계",
            listOf(
                "검정 다이얼에 흰 눈금과 큼직한 주황 바늘. 속도·기어·G 는 녹색 LCD 창에, 거리는 기계식으로 돌아가는 적산계에 찍힙니다.",
                "90년대 스포츠 쿠페의 계기판을 평면 디자인으로 다시 그렸습니다.",
            ),
            listOf("롤링 적산계", "녹색 LCD 창", "좌 RPM · 중앙 속도 · 우 POWER"),
        ),
        Skin.CYBER to ItemCopy(
            "디지털 × 윈앰프 — 소리가 보이는 계기판",
            listOf(
                "바늘 대신 굵은 세그먼트가 초록→노랑→빨강으로 차오르고, 최고점이 잠시 머물다 떨어집니다. 가운데에는 지금 나는 엔진 소리의 실제 주파수 스펙트럼 24밴드가 춤춥니다.",
                "밟을수록 막대가 치솟는, 음악 플레이어 같은 계기판.",
            ),
            listOf("실시간 엔진음 스펙트럼 분석기", "LED 세그먼트 + 피크 홀드", "BOOST 표시"),
        ),
        Skin.SPORT to ItemCopy(
            "마주 보는 두 다이얼, 양산차 디지털 클러스터",
            listOf(
                "속도와 RPM 다이얼이 가운데를 보고 마주 섭니다. 값만큼 회색 면이 차오르고 앞 끝만 호박색으로 빛나며, 기울인 큰 숫자가 속도를 말합니다.",
                "가운데에는 DRIVE MODE 와 달려가는 차선 그래픽.",
            ),
            listOf("면으로 차오르는 다이얼", "ECO · NORMAL · SPORT 모드 표시", "원근 차선 애니메이션"),
        ),
        Skin.EMBER to ItemCopy(
            "주황 불꽃 링 하나, 큰 숫자 하나",
            listOf(
                "큰 원 하나가 화면을 채웁니다. 주황 칸이 현재 속도까지 노랗게 밝아지고, 흰 선이 따라옵니다. 양옆엔 평균·최고 속도, 주행·정차 시간, RPM·기어.",
                "달리기 앱처럼 기록을 보여 주는 계기판.",
            ),
            listOf("16칸 불꽃 링", "평균 · 최고 속도, 주행 · 정차 시간", "큰 속도 숫자"),
        ),
    )

    // ── Packs ───────────────────────────────────────────────────────────────────

    fun pack(sku: String, ko: Boolean): ItemCopy =
        (if (ko) packKo else packEn)[sku] ?: ItemCopy("", emptyList(), emptyList())

    /** Localised pack name; falls back to the sku itself when there is none. */
    fun packName(sku: String, ko: Boolean): String =
        (if (ko) packNameKo else packNameEn)[sku] ?: sku

    /**
     * English names returned by packName(sku, false) for the five pack skus. Unlike the other
     * lookups, a miss does not give empty text: packName falls back to the raw sku. So
     * packName("pack_new", false) returns "pack_new", and users see that string until an entry is
     * added. The keys must match the skus in packEn, packKo and packNameKo exactly. Each map is
     * read on its own, so a mismatch in just one map gives the same pack a mix of real text and
     * fallbacks.
     */
    private val packNameEn = mapOf(
        "pack_supercar" to "Supercar Collection",
        "pack_ev_space" to "Electric & Space Collection",
        "pack_classic" to "Classic Collection",
        "pack_fun" to "Fun Collection",
        "pack_skins" to "All Dashboards Pack",
    )
    /**
     * Korean names for packName(sku, true), with the same five skus as packNameEn. A sku missing
     * here but present in packNameEn would show the raw sku in Korean mode while English mode
     * shows a real name. packName reads only these name maps and pack reads only the copy maps. So
     * a pack can have a name without copy, or copy without a name, and each pair must be kept in
     * step separately.
     */
    private val packNameKo = mapOf(
        "pack_supercar" to "슈퍼카 컬렉션",
        "pack_ev_space" to "전기 · 우주 컬렉션",
        "pack_classic" to "클래식 컬렉션",
        "pack_fun" to "재미 컬렉션",
        "pack_skins" to "계기판 전체 팩",
    )

    /**
     * English pack copy for pack(sku, false). Each entry has one paragraph listing the contents by
     * display name, then bullets with an item count and a price comparison. Everything is literal
     * text. Nothing here links a pack sku to the sound ids or Skin values it contains, or computes
     * the totals. Changing a pack's contents or a price therefore means editing the paragraph, the
     * count bullet and the price bullet by hand. As a check on the written figures:
     * pack_supercar's ₩19,600 over 4 sounds is ₩4,900 each, and pack_classic's ₩19,500 over 5
     * sounds is ₩3,900 each.
     */
    private val packEn = mapOf(
        "pack_supercar" to ItemCopy(
            "Four supercars at once",
            listOf("V10 Supercar · Italian V8 · Flat-6 GT · Hybrid Hypercar. Every recording-based supercar sound for less than buying separately."),
            listOf("4 sounds", "₩19,600 separately → ₩7,900"),
        ),
        "pack_ev_space" to ItemCopy(
            "From electric cars to spaceships",
            listOf("Formula E · VVVF Train · Warp Drive · Jet Fighter · UFO. Five synthesized sounds."),
            listOf("5 sounds", "₩24,500 separately → ₩5,900"),
        ),
        "pack_classic" to ItemCopy(
            "Five classics",
            listOf("V8 Muscle · Inline-4 Turbo · Boxer · GT Coupe V8 · V-Twin Cruiser. Five recording-based sounds."),
            listOf("5 sounds", "₩19,500 separately → ₩5,900"),
        ),
        "pack_fun" to ItemCopy(
            "Laughs guaranteed — every fun sound",
            listOf("Toot Turbo · Burp Machine · Sailing Ship · Babble Buddies · Mouth Motor · Synth Cop '84. The six kids love most."),
            listOf("6 sounds", "₩23,400 separately → ₩5,900"),
        ),
        "pack_skins" to ItemCopy(
            "Every dashboard design",
            listOf("Classic · Digital · Sport · Ember. Swipe sideways and change with your mood."),
            listOf("4 dashboards", "₩19,600 separately → ₩7,900"),
        ),
    )

    /**
     * Korean pack copy for pack(sku, true), with the same five skus as packEn. Prices are written
     * with a trailing 원 instead of the leading ₩ used in packEn, but the amounts match:
     * pack_ev_space reads 24,500 → 5,900 in both maps. A price change therefore has to be made in
     * both places. The count bullets use 종 where packEn says "sounds" or "dashboards". For
     * pack_skins the count reads 계기판 4종, which equals the four Skin keys in skinKo.
     */
    private val packKo = mapOf(
        "pack_supercar" to ItemCopy(
            "슈퍼카 네 대를 한 번에",
            listOf("V10 슈퍼카 · 이탈리안 V8 · 플랫6 GT · 하이브리드 하이퍼카. 실차 녹음 기반 슈퍼카 사운드 전부를 개별 구매보다 싸게."),
            listOf("사운드 4종", "개별 합계 19,600원 → 7,900원"),
        ),
        "pack_ev_space" to ItemCopy(
            "전기차부터 우주선까지",
            listOf("포뮬러 E · VVVF 전철 · 워프 드라이브 · 제트 전투기 · UFO. 합성 사운드 5종."),
            listOf("사운드 5종", "개별 합계 24,500원 → 5,900원"),
        ),
        "pack_classic" to ItemCopy(
            "클래식 다섯 대",
            listOf("V8 머슬 · 직렬4 터보 · 박서 · GT 쿠페 V8 · V트윈 크루저. 실차 녹음 기반 5종."),
            listOf("사운드 5종", "개별 합계 19,500원 → 5,900원"),
        ),
        "pack_fun" to ItemCopy(
            "웃음 보장, 재미 사운드 전부",
            listOf("뿡뿡이 · 꺼억 · 범선 항해 · 꼬마 옹알이 · 입으로 부릉부릉 · 80년대 신스. 아이들이 가장 좋아하는 여섯 가지."),
            listOf("사운드 6종", "개별 합계 23,400원 → 5,900원"),
        ),
        "pack_skins" to ItemCopy(
            "계기판 디자인 전부",
            listOf("클래식 · 디지털 · 스포츠 · 엠버. 좌우로 밀어 기분대로 바꾸세요."),
            listOf("계기판 4종", "개별 합계 19,600원 → 7,900원"),
        ),
    )
}
