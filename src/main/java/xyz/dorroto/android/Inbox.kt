package xyz.dorroto.android

import java.io.File

// Inbox — a receiving directory on the phone, served by `serve inbox --recv`.
class Inbox(filesDir: File) {
    val dir: File = File(filesDir, "inbox")

    // ON is a flag file.
    private val flag = File(filesDir, "inbox.on")

    var on: Boolean
        get() = flag.isFile
        set(v) {
            if (v) flag.writeText("on\n") else flag.delete()
        }

    // Received files, newest first; dot-files are skipped.
    fun entries(): List<File> =
        (dir.listFiles() ?: emptyArray())
            .filterNot { it.name.startsWith(".") }
            .sortedByDescending { it.lastModified() }

    // A received file by its listed name.
    fun entry(name: String): File? = entries().firstOrNull { it.name == name }

    companion object {
        const val KEY = "inbox"
        const val SERVICE = "inbox"

        // The serve command's argv for the given directory.
        fun serveArgs(dir: File): List<String> =
            listOf("serve", SERVICE, "--recv", dir.path, "--e2ee", "--exit-with-parent")

        // Turn one log line into a short status message, or null when the
        // line is not worth showing.
        fun line(l: String): String? {
            // Transfer summaries are matched before the msg= parsing, so they need no msg= field.
            if (l.contains("serve --recv ok=")) {
                // Any ok other than "true" is a refusal. "message" wins over "err", and escaped
                // quotes are unescaped.
                return if (lineValue(l, "ok") == "true") {
                    val files = lineValue(l, "files")
                    val bytes = lineValue(l, "bytes").toLongOrNull()
                    // A bytes value that is not a number is shown as raw text.
                    val size = bytes?.let { Outbox.human(it) } ?: lineValue(l, "bytes")
                    "received $files file(s), $size"
                } else {
                    "refused a transfer: " +
                        lineValue(l, "message").ifEmpty { lineValue(l, "err") }.replace("\\\"", "\"")
                }
            }
            // Lines without a quoted msg= field are never shown.
            val msg = Regex("""msg="([^"]*)"""").find(l)?.groupValues?.get(1) ?: return null
            val err = Regex("""error="([^"]*)"""").find(l)?.groupValues?.get(1)
            return when {
                // Refusals are tested before the level check, so they show at any level.
                msg.contains("refused") -> "refused a sender: ${err ?: msg}"
                msg.contains("agent link connected") -> "on: serving <this phone>/$SERVICE"
                l.contains("level=ERROR") || l.contains("level=WARN") ->
                    msg + (if (err != null) ": $err" else "")
                else -> null
            }
        }

        // The value of `name=` in a log line, quoted or bare, with the
        // surrounding quotes removed; "" when absent. `\b` keeps `err=` from
        // matching inside a longer field name.
        private fun lineValue(line: String, name: String): String {
            // A quoted value may hold backslash escapes. message="a \"b\"" yields a \"b\", which
            // the caller unescapes.
            val m = Regex("""\b$name=("(?:[^"\\]|\\.)*"|\S*)""").find(line) ?: return ""
            return m.groupValues[1].removeSurrounding("\"")
        }
    }
}
