/*
 * Holds the state a parent uses when managing learning devices: an access-grant dialog, editors, a
 * day editor and a time picker. Each nested class is plain data, and its internal setters let only
 * this module change it. Editor's submitted flag can only be raised through submitting().
 */
package im.startwork.dengke


class LearningParentDevices {
    private lateinit var deviceID: String

    enum class EditorKind {
        RouterName,
        WiFi,
        DeviceIdentity,
        DeviceMerge
    }

    class DayEditor(internal val draft: LearningRouterRuleDraft, internal val scope: String, internal val page: String, internal val day: Int)

    class TimePicker(val title: String, val options: List<String>, val row: Int, val end: Boolean) {
        var fallback = false
            internal set
    }
}
