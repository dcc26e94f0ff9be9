package com.brarotra.revdash.nav

object NavSteps {
    /**
     * The lookahead stops "m" from taking the start of "mi" or "min". Decimals may use a comma.
     */
    private val dist = Regex("(\\d+(?:[.,]\\d+)?)\\s*(km|킬로미터|m|미터|mi|마일|ft)(?![a-z])", RegexOption.IGNORE_CASE)

    // 앞 규칙이 먼저 잡은 구간은 뒤 규칙이 다시 잡지 않으므로 순서가 우선순위다.
    private val turns = listOf(
        Turn.UTURN to Regex("유턴|u-?turn|make a u", RegexOption.IGNORE_CASE),
        Turn.ARRIVE to Regex("도착|목적지|arrive|destination", RegexOption.IGNORE_CASE),
        Turn.EXIT to Regex("출구|나들목|\\bic\\b|\\bjc\\b|\\bexit\\b|\\bramp\\b|진출", RegexOption.IGNORE_CASE),
        Turn.SLIGHT_RIGHT to Regex("오른쪽 방향|우측 방향|우측|오른쪽|keep right|slight right|bear right", RegexOption.IGNORE_CASE),
        Turn.SLIGHT_LEFT to Regex("왼쪽 방향|좌측 방향|좌측|왼쪽|keep left|slight left|bear left", RegexOption.IGNORE_CASE),
        Turn.RIGHT to Regex("우회전|turn right|\\bright\\b", RegexOption.IGNORE_CASE),
        Turn.LEFT to Regex("좌회전|turn left|\\bleft\\b", RegexOption.IGNORE_CASE),
        Turn.STRAIGHT to Regex("직진|continue|straight|\\bhead\\b", RegexOption.IGNORE_CASE),
    )

    fun meters(num: String, unit: String): Int {
        // "1,5" km gives 1500, and an unparsable number gives 0. Fractions truncate, so 0.5 mi
        // gives 804.
        val v = num.replace(',', '.').toFloatOrNull() ?: return 0
        return when (unit.lowercase()) {
            "km", "킬로미터" -> v * 1000
            "mi", "마일" -> v * 1609.34f
            "ft" -> v * 0.3048f
            else -> v
        }.toInt()
    }

    /**
     * 문구의 회전 키워드를 문구 순서대로 모으고, 각 키워드에 아직 쓰이지 않은 거리 표기를 붙인다.
     * 앞 키워드와의 사이에 있는 거리 중 가장 가까운 것을 먼저 쓰고, 없으면 다음 키워드 전까지
     * 뒤에 오는 첫 거리를 쓴다. 최대 max건(적어도 1건)을 돌려준다.
     */
    fun parse(text: String, max: Int = 3): List<NavStep> {
        val turnHits = buildList<Pair<IntRange, Turn>> {
            for ((turn, re) in turns) re.findAll(text).forEach { r ->
                if (none { it.first.first <= r.range.last && r.range.first <= it.first.last }) {
                    add(r.range to turn)
                }
            }
        }.sortedBy { it.first.first }

        val distHits = dist.findAll(text).map { it.range to meters(it.groupValues[1], it.groupValues[2]) }.toList()
        val used = HashSet<IntRange>()

        // A max below 1 still yields one step.
        return turnHits.take(max.coerceAtLeast(1)).mapIndexed { ti, (trange, t) ->
            val prevEnd = if (ti == 0) -1 else turnHits[ti - 1].first.last
            val nextStart = turnHits.getOrNull(ti + 1)?.first?.first ?: Int.MAX_VALUE
            // Nearest unused distance before this keyword, e.g. "300m 우회전 1.2km 좌회전" gives 300,
            // then 1200.
            val before = distHits.lastOrNull { it.first.first > prevEnd && it.first.last < trange.first && it.first !in used }
            val after = distHits.firstOrNull { it.first.first > trange.last && it.first.last < nextStart && it.first !in used
                && trange.first - prevEnd > 0 }
            val chosen = before ?: after
            // Each distance attaches to at most one step.
            if (chosen != null) used.add(chosen.first)
            NavStep(t, chosen?.second)
        }
    }
}
