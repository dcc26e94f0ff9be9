/*
 * Korean text for the app's interface, supplied by overriding the members of Lang as a singleton
 * built with Language.KO. Fixed labels and help texts are plain string, array or list values.
 * Functions turn numbers, flags, engine profiles and Tesla connection enums into display
 * sentences. The object keeps no mutable state, so each function builds its result only from its
 * arguments and its own constants.
 */
package com.brarotra.revdash.ui

import com.brarotra.revdash.audio.Category
import com.brarotra.revdash.audio.EngineProfile
import com.brarotra.revdash.tesla.Fault
import com.brarotra.revdash.tesla.Opening
import com.brarotra.revdash.tesla.TeslaDetail
import com.brarotra.revdash.tesla.TeslaState

object Ko : Lang(Language.KO) {
    override val usePsi = false

    /**
     * Three accelerator-response levels, ordered from gentle through normal to aggressive.
     */
    override val sensitivity = arrayOf("부드럽게", "보통", "과격하게")
    override val needLocation = "위치 권한 필요"
    override val gpsOff = "GPS OFF"
    override val gpsByTesla = "GPS 안 씀 · 테슬라 속도"
    override val demoDrive = "DEMO DRIVE"
    override val holdRev = "HOLD · REV"
    override val soundOn = "SOUND ON"
    override val soundOff = "SOUND OFF"
    override val swipeHint = "좌우 스와이프: 계기판   위아래 스와이프: 사운드"
    override val pickSound = "사운드 선택"
    override val pickSoundSub = "누르면 바로 바뀌고, 정차 중이면 미리 들려줍니다 · 계기판에서 위아래로 밀면 사운드, 좌우로 밀면 계기판이 바뀝니다"
    override val close = "닫기"
    override val accelResponse = "가속 반응"
    override val immersive = "입체음향"
    override val immersiveNote = "차량 스피커·블루투스용: 좌우로 벌어진 배기음 + 우퍼로 느껴지는 진동. 폰 스피커에선 꺼 두세요"
    override val inUse = "● 사용 중"
    override val skin = "계기판"
    override val languageLabel = "언어"
    override val teslaTitle = "TESLA 연결"
    override val teslaIntro = "차와 블루투스로 직접 연결해 실제 속도·모터 출력·기어를 받아 계기판과 사운드를 움직입니다. 계정 로그인·인터넷 필요 없음. 연결해 두면 GPS 는 끄고 테슬라 속도만 씁니다."
    override val vinLabel = "VIN (차대번호 17자리)"
    override val vinHint = "예: LRW3E7FA1PC000000"
    override val vinWhere = "차량 화면 '컨트롤 > 소프트웨어', 앞유리 왼쪽 아래, 또는 Tesla 앱에서 확인"
    override val keyRole = "등록할 키 권한"
    override val roleReadOnly = "읽기 전용 (권장)"
    override val roleDriver = "운전자"
    override val roleNote = "읽기 전용 키는 데이터만 볼 수 있고 문 열기·운전은 못 합니다. 차량 펌웨어가 거부하면 '운전자'로 다시 등록하세요."
    override val grantPermission = "권한 허용"
    override val connectOn = "연결 켜기"
    override val connectOff = "연결 끄기"
    override val pairWithCard = "카드키로 이 폰 등록"
    override val firstTimeOnly = "처음 한 번만"
    /**
     * Numbered pairing instructions, one string per step; the numbers are part of the text, so
     * reordering the entries means renumbering them.
     */
    override val steps = arrayOf(
        "1. VIN 입력 후 차에 탄 상태에서 '연결 켜기'",
        "2. '카드키로 이 폰 등록'을 누르고 센터콘솔에 카드키를 댄다",
        "3. 등록되면 바로 연결 — 이후엔 앱만 켜면 자동 연결",
    )
    override val keyRemoveNote = "삭제는 차량 화면 '잠금 > 키'에서 할 수 있습니다"
    override val keyLimitNote = "차 한 대에 동시에 붙는 폰 키는 최대 3대입니다"
    override val navDisplay = "네비 표시"
    override val menuTitle = "메뉴"
    override val guideTitle = "RevDash 사용법"
    /**
     * Each entry starts with a gesture symbol followed by its explanation, with spaces padding the
     * symbols so the descriptions line up.
     */
    override val guideLines = arrayOf(
        "←  →   계기판에서 좌우로 밀면 계기판 디자인이 바뀝니다",
        "↑  ↓   위아래로 밀면 엔진 사운드가 바뀝니다",
        "꾹      계기판을 길게 누르면 소리 켜기/끄기",
        "🔒      사운드 3종 · 계기판 1종은 무료. 잠긴 것은 골라서 터치하면 데모로 들어 보고 살 수 있습니다",
        "▾      위 가운데 버튼은 메뉴 — 사운드·디자인·테슬라 연결·데모",
        "속도는 GPS 로 읽습니다. 위치 권한을 허용해 주세요. 테슬라는 메뉴에서 블루투스로 연결하면 실제 속도·출력을 씁니다",
        "정차 중엔 메뉴의 REV 를 길게 눌러 공회전 소리를 들어 볼 수 있습니다",
    )
    override val guideStart = "시작"
    /**
     * Each onboarding page is a title-to-body Pair built with `to`; the list order is the order
     * the pages appear in.
     */
    override val guidePages = listOf(
        "좌우로 밀면 계기판이 바뀝니다" to
            "점선 안 아무 데나 손가락을 대고 옆으로 밀어 보세요. 루체·클래식·디지털·스포츠·엠버 다섯 디자인이 차례로 나옵니다. 잠긴 디자인은 자물쇠를 누르면 데모로 써 보고 살 수 있습니다.",
        "위아래로 밀면 엔진 사운드가 바뀝니다" to
            "위나 아래로 밀면 다음 엔진 소리로 넘어가고 가운데에 이름이 잠깐 뜹니다. 슈퍼카·전기차·우주선·재미 사운드 중 3종은 무료. 정차 중엔 메뉴의 REV 를 길게 눌러 공회전 소리를 들을 수 있습니다.",
        "길게 누르면 소리가 꺼지고 켜집니다" to
            "계기판을 1초쯤 꾹 누르면 SOUND OFF, 다시 누르면 SOUND ON. 앱은 폰 볼륨을 건드리지 않습니다. 크기는 폰·차 볼륨이나 메뉴의 엔진 음량으로 조절하세요.",
        "위 가운데 ▾ 가 메뉴입니다" to
            "사운드·계기판 고르기, GPS·테슬라·데모 전환, 입체음향(차량 스피커용 스테레오 폭·우퍼), 가속 반응과 반응 보정이 여기 있습니다.",
        "TESLA 를 눌러 차와 연결합니다" to
            "메뉴 맨 위 TESLA 칩 → 차대번호(VIN) 입력 → 차에 탄 채 '연결 켜기' → 카드키를 센터콘솔에 대면 폰이 읽기 전용 키로 등록됩니다. 그 뒤엔 앱만 켜면 실제 속도·출력·기어를 받습니다. 테슬라가 없으면 GPS 로 속도를 읽으니 위치 권한을 허용해 주세요.",
    )
    override val guideNext = "다음"
    override val guidePrev = "이전"
    override val guideSkip = "건너뛰기"
    override val packTitle = "사운드 리소스 받는 중"
    override val packFailed = "다운로드에 실패했습니다. 인터넷 연결을 확인하고 다시 시도해 주세요. 받기 전에는 합성 엔진음으로 들립니다."
    override val packRetry = "다시 시도"
    override val packSkip = "나중에"
    override val revStopped = "정차 중에만"
    override val navDisplayNote = "차량 네비에 목적지가 있으면 계기판 위에 목적지·남은 거리·도착 시각·지연·도착 배터리를 보여 줍니다. 턴바이턴 안내는 차가 내보내지 않아 표시할 수 없습니다. 데모 모드에선 샘플 경로가 나옵니다."
    override val navMirror = "폰 내비 안내"
    override val navMirrorNote = "폰에서 티맵·네이버·카카오내비·구글맵으로 길안내를 켜 두면 '300m 앞 우회전' 같은 안내와 화살표가 계기판에 뜹니다. 테슬라 내비는 턴바이턴을 내보내지 않아 폰 내비를 함께 켜야 합니다. 설정에서 RevDash 의 '알림 접근' 을 허용해 주세요."
    override val navMirrorGrant = "알림 접근 허용"
    override val camAlert = "과속 카메라"
    override val leadCam = "앞차 표시 (카메라)"
    override val leadCamNote = "폰 뒤 카메라가 앞유리를 향하게 거치하면 앞차를 인식해 스포츠 계기판 도로에 앞차 그림과 거리를 보여 줍니다. 처음 켤 때 인식 모델(4.6MB)을 한 번 받습니다. 거리는 어림값이며 운전 보조 장치가 아닙니다."
    override val overSpeed = "과속"
    override val carStatus = "차량 상태·경고"
    override val carStatusNote = "타이어 공기압(경고 포함), 배터리·주행가능거리, 문·트렁크 열림, 실내외 온도를 받아 계기판 아래에 보여 주고, 문제가 생기면 위에 경고를 띄우고 소리로 알립니다. 차가 내보내지 않는 경고등(브레이크·에어백 등)은 볼 수 없습니다."
    override val tiresLabel = "타이어"
    override val batteryLabel = "배터리"
    override val outsideLabel = "실외"
    override val insideLabel = "실내"
    override val locked = "잠김"
    override val unlocked = "열림"
    override val windowsOpen = "창문 열림"
    override val store = "스토어"
    override val storeSub = "사운드와 계기판을 미리 듣고 보고 고르세요 · 주행과 상관없는 데모입니다"
    override val tabSounds = "사운드"
    override val tabSkins = "계기판"
    override val tabPacks = "패키지"
    override val owned = "보유 중"
    override val free = "무료"
    override val preview = "▶ 미리듣기"
    override val previewStop = "■ 정지"
    override val previewing = "미리듣기 중 — 데모 주행으로 들려줍니다"
    override val previewingSkin = "미리보기 — 데모 주행으로 움직입니다. 사운드 탭에서 소리도 함께 들을 수 있습니다"
    override val included = "포함 상품"
    override val storeOffline = "구글 플레이에 연결되지 않아 지금은 구매할 수 없습니다. 가격은 참고용입니다"
    override val storePending = "결제가 처리 중입니다. 완료되면 자동으로 열립니다"
    override val restore = "구매 복원"
    override val unlockAllDebug = "테스트: 전체 해제"
    override val lockedTapToOpen = "스토어에서 구매"
    override val inStoreNote = "무료: V12 람보 · 일렉트릭 GT · 냐옹이 · 루체 계기판"
    override val tapToDemo = "터치하면 소리와 계기판이 데모 주행으로 움직입니다 (실제 주행과 무관)"
    override val demoRunning = "데모 중 · 밖을 터치하면 종료"
    override val tapLock = "자물쇠를 누르면 데모와 구매"

