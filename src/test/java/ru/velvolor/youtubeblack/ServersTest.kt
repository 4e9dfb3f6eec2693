/*
 * Exercises the server functions directly, without a screen, against StandInServer. Callbacks take
 * the place of UI state: lambdas write into local variables that the assertions then read. It
 * covers adding, selecting and removing server profiles, the Telegram bot sign-in with polling and
 * logout, and the server download queue with its enable, start, cancel and retry steps.
 */
package ru.velvolor.youtubeblack

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()

    @Test
    fun aServerIsAddedSelectedAndRemovedButTheDefaultStays() = runBlocking {
        // error is a Compose state because connectNewServer reports into it. inspected receives
        // the origin handed to one of its callbacks.
        val error = mutableStateOf("")
        var inspected = ""
        connectNewServer(app, "localhost", UiHaptics(View(app)), error, {}, { inspected = it }, {})
        assertEquals("", error.value)
        assertEquals("https://localhost", inspected)
        // The added origin is appended after the default one and made active.
        assertEquals(listOf(ServerProfiles.DEFAULT_ORIGIN, "https://localhost"), ServerProfiles.list(app))
        assertEquals("https://localhost", ServerProfiles.active(app))

        // Selecting null leaves no active server. Removing the default throws, while a selected
        // added server can be removed, after which the active server falls back to the default.
        ServerProfiles.select(app, null)
        assertNull(ServerProfiles.active(app))
        assertThrows(IllegalArgumentException::class.java) { ServerProfiles.remove(app, ServerProfiles.DEFAULT_ORIGIN) }
        ServerProfiles.select(app, "https://localhost")
        ServerProfiles.remove(app, "https://localhost")
        assertEquals(listOf(ServerProfiles.DEFAULT_ORIGIN), ServerProfiles.list(app))
        assertEquals(ServerProfiles.DEFAULT_ORIGIN, ServerProfiles.active(app))

        // Plain http is refused through the error state rather than by an exception.
        connectNewServer(app, "http://localhost", UiHaptics(View(app)), error, {}, {}, {})
        assertTrue(error.value.isNotEmpty())
    }

    @Test
    fun signInPollsUntilTheBotConfirmsAndLogoutRevokesTheSession() = runBlocking {
        // A real activity is used because startLogin opens the bot link by starting another
        // activity.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val account = Account(activity, origin = ServerProfiles.DEFAULT_ORIGIN)
        var error = ""
        var busy = true
        // The last lambda saves the pending login that startLogin produces, and busy has to end
        // false.
        startLogin(activity, account, { error = it }, { busy = it }) { account.save(it) }
        assertEquals("", error)
        assertFalse(busy)
        val pending = account.load().getJSONObject("pending")
        // The activity that was started must carry the pending login's bot_url as its data.
        assertEquals(pending.getString("bot_url"), shadowOf(activity).nextStartedActivity.dataString)

        // The first poll answers 202, meaning not yet confirmed. The second answers 200 with a
        // session holding a token.
        assertEquals(202, completePendingLogin(app, account, pending).first)
        val (status, session) = completePendingLogin(app, account, pending)
        assertEquals(200, status)
        account.save(session)
        val token = session.getString("token")
        assertEquals(200, account.request("/api/mobile/me", token = token).first)

        // After logout the same token gets 401, so the session was revoked on the server, not only
        // dropped locally.
        logout(account, account.load())
        assertEquals(401, account.request("/api/mobile/me", token = token).first)
    }

    @Test
    fun serverDownloadsStartRetryAndCancel() = runBlocking {
        val origin = ServerProfiles.DEFAULT_ORIGIN
        val token = server.signIn("server.example")
        val account = Account(app, origin = origin)
        var data = JSONObject()
        var done = emptySet<String>()
        var error = ""
        // Reads the first job from whatever data the latest callback stored, since each call
        // replaces data.
        fun job() = data.getJSONArray("jobs").getJSONObject(0)

        startDownload(account, true, token, "https://www.youtube.com/watch?v=${server.youtubeIds[0]}", {}, false,
            { error = it }, origin, { data = it }, { done }, { done = it }, {})
        // While sharing on the server is off, the download is refused with this message.
        assertEquals("Включите раздачу на сервере", error)

        // coroutineScope waits for everything enable launches, so the assertion sees the final
        // data.
        coroutineScope { enable(this, {}, account, token, origin, { data = it }, { done }, { done = it }, { error = it }, true) }
        assertTrue(data.getBoolean("enabled"))
        startDownload(account, true, token, "https://www.youtube.com/watch?v=${server.youtubeIds[0]}", {}, false,
            { error = it }, origin, { data = it }, { done }, { done = it }, {})
        assertEquals("queued", job().getString("state"))

        // Each call refreshes data, so job() afterwards reads the new state: queued, then
        // cancelled, then queued again after the retry.
        cancelJob(job(), token, origin, account, { data = it }, { done }, { done = it }, { error = it })
        assertEquals("cancelled", job().getString("state"))
        retryJob(account, job(), token, origin, { data = it }, { done }, { done = it }, { error = it })
        assertEquals("queued", job().getString("state"))
    }
}
