/*
 * Submits the active registration through Api.submit, then sets a confirmation message and hands
 * the registration state holders to loadDetail.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RegistrationDetail

internal suspend fun submitToHq(
    token: String,
    activeRegId: String,
    actionMsg: MutableState<String?>,
    regScope: CoroutineScope,
    regLoading: MutableState<Boolean>,
    regDetail: MutableState<RegistrationDetail?>,
    regError: MutableState<String?>,
) {
    try {
        Api.submit(token, activeRegId)
        // The message is set before loadDetail runs. If Api.submit throws, neither happens and
        // only regError changes.
        actionMsg.value = "Submitted to HQ"; loadDetail(token, activeRegId, regScope, regLoading, regDetail, regError)
    } catch (e: Exception) {
        regError.value = e.message
    }
}
