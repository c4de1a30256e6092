package xyz.dorroto.android

/// Reference-counts open forward connections: `acquire` runs when the
/// first one opens, `release` when the last one closes.
class SessionWake(private val acquire: () -> Unit, private val release: () -> Unit) {
    private var open = 0

    /// Every forward tracks how many opens it accounted for, so `ended()`
    /// can release exactly that many however the forward dies.
    fun forward(): Forward = Forward()

    private fun add(n: Int) {
        val before = open
        open += n
        // Only crossing zero fires a callback, so acquire and release alternate.
        if (before == 0 && open > 0) acquire()
        if (before > 0 && open == 0) release()
    }

    inner class Forward {
        private var done = false
        private var mine = 0

        /// Counts `open` and `close` events for this forward.
        fun event(e: ForwardEvent) = synchronized(this@SessionWake) {
            // Events after ended() are dropped, since an open then would never be released.
            if (done) return@synchronized
            if (e.event == "open") {
                mine++
                add(1)
            } else if (e.event == "close" && mine > 0) {
                mine--
                add(-1)
            }
        }

        /// Releases whatever is still open when the forward ends. Idempotent.
        fun ended() = synchronized(this@SessionWake) {
            if (done) return@synchronized
            done = true
            add(-mine)
            mine = 0
        }
    }
}
