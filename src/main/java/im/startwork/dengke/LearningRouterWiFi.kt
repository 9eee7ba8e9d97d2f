/*
 * Reports the phone's Wi-Fi state to a setup page and, on Android 10 and later, asks the system to
 * join a router's setup access point so local requests can be bound to it. joinSetupNetwork checks
 * the name, the passphrase asset and the permission, then registers a callback whose handlers act
 * only while it is still the one held in setupRequest. releaseSetupNetwork clears that state and
 * unregisters the callback. read walks its gates in order (Wi-Fi off, location permission,
 * location services) before building the connected payload.
 */
package im.startwork.dengke

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.provider.Settings
import java.net.Inet4Address
import org.json.JSONObject

/**
 * Owns the Android permission, system gates, and Wi-Fi routing required by the
 * learning router setup page. A Wi-Fi selection NetworkRequest intentionally
 * carries no internet capability and selects a setup AP.
 */
class LearningRouterWiFi(private val activity: MainActivity) {
  private val fine = "android.permission.ACCESS_FINE_LOCATION"
  private val manualSetup = "请在系统 Wi-Fi 设置中连接路由器，再回到这里查找。"
  private val stored by lazy {
    activity.getSharedPreferences("router_wifi", Context.MODE_PRIVATE)
  }
  /**
   * Holds the callback of the request in flight; each callback compares itself to this field, so
   * events from a replaced or released request are ignored.
   */
  private var setupRequest: ConnectivityManager.NetworkCallback? = null
  private var setupName = ""
  /**
   * Written by callbacks on the main looper; volatile so that readers on other threads see the
   * latest network or null.
   */
  @Volatile
  private var setupNetwork: Network? = null

  private val connectivity get() =
    activity.getSystemService(ConnectivityManager::class.java)

  /**
   * Counts only networks with Wi-Fi transport that are not VPNs; a network with no capabilities
   * returns false.
   */
  private fun isWiFi(network: Network): Boolean {
    val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
  }

  /**
   * Picks, in order, the joined setup network, then the active network if it is Wi-Fi, then the
   * only Wi-Fi network. For example, two Wi-Fi networks and a cellular active network give null.
   */
  fun networkForLocalRequest(): Network? {
    setupNetwork?.let { return it }
    val active = connectivity.activeNetwork
    if (active != null && isWiFi(active)) return active
    // Only use a Wi-Fi network when exactly one qualifies; do not guess
    // between several of them.
    var wifi: Network? = null
    var count = 0
    connectivity.allNetworks.forEach {
      if (isWiFi(it)) {
        count += 1
        wifi = it
      }
    }
    return if (count == 1) wifi else null
  }

  private fun joinSetupNetworkFail(done: (JSONObject) -> Unit, message: String) {
    done(JSONObject().put("message", message))
  }

