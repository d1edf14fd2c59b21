package lk.cambridgecouncil.marketer.payment

/**
 * Placeholder for the Combank "Tap to Phone" provider; [collect] always throws.
 */
class CombankTapProvider : PaymentProvider {
    override val providerCode = "COMBANK_TAP"
    override val displayName = "Tap to Phone"

    override suspend fun collect(amountLkr: Long, description: String): PaymentResult {
        // Throws NotImplementedError instead of returning Failed, so callers must catch it.
        throw NotImplementedError("Combank Tap to Phone SDK not yet integrated (Phase 3).")
    }
}
