/*
 * Keeps the login in a private preferences file: save writes the token and the marketer's two
 * names in one edit, each getter reads the file afresh, and clear removes every key at once.
 */
package lk.cambridgecouncil.marketer.data

import android.content.Context

/** The signed-in marketer, kept in SharedPreferences across restarts. */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("klc_session", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString("token", null)
    val username: String? get() = prefs.getString("username", null)
    val fullName: String? get() = prefs.getString("fullName", null)

    /**
     * Depends on the token alone, so it turns false as soon as clear runs.
     */
    fun isLoggedIn(): Boolean = token != null

    /** Keeps what [Api.marketerLogin] returned. */
    fun save(token: String, marketer: Marketer) {
        prefs.edit().putString("token", token).putString("username", marketer.username)
            .putString("fullName", marketer.fullName).apply()
    }

    fun clear() { prefs.edit().clear().apply() }
}
