package xyz.dorroto.android

// One saved forward: a machine/service or an nf1 address, reached on a
// loopback port.
data class Forward(
    val target: String,
    val port: Int,
    val on: Boolean = false,
    val label: String = "",
) {
    // Names one saved row: the store keeps each port to one target.
    val key: String get() = "$target@$port"

    // An nf1 address rather than a machine/service name.
    val isAddress: Boolean get() = target.startsWith("nf1") && '/' !in target

    companion object {
        private val NAME = Regex("""[A-Za-z0-9][A-Za-z0-9._-]*/[A-Za-z0-9][A-Za-z0-9._-]*""")

        // Null for a machine/service target and a port a phone app can
        // listen on; else what is wrong, in words.
        fun invalid(target: String, port: String): String? {
            val p = port.toIntOrNull()
            return when {
                target.isEmpty() -> "Type a target: machine/service, e.g. desk/inbox"
                !NAME.matches(target) -> "\"$target\" is not machine/service, e.g. desk/inbox"
                p == null || p !in 1024..65535 -> "The port must be a number from 1024 to 65535"
                else -> null
            }
        }
    }
}
