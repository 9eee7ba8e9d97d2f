/*
 * Lists the root pages; settle accepts only indices within it.
 */
@file:JvmName("LearningParentPagingKt")

package im.startwork.dengke

val parentRootPages = listOf("library", "rewards", "settings")
