/*
 * For tests only: gives a family a course of its own, as a member family that made and published
 * it would have; the service stand-in sells no membership, so it never makes one by itself.
 */
package im.startwork.dengke.server

/** Makes the shipped course [courseID] the own published course of the family signed in with [phone]. */
fun LearningServiceStandIn.giveOwnCourse(phone: String, courseID: String) {
    synchronized(this) { accountsByPhone.getValue(phone).courseShares.owned.add(courseID) }
}
