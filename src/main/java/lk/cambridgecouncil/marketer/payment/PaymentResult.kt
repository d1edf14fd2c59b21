/*
 * Outcome of collecting a payment: success with reference, failure with reason, or cancellation.
 */
package lk.cambridgecouncil.marketer.payment

sealed class PaymentResult {
    data class Success(val reference: String, val provider: String) : PaymentResult()
    data class Failed(val reason: String) : PaymentResult()
    data object Cancelled : PaymentResult()
}
