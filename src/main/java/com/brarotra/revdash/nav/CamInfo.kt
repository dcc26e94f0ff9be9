package com.brarotra.revdash.nav

/** 근처 단속/구간단속 카메라 정보. */
class CamInfo(
    val limit: Int,       // 제한속도(km/h)
    val distM: Int,       // 거리(m)
    val over: Boolean,    // 현재 속도가 제한 초과
)
