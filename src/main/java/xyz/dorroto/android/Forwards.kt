package xyz.dorroto.android

// The mapping name the app gives every forward: "f-" plus the port.
fun mappingName(f: Forward): String = "f-${f.port}"

// The config text: one mapping per ON forward, or a comment line when none
// is on.
fun upConfig(on: List<Forward>, address: (Forward) -> String): String =
    if (on.isEmpty()) "# no forward on\n"
    else "connect:\n" + on.joinToString("") {
        // Only address forwards go through the callback. Every mapping listens on loopback at its
        // own port.
        val target = if (it.isAddress) address(it) else it.target
        "  ${mappingName(it)}: { target: \"$target\", listen: \"127.0.0.1:${it.port}\" }\n"
    }
