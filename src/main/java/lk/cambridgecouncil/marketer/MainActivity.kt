package lk.cambridgecouncil.marketer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before setContent so the first composition already sees the route id.
        consumeDeepLink(intent)
        setContent { MarketerRoot() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeDeepLink(intent)
    }

    private fun consumeDeepLink(intent: Intent?) {
        val rid = intent?.getStringExtra("openRouteId")
        // Missing or empty extras leave the previous route id unchanged.
        if (!rid.isNullOrEmpty()) DeepLink.openRouteId.value = rid
    }
}
