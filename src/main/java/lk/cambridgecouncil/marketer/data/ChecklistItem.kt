/*
 * One checklist item; checkedAt is null when the server sends none.
 */
package lk.cambridgecouncil.marketer.data

data class ChecklistItem(val id: String, val seq: Int, val label: String, val isRequired: Boolean, val checkedAt: String?)