    /**
     * An expression `when` over the enum with no else branch, so adding a Category constant fails
     * compilation until it gets a label here; the same holds for skinName, opening, teslaBadge,
     * teslaState and teslaDetail.
     */
    override fun category(c: Category) = when (c) {
        Category.SUPERCAR -> "슈퍼카"
        Category.EV -> "전기차"
        Category.SPACE -> "우주선"
        Category.CLASSIC -> "기타"
        Category.FUN -> "재미"
    }

    /**
     * These three return the profile's own fields unchanged, so the Korean wording for each engine
     * comes from the profile data, not from this object.
     */
    override fun name(p: EngineProfile) = p.name
    override fun spec(p: EngineProfile) = p.spec
    override fun blurb(p: EngineProfile) = p.blurb

    /**
     * Combustion engines show cylinders, gear count (the size of p.gears) and the redline rounded
     * down to hundreds: a redline of 8750 gives 87, then 8700. EV, space and fun categories
     * replace that line with fixed text, and only EV includes a number (tachMax, placed before a
     * thousands suffix).
     */
    override fun engineInfo(p: EngineProfile) = when (p.category) {
        Category.EV -> "전기 모터 · 최대 ${p.tachMax}k rpm"
        Category.SPACE -> "가상 동력 · 가속 세기 = 출력"
        Category.FUN -> "재미 사운드 · 밟을수록 신남"
        else -> "${p.cylinders}기통 · ${p.gears.size}단 · 레드존 ${(p.redline / 100).toInt() * 100}"
    }

