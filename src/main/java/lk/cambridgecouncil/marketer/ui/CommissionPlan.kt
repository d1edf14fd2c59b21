package lk.cambridgecouncil.marketer.ui

// Projected commission for a mix of recurring and new enrolments.
data class CommissionPlan(val recurringEnrolments: Double, val newEnrolments: Double, val recurring: Double, val fromNew: Double, val monthly: Double, val annual: Double, val rate: Double) {
    /**
     * Computed on each read, so it always matches both counts.
     */
    val totalEnrolments: Double
        get() = recurringEnrolments + newEnrolments
}
