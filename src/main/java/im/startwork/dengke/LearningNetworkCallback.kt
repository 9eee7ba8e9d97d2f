/*
 * Sends dengkeNetworkChanged events to the page, but only while this callback is the activity's
 * networkObserver. It remembers the latest available network, starting from the active one, and
 * only losing that network reports offline. Losing some other network sends nothing.
 */
package im.startwork.dengke

import android.net.ConnectivityManager
import android.net.Network

class LearningNetworkCallback(
    manager: ConnectivityManager,
    private val activity: MainActivity
) : ConnectivityManager.NetworkCallback() {
    private var defaultNetwork = manager.activeNetwork

    fun publish(available: Boolean) {
        if (activity.networkObserver === this) {
            activity.page.sendEvent("dengkeNetworkChanged", mapOf("available" to available))
        }
    }

    override fun onAvailable(network: Network) {
        defaultNetwork = network
        publish(true)
    }

    override fun onLost(network: Network) {
        if (network != defaultNetwork) return
        defaultNetwork = null
        publish(false)
    }
}