    override fun skinName(s: Skin) = when (s) {
        Skin.LUCE -> "루체"
        Skin.CLASSIC -> "클래식"
        Skin.CYBER -> "디지털"
        Skin.SPORT -> "스포츠"
        Skin.EMBER -> "엠버"
    }

    override fun engineVolume(pct: Int) = "엔진 음량 $pct%"
    override fun subBass(pct: Int) = "우퍼 진동 $pct%"
    override fun stereoWidth(pct: Int) = "스테레오 폭 $pct%"
    /**
     * Non-negative values get an explicit plus sign, while negative ones already carry their minus
     * from number formatting: 0 gives "+0ms", -40 gives "-40ms".
     */
    override fun leadAdj(ms: Int) = "반응 보정 ${if (ms >= 0) "+" else ""}${ms}ms"
    /**
     * The route prefix depends only on bt. imuState 1 means the sensor is learning and 2 means it
     * is in use, and any other value, 0 included, falls to the no-sensor text.
     */
    override fun latencyInfo(outMs: Int, bt: Boolean, imuState: Int): String {
        val route = if (bt) "블루투스 출력 지연 ${outMs}ms" else "출력 지연 ${outMs}ms"
        val imu = when (imuState) {
            1 -> "가속 센서 학습 중(한두 번 가속·제동)"
            2 -> "가속 센서 사용 중"
            else -> "가속 센서 없음"
        }
        return "$route · $imu · 소리가 늦으면 +, 앞서면 −"
    }
    /**
     * The registered marker is appended only when paired is true; otherwise the line ends right
     * after the id.
     */
    override fun keyIdLine(id: String, paired: Boolean) =
        "이 폰의 키 ID: $id${if (paired) " · 등록됨" else ""}"

