/*
 * Runs under Robolectric against the app's files folder: InboxProvider serves inbox files through
 * content URIs with name, size and a type from the extension, refuses writes and hides dot files,
 * folders, nested paths and missing names, while Inbox lists entries newest first and turns
 * receiver log lines into short sentences.
 */
package xyz.dorroto.android

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InboxProviderTest {
    private val inbox = Inbox(Phone.app.filesDir)
    private val resolver = Phone.app.contentResolver

    /**
     * Passes only when go throws exactly that class; if go returns, fail throws an AssertionError,
     * which is not an Exception and so escapes this catch.
     */
    private fun fails(what: Class<out Exception>, go: () -> Unit) =
        try { go(); fail("no ${what.simpleName}") } catch (e: Exception) { assertEquals(what, e.javaClass) }

    @Test
    fun servesInboxFilesReadOnly() {
        inbox.dir.mkdirs()
        val report = File(inbox.dir, "Report.PDF").apply { writeText("pdf!") }
        val uri = InboxProvider.uri(report)
        resolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Report.PDF", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(4L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("pdf!", resolver.openInputStream(uri)!!.use { it.reader().readText() })
        // The type follows the extension whatever its case, so .PDF gives application/pdf; a name
        // without one gives application/octet-stream.
        assertEquals("application/pdf", resolver.getType(uri))
        assertEquals("application/octet-stream", resolver.getType(Uri.parse("content://${InboxProvider.AUTHORITY}/README")))
        // Opening for writing throws SecurityException, as the provider only reads.
        fails(SecurityException::class.java) { resolver.openOutputStream(uri) }
        File(inbox.dir, ".part").writeText("x")
        File(inbox.dir, "sub").mkdir()
        // A dot file, a folder, a path below a file and a name that does not exist are all not
        // found.
        for (name in listOf(".part", "sub", "Report.PDF/x", "gone")) {
            fails(FileNotFoundException::class.java) {
                resolver.openInputStream(Uri.parse("content://${InboxProvider.AUTHORITY}/$name"))
            }
        }
    }

    @Test
    fun entriesAreNewestFirstWithoutDotFiles() {
        inbox.dir.mkdirs()
        // old is dated 1_000_000 ms after the epoch, so it sorts after the freshly written new.
        File(inbox.dir, "old").apply { writeText("1"); setLastModified(1_000_000) }
        File(inbox.dir, "new").writeText("2")
        File(inbox.dir, ".tmp").writeText("3")
        assertEquals(listOf("new", "old"), inbox.entries().map { it.name })
        // entry hides dot files too, not only entries().
        assertNull(inbox.entry(".tmp"))
    }

    @Test
    fun receiverLogLinesInWords() {
        // ok=true with files and bytes gives a received line; 2048 bytes show as 2 KB.
        assertEquals("received 2 file(s), 2 KB", Inbox.line("serve --recv ok=true files=2 bytes=2048"))
        assertEquals("refused a transfer: a \"b\"",
            Inbox.line("""serve --recv ok=false err=x message="a \"b\"""""))
        // A peer refused or disk full message is worded with its error; any other message, or a
        // line without msg, gives null.
        assertEquals("refused a sender: denied", Inbox.line("""level=INFO msg="peer refused" error="denied""""))
        assertEquals("disk full: no space", Inbox.line("""level=ERROR msg="disk full" error="no space""""))
        assertNull(Inbox.line("""level=INFO msg="tick""""))
        assertNull(Inbox.line("no message"))
    }
}
