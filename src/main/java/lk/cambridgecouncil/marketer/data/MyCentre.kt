/*
 * Summarises one centre: student and enrolment counts, earned total, last visit and a needsVisit
 * flag; code, town, lifecycle state, dates and daysSinceVisit are nullable.
 */
package lk.cambridgecouncil.marketer.data

data class MyCentre(
    val centreId: String,
    val centreCode: String?,
    val centreName: String,
    val town: String?,
    val lifecycleState: String?,
    val assignedAt: String?,
    val studentCount: Int,
    val activeEnrolments: Int,
    val earnedTotal: Double,
    val lastVisitAt: String?,
    val daysSinceVisit: Int?,
    val needsVisit: Boolean,
)
