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

/**
 * The outcome's short name in the score card's legend. Mistakes still to be made up read as
 * waiting while a makeup is allowed and no score is awaited, otherwise as wrong.
 */
fun ResultOutcome.label(canMakeup: Boolean, awaitingScore: Boolean): String = when (this) {
    ResultOutcome.FIRST_CORRECT -> "首次答对"
    ResultOutcome.CORRECTED -> "补答答对"
    ResultOutcome.REPEATED_MISTAKE -> "仍答错"
    ResultOutcome.UNANSWERED_MAKEUP -> if (canMakeup && !awaitingScore) "待补答" else "答错"
}
