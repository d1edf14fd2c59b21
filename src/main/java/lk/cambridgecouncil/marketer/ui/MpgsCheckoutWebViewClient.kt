package lk.cambridgecouncil.marketer.ui

import android.webkit.WebView
import android.webkit.WebViewClient

import lk.cambridgecouncil.marketer.data.MpgsSession

/**
 * Watches page loads inside the embedded MPGS checkout [WebView].
 *
 * Once a page under the session's return URL prefix has finished loading, the checkout ends:
 * a URL carrying `cancelled=1` is treated as a cancellation, anything else as a completed payment.
 */
class MpgsCheckoutWebViewClient(
    private val session: MpgsSession,
    private val onClose: () -> Unit,
    private val onPaid: () -> Unit,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        if (url != null && url.startsWith(session.returnUrlPrefix)) {
            (if (url.contains("cancelled=1")) onClose else onPaid)()
        }
    }
}
