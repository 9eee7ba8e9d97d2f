/*
 * Callback that makes the given devices object run changed() when invoked.
 */
package im.startwork.dengke

private class LearningParentDevicesBinding4(private val devices: LearningParentDevices) : () -> Unit {
    override fun invoke() {
        devices.changed()
    }
}
