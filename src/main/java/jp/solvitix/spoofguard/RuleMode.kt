package jp.solvitix.spoofguard

/** Each rule's disposition: off, warn, or strict. */
enum class RuleMode { OFF, WARN, STRICT }
