/*
 * Saves an amount for the active registration through Api.upsertIct, closes its form and passes
 * the registration state holders to loadDetail.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RegistrationDetail

internal suspend fun upsertIct(
    token: String,
    activeRegId: String,
    amount: Double,
    showIct: MutableState<Boolean>,
    regScope: CoroutineScope,
    regLoading: MutableState<Boolean>,
    regDetail: MutableState<RegistrationDetail?>,
    regError: MutableState<String?>,
) {
    try {
        Api.upsertIct(token, activeRegId, amount)
        // Unlike addPt, success sets no confirmation message, and the form is closed on failure as
        // well.
        showIct.value = false; loadDetail(token, activeRegId, regScope, regLoading, regDetail, regError)
    } catch (e: Exception) {
        regError.value = e.message; showIct.value = false
    }
}
