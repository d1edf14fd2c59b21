/*
 * Posts a teacher for the active registration through Api.addPt. On success it closes the add
 * form, sets a confirmation and hands the registration state to loadDetail.
 */
package lk.cambridgecouncil.marketer.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import lk.cambridgecouncil.marketer.data.Api
import lk.cambridgecouncil.marketer.data.RegistrationDetail

internal suspend fun addPt(
    token: String,
    activeRegId: String,
    name: String,
    mobile: String,
    subjects: String,
    showAddPt: MutableState<Boolean>,
    actionMsg: MutableState<String?>,
    regScope: CoroutineScope,
    regLoading: MutableState<Boolean>,
    regDetail: MutableState<RegistrationDetail?>,
    regError: MutableState<String?>,
) {
    try {
        Api.addPt(token, activeRegId, name, mobile, subjects)
        showAddPt.value = false; actionMsg.value = "Teacher added"; loadDetail(token, activeRegId, regScope, regLoading, regDetail, regError)
    } catch (e: Exception) {
        // The form is closed on failure as well, and only regError carries the outcome; it may be
        // null if the exception has no message.
        regError.value = e.message; showAddPt.value = false
    }
}
