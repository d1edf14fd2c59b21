package lk.cambridgecouncil.marketer.payment

/**
 * Two providers may share one providerCode; displayName tells them apart in the UI.
 */
interface PaymentProvider {
    val providerCode: String
    val displayName: String       // UI label (may differ from providerCode, e.g. "Tap to Phone")

    suspend fun collect(amountLkr: Long, description: String): PaymentResult
}
