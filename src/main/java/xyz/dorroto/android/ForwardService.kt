package xyz.dorroto.android

import android.content.Context
import java.io.File

// Where the saved forwards live in app storage.
object ForwardService {
    fun store(ctx: Context) = ForwardStore(File(ctx.filesDir, "forwards.json"))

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
