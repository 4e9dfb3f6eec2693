/*
 * Stores server origins and the active choice in private SharedPreferences, always listing the
 * default origin first. add, select and remove write synchronously under the object's lock and
 * then increment Account.changes. select and remove refuse to run while a transfer is busy, and
 * probe checks a server without saving it.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.update

import org.json.JSONArray
import org.json.JSONObject

object ServerProfiles {
    internal const val DEFAULT_ORIGIN = "https://server.example"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("server-profiles", Context.MODE_PRIVATE)

    fun list(context: Context): List<String> {
        val stored = prefs(context).getString("origins", null) ?: return listOf(DEFAULT_ORIGIN)
        val values = runCatching {
            val array = JSONArray(stored)
            buildList {
                repeat(array.length()) { add(ServerAddress.normalize(array.getString(it))) }
            }
        }.getOrElse { emptyList() }
        // If the stored JSON or any entry fails to parse or normalize, all stored entries are
        // dropped and only the default remains.
        return (listOf(DEFAULT_ORIGIN) + values).distinct()
    }

    fun active(context: Context): String? {
        val selected = prefs(context).getString("active", DEFAULT_ORIGIN) ?: ""
        // An unlisted stored value, such as one later removed, reads as null.
        return selected.takeIf { it in list(context) }
    }

    @Synchronized
    fun add(context: Context, input: String): String {
        val origin = ServerAddress.normalize(input)
        val values = list(context)
        // The limit of 32 includes the default origin; re-adding an origin already listed still
        // passes when the list is full.
        require(origin in values || values.size < 32) { "Можно добавить не больше 32 серверов" }
        check(prefs(context).edit().putString("origins", JSONArray((values + origin).distinct()).toString()).commit())
        Account.changes.update { it + 1 }
        return origin
    }

    @Synchronized
    fun select(context: Context, origin: String?) {
        require(origin == null || origin in list(context))
        // An unchanged selection returns early, so it neither checks for transfers nor increments
        // the counter.
        if (active(context) == origin) return
        check(!VideoLibrary.transferBusy.get()) { "Дождитесь завершения передачи" }
        check(prefs(context).edit().putString("active", origin ?: "").commit())
        // Only playback whose id starts with "server_" is stopped, and the stop runs on the main
        // thread.
        ContextCompat.getMainExecutor(context).execute {
            if (MusicPlayback.state.value.id.startsWith("server_")) MusicPlayback.stop()
        }
        Account.changes.update { it + 1 }
    }

    @Synchronized
    fun remove(context: Context, origin: String) {
        require(origin != DEFAULT_ORIGIN) { "Основное подключение можно отключить, выбрав «Без сервера»" }
        check(!VideoLibrary.transferBusy.get()) { "Дождитесь завершения передачи" }
        Account(context, origin = origin).clear()
        val nextValues = list(context).filter { it != origin }
        val edit = prefs(context).edit().putString("origins", JSONArray(nextValues).toString())
        // active is read before the commit, so it still sees the removed origin and can fall back
        // to the default.
        if (active(context) == origin) edit.putString("active", DEFAULT_ORIGIN)
        check(edit.commit())
        Account.changes.update { it + 1 }
    }

    suspend fun probe(context: Context, input: String): String {
        val origin = ServerAddress.normalize(input)
        val account = Account(context, origin = origin)
        // A compatible server rejects unauthenticated requests with these exact errors.
        val me = account.request("/api/mobile/me")
        // request yields a status code and a JSON body.
        if (me.first != 401 || me.second.optString("error") != "Unauthorized") {
            error("Сервер не поддерживает API YouTube Black")
        }
        // Sends an empty JSON object and expects the server to reject it with 400 and "Invalid
        // challenge".
        val login = account.request("/api/mobile/auth/start", JSONObject())
        if (login.first != 400 || login.second.optString("error") != "Invalid challenge") {
            error("На сервере не настроен совместимый вход")
        }
        return origin
    }
}
