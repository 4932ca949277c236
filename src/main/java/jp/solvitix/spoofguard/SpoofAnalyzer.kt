/*
 * Scores an incoming call by adding fixed points for each suspicious signal and collecting one
 * human-readable reason per signal, then maps the total to a Risk through riskOf. analyze
 * normalizes the number and returns early, in this order, for hidden or empty numbers, the
 * blocklist and then the allowlist, all compared by NumberUtil.listKey. A number the ContactOracle
 * can name goes to analyzeContact instead. Otherwise analyze adds points for each signal it finds
 * and trims weak totals when verification passed.
 */
package jp.solvitix.spoofguard

/**
 * 着信番号のなりすまし判定。
 *
 * 主な検知:
 *  - 自己番号偽装: 着信番号が自分の番号と一致
 *  - 連絡先の番号: 「かかってこない番号」・受信専用番号帯・注意喚起設定など
 *  - 番号の整合: 形式・桁数が不正、近隣番号との一致
 *  - 発信者認証: STIR/SHAKEN 失敗
 *  - 海外着信・非通知・050
 *
 * 連絡先に登録された番号で注意点がある場合は、一度切って正式な番号へ
 * かけ直すよう促す。
 */
object SpoofAnalyzer {

    fun analyze(
        call: CallInfo,
        s: AnalyzerSettings,
        contacts: ContactOracle = ContactOracle.None,
    ): Verdict {
        // The normalized number n is carried in every Verdict returned below, and the hidden-call
        // path keeps it even when it is empty.
        val n = NumberUtil.normalize(call.rawNumber)
        val reasons = mutableListOf<String>()
        var score = 0

        // 非通知・番号なし（連絡先は無関係）
        if (call.hidden || n.isEmpty()) {
            when (s.hiddenMode) {
                RuleMode.WARN -> { score += 20; reasons += "番号非通知・通知不可の着信" }
                RuleMode.STRICT -> { score += 80; reasons += "番号非通知・通知不可の着信（厳格設定）" }
                else -> Unit
            }
            // The score here is either 0, 20 or 80, so riskOf gives SAFE, LOW or HIGH without any
            // clamping.
            return Verdict(riskOf(score), score, reasons, n)
        }
        val key = NumberUtil.listKey(n)

        // 明示リスト（最優先）
        if (s.blocklist.any { NumberUtil.listKey(it) == key })
            // The blocklist is checked first, so a number listed in both lists is blocked.
            return Verdict(Risk.HIGH, 100, listOf("ブロックリスト登録済みの番号"), n)
        if (s.allowlist.any { NumberUtil.listKey(it) == key })
            return Verdict(Risk.SAFE, 0, listOf("許可リスト登録済みの番号"), n)

        val contactName = contacts.nameOf(n)
        // 連絡先に登録済みの番号は専用の判定へ
        if (contactName != null) {
            // A named contact skips the international, format, neighbor and 050 checks entirely.
            return analyzeContact(n, key, contactName, call.verification, s)
        }

        val international = NumberUtil.isInternational(n)

        // 発信者認証（STIR/SHAKEN）の失敗
        if (call.verification == Verification.FAILED) {
            score += 80; reasons += "通信事業者の発信者認証（STIR/SHAKEN）に失敗"
        }

        // 自己番号偽装
        val own = NumberUtil.normalize(s.ownNumber)
        if (own.isNotEmpty() && NumberUtil.listKey(own) == key) {
            score += 90; reasons += "自分自身の電話番号を名乗る着信（自己番号の偽装）"
        }

        // 番号の形式検証
        if (!international && !NumberUtil.isValidJapanese(n)) {
            score += 75; reasons += "日本の電話番号として存在しない形式（${n}）"
        }
        if (international && !NumberUtil.isPlausibleInternational(n)) {
            score += 75; reasons += "国際番号として不正な桁数（${n}）"
        }

        // 海外番号: 末尾9桁が連絡先と一致すればなりすましを疑う
        if (international) {
            // The contact lookup by the last nine characters runs only when tail actually yields
            // nine of them.
            val similar = if (NumberUtil.tail(n, 9).length == 9)
                contacts.nameByTail(NumberUtil.tail(n, 9)) else null
            if (similar != null) {
                score += 90; reasons += "連絡先「$similar」と末尾が同じ海外番号（連絡先のなりすまし疑い）"
            }
            when (s.internationalMode) {
                RuleMode.WARN -> { score += 45; reasons += "海外からの着信（${NumberUtil.countryCode(n)}）" }
                RuleMode.STRICT -> { score += 80; reasons += "海外からの着信（${NumberUtil.countryCode(n)}・厳格設定）" }
                else -> Unit
            }
        }

        // 近隣（自局）番号の模倣
        if (s.neighborEnabled && own.length >= s.neighborDigits && !international &&
            own != n && n.length == own.length &&
            n.take(s.neighborDigits) == own.take(s.neighborDigits)
        ) {
            // The check needs the same length, an identical first neighborDigits characters and a
            // number that differs from our own; with neighborDigits 7, own 09012345678 and caller
            // 09012349999 match.
            score += 45
            reasons += "自分の番号と先頭${s.neighborDigits}桁が一致（近隣番号なりすまし）"
        }

        // 050 IP電話
        if (s.warnIp050 && n.startsWith("050")) {
            score += 20; reasons += "050 IP電話からの着信（発信元の特定が難しい番号帯）"
        }

        // 認証成功時は弱いシグナルを減点
        if (call.verification == Verification.PASSED && score in 1..69) {
            // Only totals below the HIGH threshold are reduced, so a HIGH verdict stays HIGH; an
            // international WARN alone goes from 45 (MEDIUM) to 30 (LOW).
            score -= 15; reasons += "（発信者認証は成功）"
        }

        // riskOf sees the unclamped score, which can exceed 100 when several signals stack, while
        // the stored score is clamped to 0..100.
        return Verdict(riskOf(score), score.coerceIn(0, 100), reasons, n)
    }

