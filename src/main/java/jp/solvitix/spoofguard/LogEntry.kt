/*
 * One logged call: its millisecond time, number, risk, final action and reasons.
 */
package jp.solvitix.spoofguard

data class LogEntry(
    val time: Long,
    val number: String,
    val risk: Risk,
    val action: Action,
    val reasons: List<String>,
)
