/*
 * A visit's checklist, with its arrival state and items, as built by parseChecklist.
 */
package lk.cambridgecouncil.marketer.data

data class Checklist(
  val visitId: String,
  val visitStatus: String,
  val arrivedAt: String?,
  val arrivalVerified: Boolean?,
  val items: List<ChecklistItem>,
)
