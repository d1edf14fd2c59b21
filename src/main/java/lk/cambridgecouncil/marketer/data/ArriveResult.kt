/*
 * Result of a visit check-in, which may carry that visit's checklist.
 */
package lk.cambridgecouncil.marketer.data

data class ArriveResult(
  val arrived: Boolean,
  val verified: Boolean,
  val distanceM: Double?,
  val message: String?,
  val checklist: Checklist?,
)
