/*
 * Wraps MainActivity.scanLearningDocuments as a Function3 bound to one activity instance, so it
 * can be passed wherever a request code, an intent and a result callback are expected.
 */
package im.startwork.dengke

import android.content.Intent

/** Bound reference to [MainActivity.scanLearningDocuments] on the given activity. */
internal class LearningNativeDocumentImportReference(
    private val receiver: Any,
) : Function3<Int, Intent, Function2<Int, Intent, Unit>, Unit> {
    /**
     * Casts the stored receiver back to MainActivity, so binding any other object fails here with
     * a ClassCastException.
     */
    override fun invoke(
        requestCode: Int,
        intent: Intent,
        callback: Function2<Int, Intent, Unit>,
    ) {
        (receiver as MainActivity).scanLearningDocuments(requestCode, intent, callback)
    }
}
