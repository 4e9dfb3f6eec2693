/*
 * Pins the rules of ServerAddress as plain JVM tests. normalize folds input into a lowercase https
 * origin without a trailing dot or the default port, and it refuses anything beyond a bare https
 * origin. Owner ids stay bare on the default server and carry a per-server prefix elsewhere.
 */
package ru.velvolor.youtubeblack

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerAddressTest {
    @Test
    fun normalizeFoldsCaseDotAndDefaultPort() {
        assertEquals("https://example.com", ServerAddress.normalize(" Example.COM. "))
        assertEquals("https://example.com", ServerAddress.normalize("https://example.com:443/"))
        // A port other than 443 is kept.
        assertEquals("https://localhost:8443", ServerAddress.normalize("localhost:8443"))
    }

    @Test
    fun normalizeRefusesWhatIsNotABareHttpsOrigin() {
        listOf("", "http://example.com", "https://example.com/path", "https://u@example.com",
            "https://example.com?q=1", "exa mple.com").forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { ServerAddress.normalize(bad) }
        }
    }

    @Test
    fun ownersArePlainOnTheDefaultServerAndPrefixedElsewhere() {
        // On "server.example" the owner is just the user id.
        assertEquals("42", ServerAddress.owner("server.example", "42"))
        val other = ServerAddress.owner("https://other.example", "42")
        // On any other server the owner is built as "s", that server's id, "_" and then the user
        // id. uid strips this back to "42".
        assertEquals("s${ServerAddress.id("other.example")}_42", other)
        assertTrue(ServerAddress.validOwner(other))
        assertEquals("42", ServerAddress.uid(other))
        assertEquals("42", ServerAddress.uid("42"))
        // A value of the same shape is refused when its number is not that server's id.
        assertFalse(ServerAddress.validOwner("s123_42"))
        // A user id that is not numeric is refused.
        assertThrows(IllegalArgumentException::class.java) { ServerAddress.owner("server.example", "abc") }
    }
}