    override fun packProgress(pct: Int) =
        "엔진 녹음·카메라 데이터 $pct% · 처음 한 번만 받습니다 (약 14MB)"

    /**
     * Minutes are truncated, not rounded, before splitting into hours: 125.7 becomes 125, giving 2
     * hours 5 minutes, while 59.9 stays 59 minutes.
     */
    override fun navEta(minutes: Float): String {
        val m = minutes.toInt()
        return if (m >= 60) "${m / 60}시간 ${m % 60}분" else "${m}분"
    }
    override fun navArrive(clock: String) = "도착 $clock"
    /**
     * Both toInt calls truncate toward zero, so a delay of 12.9 minutes shows as +12 and an
     * arrival charge of 4.8 shows as 4%.
     */
    override fun navDelay(minutes: Float) = "지연 +${minutes.toInt()}분"
    override fun navEnergy(pct: Float) = "도착 시 ${pct.toInt()}%"

    /**
     * Model state 1 is downloading and 3 is download failed. Every other value falls through to
     * the camera line, where fps is shown only when active is true.
     */
    override fun leadCamState(model: Int, active: Boolean, fps: Int) = when (model) {
        1 -> "모델 받는 중…"
        3 -> "모델을 못 받았습니다 (인터넷 확인)"
        else -> if (active) "카메라 인식 중 · ${fps}fps" else "카메라 대기"
    }

    /**
     * Only the camera count is variable; the 700 m warning distance is fixed text here.
     */
    override fun camAlertNote(count: Int) =
        "단속 카메라 ${count}곳 앞 700m 안에서 제한속도를 넘으면 계기판이 빨갛게 깜빡이고 부드러운 알림음이 넘는 동안 반복됩니다. 테슬라 모드에서도 위치 확인을 위해 GPS 를 씁니다. 데이터는 OpenStreetMap 기반이라 누락이 있을 수 있습니다."

    /**
     * A positive limit shows the limit with the distance. A limit of 0 or below drops it and names
     * the camera generically.
     */
    override fun camZone(limit: Int, distM: Int) =
        if (limit > 0) "단속 ${limit} · ${distM}m" else "단속 카메라 ${distM}m"

    /**
     * Index 0 to 3 maps to front left, front right, rear left and rear right. Any other index
     * throws ArrayIndexOutOfBoundsException, and the array is rebuilt on every call.
     */
    override fun wheel(i: Int) = arrayOf("앞 왼쪽", "앞 오른쪽", "뒤 왼쪽", "뒤 오른쪽")[i]

    override fun opening(o: Opening) = when (o) {
        Opening.DRIVER_FRONT -> "운전석 문"
        Opening.DRIVER_REAR -> "운전석 뒷문"
        Opening.PASSENGER_FRONT -> "조수석 문"
        Opening.PASSENGER_REAR -> "조수석 뒷문"
        Opening.FRUNK -> "프렁크"
        Opening.TRUNK -> "트렁크"
    }
    /**
     * The wheel name and pressure arrive already formatted as strings, so units and rounding are
     * decided by the caller.
     */
    override fun tireHard(wheel: String, p: String) = "타이어 공기압 경고 · $wheel $p"
    override fun tireLow(wheel: String, p: String) = "타이어 공기압 낮음 · $wheel $p"
    /**
     * The Korean word for open follows the item name given, matching the labels opening()
     * produces.
     */
    override fun openWhileDriving(what: String) = "${what} 열림"
    override fun batteryLow(pct: Int, km: String) = "배터리 부족 · $pct% · $km"
    /**
     * The price string is used as given, placed before the Korean verb for purchase.
     */
    override fun buy(price: String) = "$price 구매"

