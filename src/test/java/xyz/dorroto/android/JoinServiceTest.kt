/*
 * Joins through JoinService with codes written into the relay folder before each test: a code
 * whose file also names a group enrols in the organisation, one without only at the relay, and the
 * result text is kept in a file as well.
 */
package xyz.dorroto.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinServiceTest {
    @Before
    fun relay() {
        // Clearing the relay folder first keeps enrolments of an earlier test from carrying over;
        // Phone.engine then sets the library folder and a DNS server.
        Phone.relay.deleteRecursively()
        File(Phone.relay, "codes").mkdirs()
        File(Phone.relay, "codes/GROUPED").writeText("phone crew\n")
        File(Phone.relay, "codes/PLAIN").writeText("phone\n")
        Phone.engine()
    }

    @Test
    fun aCodeWithAGroupJoinsTheOrganisation() {
        val result = Phone.join("GROUPED")!!
        assertTrue(result, "joined the organisation" in result)
        assertEquals(result, JoinService.resultFile(Phone.app).readText())
        // running is false once onDone has run.
        assertFalse(JoinService.running)
        assertEquals(Enrolment.ORG, Phone.paths().enrolment)
    }

    @Test
    fun aCodeWithoutAGroupEnrolsAtTheRelayOnly() {
        val result = Phone.join("PLAIN")!!
        assertEquals(Enrolment.RELAY, Phone.paths().enrolment)
        // JoinHint turns a relay-only result into advice that the organisation needs a group.
        assertTrue(JoinHint.of(result)!!.startsWith("Your organisation needs a group"))
    }
}
