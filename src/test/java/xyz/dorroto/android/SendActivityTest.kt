/*
 * Drives SendActivity through Phone as a share from another app, with the relay folder's
 * services/desk/inbox as the receiving end: typed and listed targets deliver the files, a bad
 * target or no DNS server sends nothing, and items shared as file paths are dropped.
 */
package xyz.dorroto.android

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Files sent to desk/inbox land in this folder, where the tests read them back.
     */
    private val inbox = File(Phone.relay, "services/desk/inbox")

    @Before
    fun relay() {
        Phone.relay.deleteRecursively()
        inbox.mkdirs()
        Phone.engine()
    }

    /**
     * Each file holds "is <name>", so a landed file can be matched to its source.
     */
    private fun file(name: String) = tmp.newFile(name).apply { writeText("is $name") }

    @Test
    fun twoFilesToATypedTargetLand() {
        val screen = Phone.share(listOf(file("a.txt"), file("b.txt")))
        Phone.press(screen, "desk/inbox")
        assertEquals("is b.txt", File(inbox, "b.txt").readText())
        assertTrue(File(inbox, "a.txt").isFile)
        val text = Phone.text(screen)
        assertTrue(text, "a.txt: ${Outbox.result(0)}" in text && "2 of 2 files sent" in text)
        // The staging folder under cacheDir is empty once the send has ended.
        assertEquals(0, File(Phone.app.cacheDir, "outbox").list()!!.size)
    }

    @Test
    fun aBadTargetOrNoDnsServerSendsNothing() {
        val screen = Phone.share(listOf(file("a.txt")))
        // An empty target is refused with the words Forward.invalid gives, and nothing is sent.
        Phone.press(screen, "")
        assertTrue(Forward.invalid("", "2222")!! in Phone.text(screen))
        // Taking the DNS server away on the open screen makes the next send stop with that
        // message.
        Phone.engine(dns = false)
        Phone.press(screen, "desk/inbox")
        assertTrue("No DNS server on this network" in Phone.text(screen))
        assertEquals(0, inbox.list()!!.size)
    }

    @Test
    fun offersSavedAddressesAndOnceJoinedTheRelaysServices() {
        // machine.json with machine.pem enrols the phone in the organisation, so the screen lists
        // the relay's services; the relay folder maps nf1home to desk/inbox, and the saved forward
        // shows as a button by its label.
        val home = Phone.paths().home
        File(home, "org/machine").mkdirs()
        File(home, "machine.json").writeText("{}")
        File(home, "org/machine/machine.pem").writeText("key")
        File(Phone.relay, "services/desk/dorroto-agent").mkdirs()
        File(Phone.relay, "addresses").mkdirs()
        File(Phone.relay, "addresses/nf1home").writeText("desk/inbox")
        ForwardService.store(Phone.app).add(Forward("nf1home", 8000, label = "home"))

        val screen = Phone.share(listOf(file("a.txt")))
        Phone.press(screen, "home (nf1 address)")
        val text = Phone.text(screen)
        // desk/inbox is offered as a button and the agent service is not.
        assertTrue(text, "[desk/inbox]" in text && "a.txt: ${Outbox.result(0)}" in text)
        assertFalse("dorroto-agent" in text)
        assertTrue(File(inbox, "a.txt").isFile)
    }

    @Test
    fun itemsSharedAsFilePathsAreDropped() {
        val text = Phone.text(Phone.share(Uri.fromFile(file("a.txt"))))
        assertTrue(text, "Not sent: 1 item(s) shared as a file path" in text && "Nothing to send" in text)
    }
}
