/*
 * Runs a complete server install against StandInVps, a local host reached by address, port, user
 * and password. The owner is first signed in on id.example. The test then starts ServerInstaller
 * and runs its service by hand, polling the shared state flow. It approves twice, first the host
 * fingerprint and then the plan, and waits for the install to finish. Afterwards it checks the
 * stored host key, the newly active server profile and a session for the owner on that server.
 */
package ru.velvolor.youtubeblack

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import ru.velvolor.youtubeblack.standin.StandInServer
import ru.velvolor.youtubeblack.standin.StandInVps

@RunWith(RobolectricTestRunner::class)
class ServerInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInServer.start()

    /**
     * Polls ServerInstaller.state, idling the main looper every 50 ms so posted work can move on.
     * It gives up after 60 s with the last state in the message, and returns the state that met
     * the condition.
     */
    private fun waitFor(condition: (InstallState) -> Boolean): InstallState {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition(ServerInstaller.state.value)) {
            check(System.currentTimeMillis() < deadline) { "install stuck at ${ServerInstaller.state.value}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        return ServerInstaller.state.value
    }

    @Test
    fun installsOnTheVpsAfterApprovalsAndSignsTheOwnerIn() {
        val vps = StandInVps.start(File("target/stand-in-vps/root"))
        val owner = StandInServer.TELEGRAM_ID
        // A signed-in session on id.example is saved first, and the install is expected to carry
        // that owner's sign-in over to the new server.
        Account(app, origin = "https://id.example").save(JSONObject()
            .put("token", server.signIn("id.example", owner)).put("profile", JSONObject().put("telegram_id", owner)))
        val input = ServerInstallInput.parse("127.0.0.1", vps.port.toString(), vps.user, "vps.example", owner)

        ServerInstaller.start(app, input, vps.password.toByteArray(), null, ByteArray(0))
        // The service is built and given one start command here, and the installer's work is
        // expected to proceed in it.
        Robolectric.buildService(ServerInstallService::class.java).create().startCommand(0, 1)
        // Every wait also ends on an error, so a failure shows in the assertions below rather than
        // as a timeout.
        val fingerprint = waitFor { it.fingerprint.isNotEmpty() || it.error.isNotEmpty() }.fingerprint
        assertTrue(fingerprint.startsWith("SHA256:"))
        // The first approval accepts the host fingerprint, and the installer then moves on to its
        // plan.
        ServerInstaller.approve(true)
        waitFor { it.plan || it.error.isNotEmpty() }
        ServerInstaller.approve(true)
        val end = waitFor { it.done || it.error.isNotEmpty() }

        assertEquals("", end.error)
        // The approved fingerprint has to be stored under the key "host:port".
        assertEquals(fingerprint, app.getSharedPreferences("installer-host-keys", 0).getString("127.0.0.1:${vps.port}", null))
        assertEquals("https://vps.example", ServerProfiles.active(app))
        val session = Account(app, origin = "https://vps.example").load()
        assertEquals(owner, session.getJSONObject("profile").getString("telegram_id"))
        vps.stop()
    }
}
