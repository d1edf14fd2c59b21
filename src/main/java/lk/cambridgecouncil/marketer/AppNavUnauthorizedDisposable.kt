/*
 * Effect cleanup that unsets Api's unauthorized handler when its effect leaves composition.
 */
package lk.cambridgecouncil.marketer

import androidx.compose.runtime.DisposableEffectResult
import lk.cambridgecouncil.marketer.data.Api

internal class AppNavUnauthorizedDisposable : DisposableEffectResult {
    override fun dispose() {
        Api.onUnauthorized = null
    }
}
