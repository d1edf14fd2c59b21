/*
 * Holds one queued PT record; subjects and mobile number may be null.
 */
package lk.cambridgecouncil.marketer.data

data class QueuedPt(val id: String, val fullName: String, val subjects: String?, val mobileNo: String?)
