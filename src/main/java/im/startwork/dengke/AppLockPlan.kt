/*
 * Pairs the list of blocked entries with their scheduled relocks.
 */
package im.startwork.dengke

class AppLockPlan(val blocked: List<String>, val relocks: List<AppLockRelock>)
