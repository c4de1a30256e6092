package xyz.dorroto.android

import android.content.Context
import java.io.File

// Where the saved forwards live in app storage.
object ForwardService {
    // One store a file, so that its synchronized methods hold for every caller.
    private val stores = HashMap<File, ForwardStore>()

    @Synchronized
    fun store(ctx: Context) = File(ctx.filesDir, "forwards.json").let { stores.getOrPut(it) { ForwardStore(it) } }

    fun addresses(ctx: Context) = Addresses(File(ctx.filesDir, "addresses"))

    // The engine reads an address forward's address from a file (cp
    // --address-file), so it never shows in the arguments.
    class Addresses(private val dir: File) {
        fun file(f: Forward): File {
            dir.mkdirs()
            return File(dir, mappingName(f)).apply { writeText(f.target + "\n") }
        }
    }
}
