package xyz.dorroto.android

import java.io.File
import java.io.IOException
import java.net.InetAddress

/**
 * The paths one dorroto run needs, with no Android types in them.
 */
class DorrotoPaths(
    filesDir: File,
    cacheDir: File,
    nativeLibraryDir: String,
    private val dns: () -> List<InetAddress>,
) {
    /// Where dorroto keeps everything (`HOME`), under app-private storage.
    val home = File(filesDir, "dorroto")

    val config = File(home, "dorroto.json")
    val state = File(home, "state")

    /// The engine's temporary directory, kept outside [home].
    val tmp = File(cacheDir, "dorroto-tmp")

    val prefix = File(filesDir, "prefix")
    /**
     * Rewritten by `writeDns` on every networked run.
     */
    val resolvConf = File(prefix, "etc/resolv.conf")
    val binary = File(nativeLibraryDir, "libnfltr.so")

    /// What this phone is enrolled as.
    val enrolment: Enrolment
        get() = when {
            // The order matters. Without `machine.json` the result is NONE, even if the org key
            // exists.
            !File(home, "machine.json").isFile -> Enrolment.NONE
            !File(home, "org/machine/machine.pem").isFile -> Enrolment.RELAY
            else -> Enrolment.ORG
        }

    /// Whether this phone is enrolled in an organisation, i.e. has `org/machine/machine.pem`.
    val joined: Boolean
        get() = enrolment == Enrolment.ORG

    /**
     * Both state variables point at the same directory, and every path lies under app storage.
     */
    fun env(): Map<String, String> {
        return buildMap {
            put("HOME", home.path)
            put("DORROTO_CONFIG", config.path)
            put("XDG_CONFIG_HOME", File(home, ".config").path)
            put("XDG_STATE_HOME", state.path)
            put("DORROTO_STATE_DIR", state.path)
            put("TMPDIR", tmp.path)
            put("PREFIX", prefix.path)
        }
    }

    /// Write `resolv.conf` for [servers]. Returns false, after deleting any old file, when
    /// there is nothing to write.
    @Throws(IOException::class)
    fun writeDns(servers: List<InetAddress>): Boolean {
        val text = Dns.conf(servers)
        if (text == null) {
            // Deleted rather than left: the previous network's servers are not on this one.
            resolvConf.delete()
            return false
        }
        // The path always has an `etc` parent, so the parent is never null.
        resolvConf.parentFile!!.mkdirs()
        // Write-then-rename, so the file is never seen half written.
        val tmp = File(resolvConf.parentFile, "resolv.conf.tmp")
        tmp.writeText(text)
        // renameTo reports failure as false rather than throwing.
        if (!tmp.renameTo(resolvConf)) throw IOException("could not write $resolvConf")
        return true
    }

    /**
     * The command for one invocation. With `net`, DNS is written first.
     *
     * Throws [NoDnsException] when there is no DNS server to write.
     */
    @Throws(IOException::class, NoDnsException::class)
    fun process(vararg args: String, net: Boolean = true): ProcessBuilder {
        // These are created on every call, and an existing directory is left as it is.
        home.mkdirs()
        state.mkdirs()
        tmp.mkdirs()

        // With `net` false, DNS is not written, so offline commands still run when the network has
        // no servers.
        if (net && !writeDns(dns())) throw NoDnsException()

        // The binary path comes first, then the arguments, with `home` as the working directory.
        return ProcessBuilder(listOf(binary.path) + args)
            .directory(home)
            .apply { environment().putAll(env()) }
    }

    /// Run one command and return whatever it printed. A failure is returned as text rather
    /// than thrown.
    fun run(stdin: String?, vararg args: String, net: Boolean = true): String =
        try {
            // Stderr is merged, so errors appear in the returned text in the order they were
            // printed.
            val process = process(*args, net = net).redirectErrorStream(true).start()
            // Closed so the child sees EOF on its input.
            process.outputStream.use { if (stdin != null) it.write(stdin.toByteArray()) }
            // All output is read before `waitFor`, so the child never stalls on a full pipe.
            val out = process.inputStream.bufferedReader().readText()
            // A nonzero exit is appended to the output, for example "[exit 1]".
            when (val code = process.waitFor()) {
                0 -> out
                else -> "$out\n[exit $code]"
            }
        } catch (e: NoDnsException) {
            "No DNS server on this network"
        } catch (e: Exception) {
            "could not run dorroto: ${e.message}"
        }
}
