/*
 * Order amount and payment status, with an optional provider and reference.
 */
package lk.cambridgecouncil.marketer.data

data class IctOrder(
    val amount: Double,
    val paymentStatus: String,
    val paymentProvider: String?,
    val paymentRef: String?,
)
