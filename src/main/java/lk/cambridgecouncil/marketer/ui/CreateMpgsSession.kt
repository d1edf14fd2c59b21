/*
 * Requests a payment checkout session for the active registration and stores it in mpgsCheckout. A
 * failure leaves mpgsCheckout unchanged and writes the exception message to regError.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState

import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.MpgsSession

internal suspend fun createMpgsSession(
    token: String,
    activeRegId: String,
    mpgsCheckout: MutableState<MpgsSession?>,
    regError: MutableState<String?>,
) {
    try {
        mpgsCheckout.value = Api.createMpgsSession(token, activeRegId)
    } catch (e: Exception) {
        regError.value = e.message
    }
}
