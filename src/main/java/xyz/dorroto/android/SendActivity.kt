package xyz.dorroto.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Lets the user pick a target for the items another app shared, then sends each one with its own
 * child process on a worker thread.
 */
class SendActivity : Activity() {
    private lateinit var paths: DorrotoPaths
    private lateinit var outbox: Outbox
    private lateinit var log: TextView
    private lateinit var pathLine: TextView
    private lateinit var body: LinearLayout
    private val buttons = ArrayList<Button>()
    private var uris: List<android.net.Uri> = emptyList()

    /**
     * Written by the worker thread and read by onDestroy on the UI thread.
     */
    @Volatile
    private var proc: Process? = null

    /**
     * Set on the UI thread and checked by the worker between files.
     */
    @Volatile
    private var stopped = false

    /**
     * True on the UI thread from a send's start until its worker finishes.
     */
    private var busy = false

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        paths = DorrotoPaths(filesDir, cacheDir, applicationInfo.nativeLibraryDir) { Dns.servers(this) }
        outbox = Outbox(File(cacheDir, "outbox"))
        // Wipe a previous outbox here, never while anything is sending.
        if (sending.get() == 0) outbox.cleanAll()
        val all = shared(intent)
        // Only shared content can be opened; items shared as a local
        // filesystem path are dropped, and the screen says so.
        uris = all.filter { Outbox.shareable(it.scheme) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 48, 24, 24) }
        val scroll = ScrollView(this).apply { addView(body) }
        // Pad clear of the status and navigation bars, and of the keyboard
        // once one is open.
        if (Build.VERSION.SDK_INT >= 30) {
            scroll.setOnApplyWindowInsetsListener { v, windowInsets ->
                val i = windowInsets.getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.ime()
                )
                v.setPadding(i.left, i.top, i.right, i.bottom)
                windowInsets
            }
        }
        setContentView(scroll)
        body.addView(text("Send with dorroto", 20f))
        // The difference counts the items dropped by the scheme filter.
        if (uris.size < all.size) {
            body.addView(text("Not sent: ${all.size - uris.size} item(s) shared as a file path; " +
                "only shared content (content://) is sent."))
        }
        if (uris.isEmpty()) {
            body.addView(text("Nothing to send: the app that shared gave no file."))
            // log and pathLine stay unset here, which is fine because no send button exists to use
            // them.
            return
        }
        // The index is passed so that each item still gets a name when its own name is missing.
        val name = uris.mapIndexed { i, u -> Outbox.safeName(name(u), i) }
        body.addView(text(name.joinToString("\n")))
        log = text("", 13f); pathLine = text("", 13f); body.addView(log); body.addView(pathLine)
        targets()
    }

    private fun text(s: String, size: Float = 15f) = TextView(this).apply {
        text = s; textSize = size; setPadding(0, 12, 0, 12)
    }

    /**
     * A missing or null EXTRA_STREAM, or any other action, gives an empty list rather than null.
     */
    private fun shared(i: Intent): List<android.net.Uri> = when (i.action) {
        Intent.ACTION_SEND_MULTIPLE ->
            if (Build.VERSION.SDK_INT >= 33) i.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
            else @Suppress("DEPRECATION") i.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)
        Intent.ACTION_SEND ->
            listOfNotNull(if (Build.VERSION.SDK_INT >= 33) i.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
        else -> emptyList()
    } ?: emptyList()

    /**
     * A failed query, no row, or a null name all fall back to the last path segment, which may
     * itself be null.
     */
    private fun name(u: android.net.Uri): String? = try {
        contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    } catch (e: Exception) { null } ?: u.lastPathSegment

    private fun targets() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(text("To", 17f)); body.addView(box)
        // Saved nf1 addresses need no Join; list them first.
        val addresses = ForwardService.store(this)
        val dir = ForwardService.addresses(this)
        for (f in addresses.load().filter { it.isAddress }) {
            box.addView(button("${f.label} (nf1 address)") { send(null, dir.file(f)) })
        }
        if (paths.joined) {
            // Ask the relay which services it lists for this phone.
            val current = text("asking the relay...", 13f); box.addView(current)
            // The relay query starts a child process, so it runs off the UI thread.
            Thread {
                val json = paths.run(null, "services", "--json")
                val names = Outbox.receivers(json)
                runOnUiThread {
                    current.text = when {
                        // If the output does not parse as a list, the raw output is shown instead.
                        names == null -> json.trim()
                        names.isEmpty() -> "The relay lists no service for this phone."
                        else -> "Services the relay lists (a service receives files when it runs " +
                            "dorroto serve <name> --recv; its access rule must admit this phone):"
                    }
                    names?.forEach { n -> box.addView(button(n) { send(n, null) }) }
                }
            }.start()
        } else {
            box.addView(text("Join an organisation to send to its machines; an nf1 address " +
                "saved on the Forwards screen needs no Join.", 13f))
        }
        // A target can also be typed in by hand.
        val raw = EditText(this).apply {
            hint = "machine/service, e.g. desk/inbox"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        body.addView(raw)
        body.addView(button("Send to it") {
            val target = raw.text.toString().trim()
            // A non-null result is the message shown, and nothing is sent.
            val bad = Forward.invalid(target, "2222")
            if (bad != null) log.text = bad else send(target, null)
        })
    }

    private fun button(label: String, go: () -> Unit) = Button(this).apply {
        // Every button is recorded so that send can disable all of them; a service button added
        // during a send starts disabled.
        text = label; isAllCaps = false; isEnabled = !busy; setOnClickListener { go() }; buttons.add(this)
    }

    private fun send(target: String?, addressFile: File?) {
        // Disabled until the worker finishes, so only one send runs at a time from this screen.
        busy = true; buttons.forEach { it.isEnabled = false }
        log.text = "copying..."; pathLine.text = ""
        // Staging copies the shared items into the outbox once.
        val items = uris.mapIndexed { i, u ->
            Outbox.Item(name(u)) { contentResolver.openInputStream(u) ?: throw IOException("cannot read item ${i + 1}") }
        }
        // Held from before staging to the end of the last child, so nothing
        // can wipe the outbox from under a running sender. See sending.
        sending.incrementAndGet()
        Thread {
            val status = SendStatus()
            var staged: List<File> = emptyList()
            try {
                val files = outbox.stage(items)
                // Set only after staging succeeds; if staging throws, clean receives an empty
                // list.
                staged = files
                show(status, "sending ${files.size} file(s), ${Outbox.human(files.sumOf { it.length() })}, to ${target ?: "the address"}")
                var sent = 0
                for (file in files) {
                    if (stopped) break
                    // One child per file, so each file gets its own result and the sent count is
                    // exact.
                    val args = Outbox.cpArgs(listOf(file), target, addressFile).toTypedArray()
                    val p = paths.process(*args).redirectErrorStream(true).start()
                    // Held so that onDestroy can stop the sender.
                    proc = p
                    // Closing stdin gives the child end-of-input instead of leaving it waiting.
                    p.outputStream.close()
                    try {
                        // Stderr is merged into stdout, so this single read drains all output
                        // before waitFor.
                        p.inputStream.bufferedReader().forEachLine { l ->
                            status.event(l); refresh(status)
                        }
                    } catch (_: IOException) { /* destroyed mid-read */ }
                    val code = p.waitFor()
                    if (code == 0) sent++
                    show(status, "${file.name}: ${Outbox.result(code)}")
                }
                if (files.size > 1) show(status, "$sent of ${files.size} files sent")
            } catch (e: NoDnsException) {
                show(status, "No DNS server on this network")
            } catch (e: Exception) {
                show(status, "not sent: ${e.message}")
            } finally {
                // Cleared so that a later onDestroy does not destroy a finished process.
                proc = null
                outbox.clean(staged)
                // Only now, once staging and the child have finished, may a
                // later Share start wiping the outbox.
                sending.decrementAndGet()
                runOnUiThread { busy = false; buttons.forEach { it.isEnabled = true } }
            }
        }.start()
    }

    private fun refresh(status: SendStatus) {
        // The snapshot is taken on the worker and only the strings are posted.
        val t = status.text(); val p = status.path
        runOnUiThread { log.text = t; pathLine.text = p }
    }

    private fun show(status: SendStatus, s: String) { status.add(s); refresh(status) }

    // Without this a running copy would keep sending with its screen gone.
    override fun onDestroy() { if (isFinishing) { stopped = true; proc?.destroy() }; super.onDestroy() }

    companion object {
        // Process-wide, because onCreate runs again on every Share: a new
        // Share must not delete the outbox out from under a running sender.
        private val sending = AtomicInteger()
    }
}
