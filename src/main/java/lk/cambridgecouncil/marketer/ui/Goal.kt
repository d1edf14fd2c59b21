/*
 * Immutable record of a goal: id, name, three integer counts and a status.
 */
package lk.cambridgecouncil.marketer.ui

data class Goal(
    val id: Long,
    val name: String,
    val visited: Int,
    val captured: Int,
    val studentsPer: Int,
    val status: GoalStatus
)
