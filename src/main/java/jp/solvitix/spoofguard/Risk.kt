/*
 * Risk levels from SAFE to HIGH, each with a Japanese display label.
 */
package jp.solvitix.spoofguard

enum class Risk(val label: String) {
    SAFE("安全"),
    LOW("注意"),
    MEDIUM("警戒"),
    HIGH("危険"),
}
