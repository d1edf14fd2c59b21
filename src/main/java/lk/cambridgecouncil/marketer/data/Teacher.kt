package lk.cambridgecouncil.marketer.data

/** A teacher (PT prospect) on a registration; subjects and mobileNo may be null. */
data class Teacher(val id: String, val fullName: String, val subjects: String?, val mobileNo: String?)
