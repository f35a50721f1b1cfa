package pk.edu.evdaria.portal

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pk.edu.evdaria.portal.data.TokenStore
import pk.edu.evdaria.portal.ui.EvdariaTheme

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so composed content can read it; touching it earlier
     * throws.
     */
    lateinit var store: TokenStore

    // Parent-portal link token carried by the deep link that opened the app.
    // Held as state so a link arriving while the app is already running (via
    // onNewIntent) updates it.
    internal var parentLinkToken by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = TokenStore(this)
        // Read before setContent so the first composition already sees a token from the launching
        // link.
        parentLinkToken = parentTokenFrom(intent)
        setContent { EvdariaTheme { AppContent(this) } }
    }

    // Read only a parent-portal link; anything else leaves the current token as it is.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps `intent` pointing at the newest link rather than the one that launched the
        // activity.
        setIntent(intent)
        parentTokenFrom(intent)?.let { parentLinkToken = it }
    }

    // Pull the parent-portal link token out of an Intent's data
    // (.../portal/parent?token=...). Returns null for missing data, a path
    // without "/portal/parent", or a missing/blank token.
    private fun parentTokenFrom(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // A substring match, so any path containing "/portal/parent" qualifies.
        if (data.path?.contains("/portal/parent") != true) return null
        return data.getQueryParameter("token")?.takeIf { it.isNotBlank() }
    }
}
