/*
 * Bundles a checkout URL, a return URL prefix and an order ID.
 */
package lk.cambridgecouncil.marketer.data

data class MpgsSession(
    val checkoutUrl: String,
    val returnUrlPrefix: String,
    val orderId: String,
)
