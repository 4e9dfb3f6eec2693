package ru.velvolor.youtubeblack

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The signed-in data of one server origin, kept in its own preferences, and its API requests. */
class Account(context: Context, val origin: String) {
    private val prefs = context.applicationContext
        .getSharedPreferences("account-${ServerAddress.id(origin)}", Context.MODE_PRIVATE)

    fun load(): JSONObject = runCatching { JSONObject(prefs.getString("state", null) ?: "{}") }
        .getOrDefault(JSONObject())

    fun save(state: JSONObject) {
        check(prefs.edit().putString("state", state.toString()).commit())
        changes.update { it + 1 }
    }

    fun clear() {
        check(prefs.edit().clear().commit())
        changes.update { it + 1 }
    }

    /** Sends GET, or POST with [body], off the main thread; a blank [token] sends no bearer. */
    suspend fun request(
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        timeoutMs: Int = 20_000,
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        requestCoroutine(path, this@Account, timeoutMs, token.orEmpty(), body)
    }

    /** A fresh PKCE verifier. */
    fun random(): String = encode(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /** The PKCE S256 challenge of [verifier]. */
    fun challenge(verifier: String): String =
        encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun encode(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** Bumped whenever any account's stored data changes. */
        val changes = MutableStateFlow(0L)
    }
}
