/*
 * Value type joining an owner and a title to an image media state.
 */
package im.startwork.dengke

data class CourseImagePreview(val owner: String, val title: String, val image: ImageMediaState)
