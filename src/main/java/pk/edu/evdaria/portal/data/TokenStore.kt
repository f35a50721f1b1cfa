/*
 * Keeps the session token in a private preferences file that outlives the app process.
 */
package pk.edu.evdaria.portal.data

import android.content.Context

/** Stores the session token in shared preferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("evdaria_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().apply {
            // Null removes the key, so the getter returns null afterwards; apply saves the change
            // asynchronously.
            if (value == null) remove("token") else putString("token", value)
        }.apply()

    /**
     * Wipes every key in this preferences file, not only the token.
     */
    fun clear() = prefs.edit().clear().apply()
}
