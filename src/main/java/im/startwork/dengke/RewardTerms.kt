/*
 * The price and the time of a reward offer for one quantity, as rewardTerms works them out: cost
 * is the points it takes, minutes the time it grants (0 for an offer that grants no time).
 */
package im.startwork.dengke

data class RewardTerms(val cost: Long, val minutes: Long)
