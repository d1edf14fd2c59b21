package lk.cambridgecouncil.marketer.payment

import kotlinx.coroutines.delay

/**
 * Tap-to-phone simulator: waits 1.5 s for the "tap", always approves and
 * issues a fake SIMTAP- reference.
 */
class StubTapProvider : PaymentProvider {
    /**
     * Uses the same COMBANK_TAP code as the real provider, so simulated results are recorded under
     * it.
     */
    override val providerCode = "COMBANK_TAP"
    override val displayName = "Tap to Phone (simulated)"

    override suspend fun collect(amountLkr: Long, description: String): PaymentResult {
        // Cancelling the coroutine here ends collect with CancellationException, not Cancelled.
        delay(1500)
        return PaymentResult.Success("SIMTAP-${System.currentTimeMillis()}", providerCode)
    }
}
