/*
 * Lists the three states a Goal can hold in its status field.
 */
package lk.cambridgecouncil.marketer.ui

enum class GoalStatus {
    ACTIVE, ACHIEVED, ARCHIVED
}
