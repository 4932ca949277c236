package jp.solvitix.spoofguard

/**
 * 発信者番号の検証結果（Android 11 / API 30 未満では常に NOT_VERIFIED）。
 */
object Verification {
    /**
     * These codes must match the platform's caller number verification status values.
     */
    const val PASSED = 1       // 認証成功
    const val FAILED = 2       // 認証失敗（なりすまし疑い）
    const val NOT_VERIFIED = 0 // 未確認・未対応
}
