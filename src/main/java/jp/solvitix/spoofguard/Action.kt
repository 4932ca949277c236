package jp.solvitix.spoofguard

/**
 * What is done with a call. Prefs stores the constant's name; the labels match the settings'
 * action_labels.
 */
enum class Action(val label: String) {
    ALLOW("通常着信"),
    WARN("警告"),
    SILENCE_WARN("消音して警告"),
    BLOCK("拒否"),
}
