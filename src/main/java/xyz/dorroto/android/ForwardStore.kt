package xyz.dorroto.android

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// The persisted set of saved forwards, kept as one JSON array in one file.
class ForwardStore(private val file: File) {

    // A missing or corrupt file loads as empty.
    @Synchronized
    fun load(): List<Forward> {
        if (!file.isFile) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // A missing "on" loads as false and a missing "label" as ""; a missing target or
                // port throws, so the whole file loads as empty.
                Forward(
                    target = o.getString("target"),
                    port = o.getInt("port"),
                    on = o.optBoolean("on"),
                    label = o.optString("label"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    // One write to a temp file, then a rename over the real one.
    @Synchronized
    fun save(list: List<Forward>) {
        val arr = JSONArray()
        list.forEach { f ->
            val o = JSONObject().put("target", f.target).put("port", f.port).put("on", f.on)
            // An empty label is left out, and load reads the absent key back as "".
            if (f.label.isNotEmpty()) o.put("label", f.label)
            arr.put(o)
        }
        val tmp = File(file.path + ".tmp")
        tmp.writeText(arr.toString())
        // A crash during the write leaves only the .tmp file half written; the real file keeps the
        // previous list.
        tmp.renameTo(file)
    }

    // Append unless the port is already taken; false means it was.
    @Synchronized
    fun add(f: Forward): Boolean {
        val all = load()
        if (all.any { it.port == f.port }) return false
        save(all + f)
        return true
    }

    // Save the target as an ON forward on the port, replacing any earlier
    // row for the same target. Non-null is the conflict reason (another
    // target already holds this port).
    @Synchronized
    fun turnOn(target: String, port: Int): String? {
        val all = load()
        // A row for this same target on this port is no conflict, because it is replaced below.
        val blocker = all.firstOrNull { it.port == port && it.target != target }
        if (blocker != null) return "port $port is taken by another forward"
        // Drops every row for the target, so it ends with exactly one row, at the end of the list.
        val without = all.filterNot { it.target == target }
        save(without + Forward(target, port, on = true))
        return null
    }

    /**
     * An unknown key changes nothing but still rewrites the file.
     */
    @Synchronized
    fun set(key: String, on: Boolean) = save(
        load().map { if (it.key == key) it.copy(on = on) else it },
    )

    @Synchronized
    fun remove(key: String) = save(load().filterNot { it.key == key })

    companion object {
        // The stored rows left after dropping, for each listed target, the
        // first stored row with that target.
        /**
         * Example: stored [a:1, a:2, b:3] with listed [a, c] gives [a:2, b:3]. Subtracting a set
         * also drops every row equal to a dropped one.
         */
        fun ownRows(stored: List<Forward>, listed: List<String>): List<Forward> =
            stored - listed.mapNotNull { name -> stored.firstOrNull { it.target == name } }.toSet()
    }
}
