package xyz.dorroto.android

import org.json.JSONObject

/// Live service state, kept current by folding JSON event lines in as
/// they arrive.
class ServiceList {
    /// service name -> instance name -> down?
    private val names = sortedMapOf<String, MutableMap<String, Boolean>>()

    /// Folds one line into the view. Returns false for anything that isn't
    /// a JSON event with a name, an instance and a known event type.
    @Synchronized
    fun apply(line: String): Boolean {
        val json = line.trim()
        if (!json.startsWith("{")) return false
        val obj = try {
            JSONObject(json)
        } catch (_: Exception) {
            return false
        }
        val name = obj.optString("name")
        val instance = obj.optString("instance")
        if (name.isEmpty() || instance.isEmpty()) return false
        // up, down and removed for a service that was never added change nothing, yet still return
        // true.
        when (obj.optString("event")) {
            "added" -> names.getOrPut(name) { HashMap() }[instance] = obj.optBoolean("down")
            "up" -> names[name]?.set(instance, false)
            "down" -> names[name]?.set(instance, true)
            "removed" -> names[name]?.let { instances ->
                instances.remove(instance)
                // Drop a service once its last instance is removed, so rows() never lists one with
                // zero instances.
                if (instances.isEmpty()) names.remove(name)
            }
            else -> return false
        }
        return true
    }

    /**
     * Rows come out in name order, since names is a sorted map.
     */
    @Synchronized
    fun rows(): List<Row> = names
        .filterKeys { Forward.invalid(it, "2222") == null && !it.substringAfter('/').startsWith("dorroto-") }
        .map { (name, instances) ->
            Row(name, up = instances.values.count { down -> !down }, instances = instances.size)
        }

    data class Row(val name: String, val up: Int, val instances: Int)

    companion object {
        /// ssh gets 2222 when it is free; everything else gets the first
        /// free port from 8000 up.
        fun suggestPort(name: String, taken: Set<Int>): Int {
            // Example: "h/ssh" with 2222 taken starts at 8000; if 8000 and 8001 are also taken, it
            // returns 8002.
            val base = if (name.substringAfter('/') == "ssh" && 2222 !in taken) 2222 else 8000
            var port = base
            while (port in taken) port++
            return port
        }
    }
}
