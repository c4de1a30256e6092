/*
 * Tests the send side: Outbox turning shared names into plain unique file names, staging each
 * batch in its own folder and removing it, picking receivers from a service list, and SendStatus
 * and Outbox wording event lines and exit codes.
 */
package xyz.dorroto.android

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OutboxTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun namesArePlainAndUnique() {
        // Only the last path part is kept, trimmed of spaces and dots, with ':' made '_'; if
        // nothing is left or the name is null, it becomes shared-(index+1), so index 0 gives
        // shared-1 and 2 gives shared-3.
        assertEquals("shared-1", Outbox.safeName("../..", 0))
        assertEquals("c_d.txt", Outbox.safeName("a/b\\c:d.txt", 1))
        assertEquals("x", Outbox.safeName(" .x. ", 0))
        assertEquals("shared-3", Outbox.safeName(null, 2))
        val used = HashSet<String>()
        // Repeats within one used set get -2, -3 before the extension, or at the end when there is
        // none.
        assertEquals(listOf("p.jpg", "p-2.jpg", "p-3.jpg", "a", "a-2"),
            listOf("p.jpg", "p.jpg", "p.jpg", "a", "a").map { Outbox.unique(it, used) })
    }

    @Test
    fun eachStageHasItsOwnTokenAndAFailureLeavesNothing() {
        val outbox = Outbox(tmp.root)
        val item = Outbox.Item("a.txt") { "A".byteInputStream() }
        // The same item twice in one batch lands as a.txt and a-2.txt; each batch gets its own
        // folder named by 16 hex digits.
        val one = outbox.stage(listOf(item, item))
        val two = outbox.stage(listOf(item))
        assertEquals(listOf("a.txt", "a-2.txt"), one.map { it.name })
        assertNotEquals(one[0].parentFile, two[0].parentFile)
        assertTrue(one[0].parentFile.name.matches(Regex("[0-9a-f]{16}")))
        // clean removes one's folder and leaves two's.
        outbox.clean(one)
        assertEquals(listOf(two[0].parentFile), tmp.root.listFiles()!!.toList())
        // A batch whose second item throws fails, and its folder is removed, so only two's
        // remains.
        try {
            outbox.stage(listOf(item, Outbox.Item("b") { throw IOException("gone") }))
        } catch (_: IOException) {}
        assertEquals(1, tmp.root.list()!!.size)
    }

    @Test
    fun receiversAreTheValidServicesOnly() {
        // Duplicates, the dorroto-agent service, a name not shaped machine/service and an entry
        // without a name are dropped and the rest sorted; text that is not JSON gives null.
        val json = """[{"name":"z/inbox"},{"name":"a/drop"},{"name":"z/inbox"},{"name":"a/dorroto-agent"},{"name":"bad"},{}]"""
        assertEquals(listOf("a/drop", "z/inbox"), Outbox.receivers(json))
        assertNull(Outbox.receivers("not json"))
    }

    @Test
    fun eventLinesBecomeStatusLines() {
        val status = SendStatus()
        listOf(
            """{"event":"open","e2ee":false}""",
            """{"event":"progress","bytes_out":10240}""",
            """{"event":"progress","bytes_out":1572864}""",
            """{"event":"path","path":"relay","reason":"no_address"}""",
            """{"event":"error","code":"exists","message":"a is there"}""",
            """{"event":"close"}""",
            "",
        ).forEach { status.event(it) }
        // Only the latest progress line is kept, in MB to one decimal (1572864 bytes is 1.5 MB);
        // the path event goes to path, not text, and close and the empty line add nothing.
        assertEquals("session open (end to end: false)\nsending: 1.5 MB so far\nrefused: exists: a is there", status.text())
        assertEquals("path: through the relay (no_address: an end knows no address of its own)", status.path)
        // Only path direct reads as direct; anything else is the relay, with no_address explained,
        // a missing reason said as such, and an unknown reason shown bare.
        assertEquals("path: direct", Outbox.path("""{"event":"path","path":"direct"}"""))
        assertEquals("path: through the relay (no reason given)", Outbox.path("""{"event":"path"}"""))
        assertEquals("path: through the relay (new)", Outbox.path("""{"event":"path","reason":"new"}"""))
        // A line that is not JSON is trimmed and shown as it is.
        assertEquals("plain text", Outbox.line(" plain text "))
    }

    @Test
    fun exitCodesInTheOwnersTerms() {
        // Exit 4 is worded as a refusal; a code with no wording of its own shows its number.
        assertTrue(Outbox.result(4).startsWith("not sent: the receiver refused it"))
        assertEquals("not sent (exit 9)", Outbox.result(9))
    }
}
