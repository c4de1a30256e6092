package xyz.dorroto.android

/**
 * Hints match on substrings of the full output, so a change to dorroto's wording stops a match
 * without any error.
 */
object JoinHint {
    /// Shown when the relay enrolled the phone but it did not join the organisation.
    const val PARTIAL = "The relay enrolled this phone, but it is not in your organisation. " +
        "On your Mac: dorroto machines add <new name> --group <group>, then paste the new code " +
        "here (or the same code again within its 15 minutes)."

    /// A hint for a known failure anywhere in the join output, or null.
    fun of(output: String): String? =
        if ("outside the issuer's policy" in output)
            "Your organisation needs a group on the code. On your Mac: dorroto machines add <new " +
            "name> --group <group>, then paste the new code here."
        else null
}