  fun joinSetupNetwork(
    prompt: Boolean,
    name: String,
    done: (JSONObject) -> Unit,
    ask: (Array<String>) -> Unit,
  ) {
    if (Build.VERSION.SDK_INT < 29) {
      // Before Android 10 there is no WifiNetworkSpecifier, so the AP has to be
      // picked manually.
      joinSetupNetworkFail(done, manualSetup)
      return
    }
    // An empty name matches any SSID with the prefix. A given name must match exactly:
    // "DDT-Setup-A1B2" passes, while "DDT-Setup-a1b2" fails on the lowercase letters.
    if (
      name.isNotEmpty() &&
        !name.matches(Regex("DDT-Setup-[0-9A-Z]{4}"))
    ) {
      joinSetupNetworkFail(done, manualSetup)
      return
    }
    // A repeat call for the same name while a network is held reports success without issuing a
    // new request.
    if (setupNetwork != null && setupName == name) {
      done(JSONObject().put("ok", true))
      return
    }
    val key = runCatching {
      activity.assets
        .open("router-setup-passphrase.txt")
        .bufferedReader()
        .use { it.readText().trim('\r', '\n') }
    }.getOrNull()
    // Enforces the WPA2 passphrase rule of 8 to 63 printable ASCII characters; a missing or
    // unreadable asset gives null and also falls back to manual setup.
    if (key == null || key.length !in 8..63 || key.any { it.code !in 32..126 }) {
      joinSetupNetworkFail(done, manualSetup)
      return
    }
    val permission = if (Build.VERSION.SDK_INT >= 33) {
      "android.permission.NEARBY_WIFI_DEVICES"
    } else {
      fine
    }
    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      // With prompt set, only ask is called and done is left uncalled on this path.
      if (prompt) {
        ask(
          if (permission == fine) {
            arrayOf("android.permission.ACCESS_COARSE_LOCATION", fine)
          } else {
            arrayOf(permission)
          },
        )
      } else {
        joinSetupNetworkFail(done, manualSetup)
      }
      return
    }
    // Drops any earlier request first, so only one callback stays registered and the old one fails
    // the identity check.
    releaseSetupNetwork()
    val callback = object : ConnectivityManager.NetworkCallback() {
      // onAvailable can fire again after a reconnect; this flag keeps done to a single call per
      // request.
      private var reported = false
      override fun onAvailable(network: Network) {
        if (setupRequest != this) return
        setupNetwork = network
        if (!reported) {
          reported = true
          done(JSONObject().put("ok", true))
        }
      }
      override fun onUnavailable() {
        if (setupRequest != this) return
        setupRequest = null
        setupNetwork = null
        if (!reported) {
          joinSetupNetworkFail(
            done,
            "未能加入路由器的 Wi-Fi。请确认路由器已通电，或在系统 Wi-Fi 设置中手动连接。",
          )
        }
      }
      // Clears only the network and keeps the request registered, so a later onAvailable restores
      // it without calling done again.
      override fun onLost(network: Network) {
        if (setupRequest == this && setupNetwork == network) setupNetwork = null
      }
    }
    val specifier = WifiNetworkSpecifier.Builder()
      .apply {
        if (name.isEmpty()) {
          setSsidPattern(PatternMatcher("DDT-Setup-", PatternMatcher.PATTERN_PREFIX))
        } else {
          setSsid(name)
        }
        setWpa2Passphrase(key)
      }
      .build()
    // The internet capability is removed because the setup access point is not expected to provide
    // it; the default request would otherwise require it.
    val request = NetworkRequest.Builder()
      .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
      .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .setNetworkSpecifier(specifier)
      .build()
    // Set before requestNetwork so that callbacks arriving right away pass the identity check.
    setupRequest = callback
    setupName = name
    try {
      // After 30,000 ms without a match, onUnavailable fires and reports the failure.
      connectivity.requestNetwork(request, callback, Handler(Looper.getMainLooper()), 30_000)
    } catch (e: RuntimeException) {
      releaseSetupNetwork()
      joinSetupNetworkFail(done, manualSetup)
    }
  }

  /**
   * Clears the fields before unregistering so any late event fails the identity check; errors from
   * unregistering are swallowed.
   */
  fun releaseSetupNetwork() {
    val request = setupRequest
    setupRequest = null
    setupName = ""
    setupNetwork = null
    request?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
  }

  // Whether the location permission has been asked for before; a later denial
  // without rationale then means the dialog will no longer be shown.
  private var requested: Boolean
    get() = stored.getBoolean("locationAsked", false)
    set(value) = stored.edit().putBoolean("locationAsked", value).apply()

  fun permissionResult() {
    requested = true
  }

  fun read(
    request: Boolean,
    allowSettings: Boolean,
    done: (JSONObject) -> Unit,
    ask: (Array<String>) -> Unit,
  ) {
    val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)
    if (wifi.wifiState == WifiManager.WIFI_STATE_DISABLED) {
      done(status("wifiOff"))
      return
    }
    if (activity.checkSelfPermission(fine) != PackageManager.PERMISSION_GRANTED) {
      // Counts as permanent only after an earlier request, when Android no longer offers a
      // rationale.
      val permanentlyDenied = requested &&
        !activity.shouldShowRequestPermissionRationale(fine)
      // On a permanent denial, opens the app's details screen when allowed, then falls through to
      // report "settings".
      if (request && permanentlyDenied) {
        if (allowSettings) {
          activity.startActivity(
            Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.fromParts("package", activity.packageName, null),
            ),
          )
        }
      } else if (request) {
        // Android can show the system dialog more than once; only a permanent
        // denial leads to Settings.
        ask(arrayOf("android.permission.ACCESS_COARSE_LOCATION", fine))
        return
      }
      done(
        withWiFiAddress(
          status(if (permanentlyDenied) "settings" else "permission"),
        ),
      )
      return
    }
    val location = activity.getSystemService(LocationManager::class.java)
    // Before Android 9, location counts as on if either the GPS or the network provider is
    // enabled.
    val locationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      location.isLocationEnabled
    } else {
      location.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
    if (!locationEnabled) {
      if (request && allowSettings) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
      }
      done(withWiFiAddress(status("locationOff")))
      return
    }
    done(current(wifi))
  }

  /**
   * Tries each intent in turn, skips any that throws, and stops after the first that starts.
   */
  fun openSettings() {
    // Open the first settings screen that the device can show.
    for (intent in listOfNotNull(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Intent(Settings.Panel.ACTION_WIFI)
      } else {
        null
      },
      Intent(Settings.ACTION_WIFI_SETTINGS),
      Intent(Settings.ACTION_WIRELESS_SETTINGS),
    )) {
      try {
        activity.startActivity(intent)
      } catch (e: Exception) {
        continue
      }
      break
    }
  }

  private fun current(wifi: WifiManager): JSONObject {
    val info = wifi.connectionInfo ?: return status("unavailable")
    // Only a fully associated connection is reported; a connection still authenticating reads as
    // unavailable.
    if (info.supplicantState != SupplicantState.COMPLETED) return status("unavailable")
    val ssid = info.ssid
      ?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" }
      ?.removeSurrounding("\"")
      ?.takeIf { it.isNotEmpty() }
      ?: return withWiFiAddress(status("unavailable"))
    val payload = status("connected").put("ssid", ssid)
    val host = info.ipAddress
    if (host != 0) {
      payload.put("ip", (0..3).joinToString(".") { byte ->
        ((host ushr (byte * 8)) and 0xff).toString()
      })
    }
    return payload
  }

  /**
   * Adds an ip only when the chosen network has exactly one IPv4 address; with none, several or no
   * network, the payload is returned unchanged.
   */
  private fun withWiFiAddress(payload: JSONObject): JSONObject {
    val address = networkForLocalRequest()
      ?.let { connectivity.getLinkProperties(it)?.linkAddresses.orEmpty() }
      ?.map { it.address }
      ?.filterIsInstance<Inet4Address>()
      ?.singleOrNull()
      ?.hostAddress
      ?: return payload
    return payload.put("ip", address)
  }

  /**
   * Every reply carries a "state" key; the other fields are added on top of it.
   */
  private fun status(value: String) = JSONObject().put("state", value)
}