    /** 連絡先に登録された番号の判定。発信番号そのものを精査する。 */
    private fun analyzeContact(
        n: String,
        key: String,
        name: String,
        verification: Int,
        s: AnalyzerSettings,
    ): Verdict {
        val reasons = mutableListOf<String>()
        var score = 0

        // 発信者認証の失敗は登録済み番号でもそのまま重要シグナルにする
        if (verification == Verification.FAILED) {
            score += 80
            reasons += "通信事業者の発信者認証（STIR/SHAKEN）に失敗"
            reasons += "連絡先「$name」の番号が偽装されている可能性"
        }
        // 自分自身の番号を名乗る着信は、それ自体が自己番号偽装
        val own = NumberUtil.normalize(s.ownNumber)
        if (own.isNotEmpty() && NumberUtil.listKey(own) == key) {
            score += 90
            reasons += "自分自身の電話番号を名乗る着信（自己番号の偽装）"
        }

        // 「かかってこない番号」— 強く警告する
        if (s.contactNever.any { NumberUtil.listKey(it) == key }) {
            score += 90
            reasons += "「$name」は「かかってこない番号」に設定されています（なりすまし疑い）"
        }

        // 受信専用の番号帯 — 設定オンのとき警告
        if (s.inboundNumberWarn && NumberUtil.isInboundOnly(n)) {
            score += 40
            reasons += "「$name」の番号（${n.take(4)}〜）は受信専用の番号帯で、着信に表示されるのは不自然です"
        }

        // 「着信時に注意喚起」設定番号・公的機関などらしい連絡先名
        val explicitOk = s.contactOk.any { NumberUtil.listKey(it) == key }
        val userWarn = s.contactWarn.any { NumberUtil.listKey(it) == key }
        // An entry in contactOk suppresses only the keyword guess; the never list, inbound range
        // and verification checks still apply.
        val keyword = if (s.institutionAuto && !explicitOk)
            s.institutionKeywords.firstOrNull { kw ->
                kw.isNotBlank() && name.contains(kw.trim(), ignoreCase = true)
            } else null
        // userWarn takes precedence, so at most 25 points come from this block even if a keyword
        // also matches.
        when {
            userWarn -> {
                score += 25
                reasons += "「$name」は「着信時に注意喚起」に設定されています"
            }
            keyword != null -> {
                score += 25
                reasons += "「$name」は公的機関・金融機関などの可能性（なりすましで名乗られやすい相手）"
            }
        }

        // A contact with no signals gets SAFE and only its name as the reason, without the
        // call-back advice.
        if (score == 0) return Verdict(Risk.SAFE, 0, listOf("連絡先「$name」"), n, name)

        // A warned contact alone, at 25, drops to 10 after a passed verification and rates SAFE,
        // yet still gets the call-back advice.
        if (verification == Verification.PASSED && score in 1..69) {
            score -= 15; reasons += "（発信者認証は成功）"
        }
        // 登録済みの番号でも、切ってから正式な番号へかけ直す行動を促す
        reasons += "表示名を信用せず、一度切って「$name」の正式な番号へかけ直して確認を"
        return Verdict(riskOf(score), score.coerceIn(0, 100), reasons, n, name)
    }

    /**
     * For example, 90 gives HIGH, 45 gives MEDIUM, 20 gives LOW and 10 gives SAFE.
     */
    fun riskOf(score: Int): Risk = when {
        score >= 70 -> Risk.HIGH
        score >= 40 -> Risk.MEDIUM
        score >= 15 -> Risk.LOW
        else -> Risk.SAFE
    }
}
