package com.brarotra.revdash.nav

/**
 * 네비 안내의 "기동+거리" 한 건. NavSteps가 알림 문구의 키워드와 거리를 파싱해 만든다.
 */
class NavStep(val turn: Turn, val distM: Int?)
