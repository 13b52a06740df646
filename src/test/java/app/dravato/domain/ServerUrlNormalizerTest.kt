/*
 * Checks that normalizeServerUrl trims the input, drops trailing slashes, adds https when no
 * scheme is given, keeps the given scheme's case and flags http as cleartext.
 */
package app.dravato.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerUrlNormalizerTest {

    @Test
    fun normalizesSchemeAndSlashesAndFlagsCleartext() {
        assertEquals(NormalizedServerUrl("https://bb.example", false), normalizeServerUrl("  bb.example/ "))
        assertEquals(NormalizedServerUrl("HTTP://Localhost:8000", true), normalizeServerUrl("HTTP://Localhost:8000//"))
        assertEquals(NormalizedServerUrl("https://bb.example/baby", false), normalizeServerUrl("https://bb.example/baby/"))
    }
}
