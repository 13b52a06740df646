/*
 * Checks how ConflictPolicy reads HTTP 400 bodies: a link inside an error message yields the
 * clashing entry's type path and id, tags are stripped from the display text, and bodies that are
 * empty, not JSON or not an object give null.
 */
package app.dravato.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConflictPolicyTest {

    @Test
    fun overlapBodyYieldsTheClashingEntry() {
        val body = """{"non_field_errors":["Another entry intersects the specified time period: """ +
            """<a href=\"https://bb.example/tummy-time/42/\">Tummy time</a>."]}"""

        val error = ConflictPolicy.parse400Body(body)!!

        // The href's last two path parts give uiPath and serverId.
        assertEquals(ConflictRef(uiPath = "tummy-time", serverId = "42"), error.conflictingEntry)
        assertEquals("Another entry intersects the specified time period: Tummy time.", error.displayReason)
    }

    @Test
    fun bodiesWithoutALinkCarryNoConflict() {
        assertNull(ConflictPolicy.parse400Body(""))
        assertNull(ConflictPolicy.parse400Body("<html>Bad Request</html>"))
        assertNull(ConflictPolicy.parse400Body("""["not an object"]"""))

        val fields = ConflictPolicy.parse400Body("""{"amount":["Required."],"detail":"Check <b>input</b>"}""")!!
        assertNull(fields.conflictingEntry)
        // The detail text comes first, then each field error as name: message, joined by a
        // semicolon.
        assertEquals("Check input; amount: Required.", fields.displayReason)
        // An href that does not end in <type>/<id>/ is no link to an entry.
        assertNull(ConflictPolicy.parseConflictLink("""<a href="/feedings/?child=3">x</a>"""))
    }
}
