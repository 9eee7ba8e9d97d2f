package im.startwork.dengke

/**
 * Adding a constant forces updates to every exhaustive when over it.
 */
enum class ResultOutcome {
    REPEATED_MISTAKE,
    UNANSWERED_MAKEUP,
    CORRECTED,
    FIRST_CORRECT,
}
