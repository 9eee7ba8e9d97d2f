/*
 * Holds the state a parent uses when managing learning devices: an access-grant dialog, editors, a
 * day editor and a time picker. Each nested class is plain data, and its internal setters let only
 * this module change it. Editor's submitted flag can only be raised through submitting().
 */
package im.startwork.dengke

class LearningParentDevices {
    private var day = 0
    private lateinit var deviceID: String

    class AllowDialog(internal val scope: String, internal val page: String, internal val deviceID: String?, val title: String, deviceName: String?) {
        /**
         * With a null deviceID the text covers every points-redeemable device, otherwise only this
         * one. It also says a grant extends any running grant and costs no points.
         */
        val message = (if (deviceID == null) "所有「积分可兑换」的设备" else "这台设备") + "马上可以上网，到时自动断开；已经在放行的，接着原来的时间往后算。不扣孩子的积分，也不占兑换额度；可上网时段之外同样放行。"
        /**
         * A null deviceName leaves the quoted name out of the title.
         */
        val customTitle = if (deviceName == null) "放行多久？" else "放行「$deviceName」多久？"
        var minutes = ""
            internal set
        var custom = false
            internal set
        var problem = ""
            internal set
    }

    class Editor(val kind: EditorKind, internal val scope: String, internal val original: String) {
        var expanded = false
            internal set
        var deviceKind = ""
            internal set
        var mergeSource = ""
            internal set
        var submitted = false
            /**
             * Only submitting() sets this, and nothing here resets it to false.
             */
            private set
        val wifi get() = kind == EditorKind.WiFi
        /**
         * Every kind except RouterName is shown as a sheet, for example WiFi and DeviceMerge.
         */
        val sheet get() = kind != EditorKind.RouterName
        internal fun submitting() { submitted = true }
    }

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
