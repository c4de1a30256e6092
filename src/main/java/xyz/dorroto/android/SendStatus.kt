package xyz.dorroto.android

/**
 * What the phone is told about one running send. The sender's event lines
 * become status lines; a progress line (" so far") replaces a progress line
 * just before it rather than being appended.
 */
class SendStatus {
    private val lines = ArrayList<String>()
    @Volatile var path: String = ""; private set

    @Synchronized fun add(s: String) {
        // "10 KB so far" followed by "20 KB so far" leaves one line, "20 KB so far".
        if (s.endsWith(Outbox.SO_FAR) && lines.lastOrNull()?.endsWith(Outbox.SO_FAR) == true) {
            lines[lines.lastIndex] = s
        } else lines.add(s)
    }

    fun event(l: String) {
        // A path line updates path and never becomes a status line.
        Outbox.path(l)?.let { path = it; return }
        // A stream that opens before any path is reported goes through the relay.
        if (path.isEmpty() && l.contains("\"event\":\"open\"")) {
            path = "path: through the relay (no direct path yet)"
        }
        Outbox.line(l)?.let { add(it) }
    }

    /**
     * Only the last eight lines are shown.
     */
    @Synchronized fun text(): String = lines.takeLast(8).joinToString("\n")
}
