/*
 * Checks that Account keeps saved JSON separately for each origin and changes Account.changes on
 * every save and clear. It also checks what request returns for calls with no token, with an empty
 * body and with a token from StandInServer.signIn, and that it refuses a path outside /api/mobile.
 * Robolectric supplies the application context.
 */
package ru.velvolor.youtubeblack

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()

    @Test
    fun savedAccountLoadsPerOriginAndClearsWithChanges() {
        val account = Account(app, origin = "https://server.example")
        // Snapshots taken before and after show that save and clear each change the value, without
        // depending on what the value is.
        val before = Account.changes.value
        account.save(JSONObject().put("token", "t1"))
        assertEquals("t1", Account(app, origin = "https://server.example").load().getString("token"))
        // Nothing was saved for this origin, so its load has no token and optString gives the
        // empty string.
        assertEquals("", Account(app, origin = "https://other.example").load().optString("token"))
        assertNotEquals(before, Account.changes.value)

        val saved = Account.changes.value
        account.clear()
        assertEquals(0, account.load().length())
        assertNotEquals(saved, Account.changes.value)
    }

    @Test
    fun requestSendsGetPostAndBearerToTheMobileApiOnly() = runBlocking {
        val account = Account(app, origin = "https://server.example")
        val (status, body) = account.request("/api/mobile/me")
        assertEquals(401, status)
        assertEquals("Unauthorized", body.getString("error"))

        // Error answers come back as a status and a JSON body rather than as an exception.
        val (startStatus, start) = account.request("/api/mobile/auth/start", JSONObject())
        assertEquals(400, startStatus)
        assertEquals("Invalid challenge", start.getString("error"))

        val token = server.signIn("server.example", StandInServer.TELEGRAM_ID)
        val (meStatus, me) = account.request("/api/mobile/me", token = token)
        assertEquals(200, meStatus)
        assertEquals(StandInServer.TELEGRAM_ID, me.getJSONObject("profile").getString("telegram_id"))

        // runBlocking is needed inside the lambda because request suspends and assertThrows takes
        // a plain block.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { account.request("/share/abc") } }
        // assertThrows returns the exception, so Unit makes the test method return Unit, as JUnit
        // needs.
        Unit
    }
}
