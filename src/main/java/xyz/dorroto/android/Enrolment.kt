package xyz.dorroto.android

/// What this phone is enrolled as: nothing, at the relay only, or in an organisation.
enum class Enrolment { NONE, RELAY, ORG }
