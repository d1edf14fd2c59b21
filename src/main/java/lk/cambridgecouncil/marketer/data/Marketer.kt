/*
 * Identifies a marketer by username and full name; staffMemberId may be null.
 */
package lk.cambridgecouncil.marketer.data

data class Marketer(
    val staffMemberId: String?,
    val username: String,
    val fullName: String,
)
