/*
 * Shows one membership prompt tied to the reward owner current at show time; answer and sync
 * discard it once a newer notice or a different owner replaces it.
 */
package im.startwork.dengke

class ChallengeMembershipPrompt(private val model: LearningController) {
    var notice: LearningNotice? = null
        private set

    private var owner = ""

    fun show(courseEntry: Boolean = false) {
        owner = model.rewardOwner
        val prefix = if (courseEntry) "开通后，你就可以学这门课了。" else "开通后，你就可以参加计分挑战了。"
        notice = LearningNotice(
            prefix + "\n\n如不满意，30 天会员付款后 7 天内、年度和创始 3 年会员付款后 14 天内可申请无理由全额退款，每位学员限一次。",
            "请家长开通会员",
            "请家长开通",
            "继续逛逛"
        )
        model.parentChanged()
    }

    fun answer(expected: LearningNotice, open: Boolean) {
        // The identity check ignores answers to a notice that was already replaced or cleared.
        if (notice !== expected) return
        notice = null
        // Membership opens only if the owner still matches the one recorded at show time.
        if (open && owner == model.rewardOwner) model.parent.enter(startsInMembership = true)
        model.parentChanged()
    }

    fun sync() {
        if (owner != model.rewardOwner) notice = null
    }
}
