package xyz.dorroto.android

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress

/// The DNS servers the engine is given, since it cannot read Android's own resolver.
object Dns {
    /// The `resolv.conf` text for [servers], or null when there is none.
    fun conf(servers: List<InetAddress>): String? =
        if (servers.isEmpty()) null
        else servers.joinToString("") { "nameserver ${it.hostAddress}\n" }

    /// The active network's DNS servers; empty when there is no network.
    fun servers(ctx: Context): List<InetAddress> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        return cm.getLinkProperties(cm.activeNetwork)?.dnsServers ?: emptyList()
    }
}
