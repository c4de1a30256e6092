package xyz.dorroto.android

/// Thrown instead of starting when there are no DNS servers to write.
class NoDnsException : Exception("No DNS server on this network")
