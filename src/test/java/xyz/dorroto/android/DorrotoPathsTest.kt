/*
 * Checks DorrotoPaths against a temporary folder: a run writes resolv.conf from the DNS servers it
 * is handed and returns the engine's output with its exit code, a networked run with no DNS server
 * runs nothing and deletes the old conf, and enrolment follows which files exist under home.
 */
package xyz.dorroto.android

import java.io.File
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DorrotoPathsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The lambda always returns [dns], so each test picks the servers a run sees; lib defaults to
     * the folder Phone.engine sets as nativeLibraryDir.
     */
    private fun paths(dns: List<InetAddress>, lib: String = File("stubs").absolutePath) =
        DorrotoPaths(tmp.root, tmp.root, lib) { dns }

    @Test
    fun runGivesTheOutputWithTheExitCode() {
        val local = listOf(InetAddress.getByName("127.0.0.1"))
        val out = paths(local).run(null, "nonsense")
        // An unknown command exits 1: usage text, then "\n[exit 1]"; the conf holds one nameserver
        // line per server, as Dns.conf writes it.
        assertTrue(out, out.startsWith("usage:") && out.endsWith("\n[exit 1]"))
        assertEquals("nameserver 127.0.0.1\n", paths(local).resolvConf.readText())
        // A library folder with no engine gives a "could not run dorroto:" message instead of an
        // exit code.
        assertTrue(paths(local, "/nowhere").run(null, "cp").startsWith("could not run dorroto:"))
    }

    @Test
    fun noDnsServerRunsNothingAndDropsTheOldServers() {
        val paths = paths(emptyList())
        paths.resolvConf.parentFile!!.mkdirs()
        paths.resolvConf.writeText("nameserver 127.0.0.2\n")
        assertEquals("No DNS server on this network", paths.run(null, "services", "--json"))
        assertFalse(paths.resolvConf.exists())
        // With net = false the engine still runs although there is no DNS server.
        assertTrue(paths.run(null, "nonsense", net = false).endsWith("[exit 1]"))
    }

    @Test
    fun enrolmentNeedsMachineJsonFirst() {
        val paths = paths(emptyList())
        File(paths.home, "org/machine").mkdirs()
        File(paths.home, "org/machine/machine.pem").writeText("key")
        // machine.pem alone gives NONE; once machine.json exists it is ORG with the key and RELAY
        // without it.
        assertEquals(Enrolment.NONE, paths.enrolment)
        File(paths.home, "machine.json").writeText("{}")
        assertEquals(Enrolment.ORG, paths.enrolment)
        File(paths.home, "org/machine/machine.pem").delete()
        assertEquals(Enrolment.RELAY, paths.enrolment)
    }
}
