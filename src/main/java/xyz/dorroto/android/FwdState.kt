/*
 * Each state a forward can be in, with the detail that state carries (listen address, session
 * count, exit code, log line) and a label that is either fixed or built from that detail.
 */
package xyz.dorroto.android

// Per-forward state, each with a plain-word label.
sealed class FwdState(val label: String) {
    object Off : FwdState("off")
    object Starting : FwdState("starting")
    data class Unreachable(val message: String) : FwdState("unreachable")
    data class Listening(val listen: String) : FwdState("listening on $listen, no session yet")
    data class Admitted(val sessions: Int) : FwdState("admitted ($sessions sessions)")
    /**
     * Only code goes into the label; message is kept as a separate field.
     */
    data class Refused(val code: String, val message: String) : FwdState("refused: $code")
    /**
     * The label ends in a colon and leaves out line, which is kept separately.
     */
    data class Stuck(val line: String) : FwdState("still starting after 30 s; dorroto up's last line:")

    // The process exited with this code.
    data class Stopped(val exit: Int) : FwdState("stopped (exit $exit)")

    data class Revoked(val message: String) : FwdState("revoked: the relay no longer accepts this phone")
}
