package xyz.dorroto.android

// One event of a running forward, such as "open" or "close".
class ForwardEvent(val event: String)
