package xyz.dorroto.android

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

// Staging for dorroto cp: shared items arrive as streams, but dorroto cp walks local
// paths. So every shared item is copied under root, by stream, and dorroto cp runs
// over those paths.
class Outbox(val root: File) {

    class Item(
        // the display name the sender gave: it becomes the staged file's name
        // (see safeName)
        val name: String?,
        // opens a stream of the item's bytes
        val open: () -> InputStream,
    )

    // copies every item under a fresh random directory and returns the file
    // paths; on any failure nothing half-copied is left behind
    fun stage(items: List<Item>): List<File> {
        val token = ByteArray(8).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val dir = File(root, token)
        if (!dir.mkdirs()) throw IOException("could not create $dir")
        try {
            val used = HashSet<String>()
            return items.mapIndexed { i, item ->
                // the name is the sender's: safeName keeps it a plain name (no
                // separators) and unique() keeps identical names (two "photo.jpg",
                // many nameless items) from overwriting each other
                val target = File(dir, unique(safeName(item.name, i), used))
                item.open().use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                target
            }
        } catch (e: Exception) {
            dir.deleteRecursively()
            throw e
        }
    }

    // staged files only ever live under one token directory: walk up at most to it
    fun clean(files: List<File>) {
        val token = files.firstOrNull()?.parentFile?.takeIf { it.parentFile == root }
        token?.deleteRecursively()
    }

    // removes everything staged under root
    fun cleanAll() {
        root.listFiles()?.forEach { it.deleteRecursively() }
    }

    companion object {
        // whether a share's scheme is content
        fun shareable(scheme: String?) = scheme.equals("content", ignoreCase = true)

        // the name the staged copy carries: only the last path component, only
        // characters that cannot split or fake components, never empty, and
        // bounded so a long name stays a name
        fun safeName(name: String?, index: Int): String {
            val base = (name ?: "").substringAfterLast('/').substringAfterLast('\\')
            val clean = base
                .map { if (it.isLetterOrDigit() || it in ".-_ ") it else '_' }
                .joinToString("").trimStart('.', ' ').trimEnd('.', ' ').take(100)
            return clean.ifEmpty { "shared-${index + 1}" }
        }

        // the name with "-N" appended to the stem when taken: nothing staged is
        // ever overwritten
        fun unique(name: String, used: MutableSet<String>): String {
            if (used.add(name)) return name
            val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
            var i = 2
            while (true) {
                val candidate = name.substring(0, dot) + "-$i" + name.substring(dot)
                if (used.add(candidate)) return candidate
                i++
            }
        }

        // the cp argv: --exit-with-parent sits before the paths; without an
        // address file the target comes last
        fun cpArgs(files: List<File>, target: String?, addressFile: File?): List<String> =
            buildList {
                add("cp")
                add("--exit-with-parent")
                if (addressFile != null) {
                    add("--address-file")
                    add(addressFile.path)
                }
                addAll(files.map { it.path })
                if (addressFile == null) add(target ?: throw IllegalArgumentException("no target"))
            }

        // the valid receiver names in a JSON listing, distinct and sorted; null
        // when the listing does not parse
        fun receivers(json: String): List<String>? {
            val array = try {
                JSONArray(json.trim())
            } catch (e: Exception) {
                return null
            }
            return (0 until array.length()).map { array.getJSONObject(it).optString("name") }
                .filter { Forward.invalid(it, "2222") == null && !it.substringAfter('/').startsWith("dorroto-") }
                .distinct().sorted()
        }

        // one line of dorroto cp --json, rendered for whoever is watching the
        // send; null for what no watcher can act on
        fun line(l: String): String? {
            val t = l.trim()
            if (!t.startsWith("{")) return t.ifEmpty { null }
            val o = try {
                JSONObject(t)
            } catch (e: Exception) {
                return t
            }
            return when (o.optString("event")) {
                "open" -> "session open (end to end: ${o.optBoolean("e2ee", true)})"
                "progress" -> {
                    val sent = listOf("bytes_out", "bytes", "sent")
                        .firstNotNullOfOrNull { o.optLong(it, -1).takeIf { n -> n >= 0 } }
                    if (sent != null) "sending: ${human(sent)}$SO_FAR" else o.toString()
                }
                "error" -> "refused: ${o.optString("code")}: ${o.optString("message")}"
                "close" -> o.optString("message").takeIf { it.isNotEmpty() }?.let { "session closed: $it" }
                "path" -> null // rendered by path()
                else -> o.optString("message").ifEmpty { null }
            }
        }

        // a path event: direct, or through the relay with the reported reason
        fun path(l: String): String? {
            val o = try {
                JSONObject(l.trim())
            } catch (e: Exception) {
                return null
            }
            if (o.optString("event") != "path") return null
            if (o.optString("path") == "direct") return "path: direct"
            val reason = o.optString("reason")
            val why = WHY[reason]?.let { "$reason: $it" } ?: reason.ifEmpty { "no reason given" }
            return "path: through the relay ($why)"
        }

        // an exit code in the owner's terms
        fun result(rc: Int): String = when (rc) {
            0 -> "sent: the receiver says every file landed"
            1 -> "not sent: dorroto refused the arguments"
            2 -> "not sent: this phone's credential was refused (revoked?)"
            3 -> "not sent: the receiving service is not online (or the address is no longer served)"
            4 -> "not sent: the receiver refused it (a file of that name is already there, over its limits, or not a --recv service); nothing was written"
            5 -> "not sent: the relay or the receiver could not be reached"
            6, 8 -> "stopped before the receiver answered: nothing was delivered"
            7 -> "not sent: the receiver is not the machine the name or address pins, or not end to end"
            10 -> "not sent: no access rule lets this phone send there (the owner runs dorroto access allow <this phone> <service>)"
            12 -> "not sent: no direct path to the address's machine"
            else -> "not sent (exit $rc)"
        }

        fun human(n: Long): String = when {
            n >= 1L shl 30 -> "%.1f GB".format(n / 1073741824.0)
            n >= 1L shl 20 -> "%.1f MB".format(n / 1048576.0)
            n >= 1L shl 10 -> "%.0f KB".format(n / 1024.0)
            else -> "$n"
        }

        // the end of a progress line, which SendStatus replaces rather than appends
        const val SO_FAR = " so far"

        // the reasons a path event can give for taking the relay, in words
        private val WHY = mapOf(
            "withheld" to "the receiver takes no direct path, or the relay withheld it",
            "off" to "the receiving service takes no direct path",
            "no_address" to "an end knows no address of its own",
            "no_answer" to "no direct address answered",
            "refused_cert" to "a direct address answered with another certificate",
            "refused_token" to "a direct answer did not prove the session",
            "direct_lost" to "the direct path died",
            "relay_lost" to "the relayed stream died: a new one",
        )
    }
}