    /**
     * SCANNING and HANDSHAKE share the same ellipsis badge. Only LIVE uses hz, showing the update
     * rate, for example 10 becomes "TESLA 10Hz".
     */
    override fun teslaBadge(s: TeslaState, hz: Int): String = when (s) {
        TeslaState.OFF -> "TESLA"
        TeslaState.SCANNING, TeslaState.HANDSHAKE -> "TESLA …"
        TeslaState.NEED_VIN -> "TESLA VIN"
        TeslaState.NO_PERMISSION -> "TESLA 권한"
        TeslaState.BT_OFF -> "BT OFF"
        TeslaState.ASLEEP -> "TESLA 대기"
        TeslaState.NOT_PAIRED -> "TESLA 미등록"
        TeslaState.PAIRING -> "카드키 대기"
        TeslaState.LIVE -> "TESLA ${hz}Hz"
        TeslaState.ERROR -> "TESLA !"
    }

    override fun teslaState(s: TeslaState) = when (s) {
        TeslaState.OFF -> "꺼짐"
        TeslaState.NEED_VIN -> "VIN 17자리를 입력해 주세요"
        TeslaState.NO_PERMISSION -> "근처 기기(블루투스) 권한이 필요합니다"
        TeslaState.BT_OFF -> "폰 블루투스가 꺼져 있습니다"
        TeslaState.SCANNING -> "차량 찾는 중"
        TeslaState.HANDSHAKE -> "차량과 인증 중"
        TeslaState.ASLEEP -> "차량 응답 대기"
        TeslaState.NOT_PAIRED -> "이 폰이 아직 키로 등록되지 않음"
        TeslaState.PAIRING -> "카드키 태그 기다리는 중"
        TeslaState.LIVE -> "주행 데이터 수신 중"
        TeslaState.ERROR -> "연결 오류"
    }

    /**
     * NONE yields an empty string. BLE_CLOSED and NO_DRIVE_DATA prefer the supplied extra text
     * over their default, and PARSE_FAIL appends extra or nothing. FAULT and FAULT_PRIVILEGE both
     * go through fault(code), the latter adding advice to re-register with the driver role.
     */
    override fun teslaDetail(d: TeslaDetail, code: Int, extra: String?): String = when (d) {
        TeslaDetail.NONE -> ""
        TeslaDetail.SCANNING -> "차량 블루투스 찾는 중"
        TeslaDetail.NO_RESPONSE -> "차량 응답 없음 — 차에 타서 화면을 켜 주세요"
        TeslaDetail.BLE_CLOSED -> extra ?: "연결 끊김"
        TeslaDetail.FAULT -> fault(code)
        TeslaDetail.FAULT_PRIVILEGE -> "${fault(code)} — '운전자' 역할로 다시 등록해 보세요"
        TeslaDetail.AUTH_MISMATCH -> "차량 인증값 불일치 (VIN 확인)"
        TeslaDetail.PAIR_TIMEOUT -> "카드키 확인 시간이 지났습니다. 다시 등록해 주세요"
        TeslaDetail.NOT_PAIRED -> "이 폰은 아직 차에 등록되지 않았습니다"
        TeslaDetail.PRESS_AGAIN -> "연결된 뒤 다시 눌러 주세요"
        TeslaDetail.PARSE_FAIL -> "응답 해석 실패: ${extra ?: ""}"
        TeslaDetail.NO_DRIVE_DATA -> extra ?: "주행 데이터 없음"
        TeslaDetail.TAP_CARD -> "차 안 센터콘솔의 카드키 리더에 카드키를 대 주세요"
        // The three-key hint here matches keyLimitNote, since a car already holding three
        // connected phone keys is one of the listed reasons for not being found.
        TeslaDetail.NOT_FOUND -> "차를 찾지 못했습니다 (차 근처인지, 다른 폰 키 3대가 연결 중인지 확인)"
    }

    /**
     * Matching an Int against the Fault constants means the first matching branch wins. BUSY,
     * TIMEOUT and INTERNAL all give the same delay message. Any code not listed is shown as a
     * number, so 42 gives "오류 42".
     */
    override fun fault(code: Int) = when (code) {
        Fault.BUSY, Fault.TIMEOUT -> "차량 응답 지연"
        Fault.UNKNOWN_KEY -> "등록되지 않은 키"
        Fault.INACTIVE_KEY -> "비활성화된 키"
        Fault.INSUFFICIENT_PRIVILEGES -> "키 권한 부족"
        Fault.INVALID_DOMAINS, Fault.INVALID_COMMAND -> "차량 소프트웨어 미지원"
        Fault.INTERNAL -> "차량 응답 지연"
        Fault.REMOTE_ACCESS_DISABLED -> "차량에서 모바일 액세스 꺼짐"
        else -> "오류 $code"
    }
}
