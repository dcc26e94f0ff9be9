package com.brarotra.revdash.tesla

/** The Korean two-set keyboard's jamo back to the Latin key in the same place, so a VIN typed in
 *  Hangul mode still reads. */
val JAMO_TO_QWERTY: Map<Char, Char> =
    "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡㅃㅉㄸㄲㅆㅒㅖ"
        .zip("qwertyuiopasdfghjklzxcvbnmQWERTOP").toMap()
