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
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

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
    activity.getSystemService(ConnectivityManager::class.java)!!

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

  private fun joinSetupNetworkFail(done: (org.json.JSONObject) -> Unit, message: String) {
    done(org.json.JSONObject().put("message", message))
  }

  fun joinSetupNetwork(
    prompt: Boolean,
    name: String,
    done: (org.json.JSONObject) -> Unit,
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
      done(org.json.JSONObject().put("ok", true))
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
          done(org.json.JSONObject().put("ok", true))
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
    done: (org.json.JSONObject) -> Unit,
    ask: (Array<String>) -> Unit,
  ) {
    val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)!!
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
    val location = activity.getSystemService(LocationManager::class.java)!!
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

  private fun current(wifi: WifiManager): org.json.JSONObject {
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
  private fun withWiFiAddress(payload: org.json.JSONObject): org.json.JSONObject {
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
  private fun status(value: String) = org.json.JSONObject().put("state", value)
}

/*
 * Checks the Wi-Fi name and password typed for a router, builds the JSON messages that carry them,
 * and reads the router's JSON state to summarize its networks and find this phone among its
 * devices. The validators return a message to show, or null when the input can be sent. Callers
 * run them before building the uplink or the `setWiFi` command. Name limits count UTF-8 bytes of
 * the trimmed name, and both validators share one too-long message. Device lookups return null
 * unless exactly one entry matches.
 */
internal const val routerWiFiNameTooLong = "名称太长了，中文最多 10 个字，英文和数字最多 32 个。"

internal fun routerWiFiProblem(name: String, password: String): String? = when {
    name.trim().isEmpty() -> "请填写 Wi-Fi 名称。"
    // The cap is on UTF-8 bytes, not characters. Ten Chinese characters take 30 bytes and pass,
    // while eleven take 33 and fail.
    name.trim().encodeToByteArray().size > 32 -> routerWiFiNameTooLong
    password.length < 8 -> "密码至少 8 位。"
    else -> if (password.length in 8..63 && password.all { it.code <= 0x7F && !it.isWhitespace() }) null else "密码只能用英文、数字和符号，最多 63 位。"
}

/// The typed Wi-Fi name with leading and trailing whitespace removed.
internal fun routerHiddenWiFiName(typed: String): String = typed.trim()

/// Same name limits as `routerWiFiProblem`, minus the password requirement: an empty password means an open
/// network, and an entered password must be 8-63 bytes. A failure is a message to show; null means send it as is.
internal fun routerHiddenWiFiProblem(name: String, password: String): String? {
    val trimmed = routerHiddenWiFiName(name)
    return when {
        trimmed.isEmpty() -> "请填写 Wi-Fi 名称。"
        trimmed.encodeToByteArray().size > 32 -> routerWiFiNameTooLong
        // Unlike the regular validator, this counts bytes and allows non-ASCII characters.
        // `8..<64` is the same range as 8..63.
        password.isNotEmpty() && password.encodeToByteArray().size !in 8..<64 -> "密码是 8 到 63 位；没有密码的 Wi-Fi 留空。"
        else -> null
    }
}

/// The uplink message carrying the Wi-Fi details; `hidden` is only sent when true.
internal fun routerWiFiUplink(name: String, password: String, hidden: Boolean): JSONObject =
    obj(
        "wifi" to obj("name" to name, "password" to password).also {
            // The key is left out entirely when false, not sent as false.
            if (hidden) {
                it.put("hidden", true)
            }
        },
    )

/// Whether the router's capabilities list advertises Wi-Fi band control.
internal fun routerSupportsWiFiBands(router: JSONObject): Boolean = "wifiBands" in router.strings("capabilities")

/// Whether the router runs separate 2.4G and 5G networks.
internal fun routerWiFiSplit(router: JSONObject): Boolean = router.opt("wifiSplit") == true

/// Where this phone sits among the router's devices, if its MAC matches exactly one of them.
internal fun routerLocalHere(router: JSONObject, identity: JSONObject): RouterHere? {
    val device = identity.optJSONObject("device") ?: return null
    val mac = device.optString("mac")
    if (mac.isEmpty()) return null
    // A device with no listed addresses falls back to its id as the address. Matching ignores
    // case, so "AA:BB" matches "aa:bb".
    val matching = router.objects("devices").filter { listed ->
        listed.strings("addresses").ifEmpty { listOf(listed.optString("id")) }.any { it.equals(mac, ignoreCase = true) }
    }
    // No match or several matches both give null rather than a guess.
    if (matching.size != 1) return null
    // Online state and reason come from the identity's own device record.
    val id = matching.first().optString("id")
    if (id.isEmpty()) return null
    // Only an explicit `online: false` counts as offline; a missing flag does not. The version is
    // kept only when it is a number.
    return RouterHere(
        deviceID = id,
        offline = device.opt("online") == false,
        reason = (device.opt("reason") as? String).orEmpty(),
        appliedVersion = (identity.opt("appliedVersion") as? Number)?.toLong(),
    )
}

/// The id of the router's device entry for this phone, found by the IP the phone has on the router's Wi-Fi.
/// null when the router is offline or was reset, Wi-Fi is off, the phone is on another network, the IP is
/// unknown, or not exactly one online device carries it.
internal fun routerCurrentDeviceID(router: JSONObject, wifi: JSONObject): String? {
    // Nothing to match while the router is offline or reset, or Wi-Fi is off.
    if (!router.optBoolean("online") || routerWasReset(router) || wifi.optString("state") == "wifiOff") return null
    // A known SSID must be the router's own network, or its 5G network when the bands are split.
    val network = wifi.optString("ssid")
    // An empty SSID is treated as unknown and is not rejected. Only a known SSID that matches
    // neither router name returns null.
    if (network.isNotEmpty() && network != router.optString("wifiName") &&
        !(routerWiFiSplit(router) && network == router.optString("wifiName5g"))
    ) return null
    // The `return` inside `ifEmpty` exits the whole function with null when the IP is empty.
    val ip = wifi.optString("ip").ifEmpty { return null }
    // Offline devices are ignored. Two online devices with the same IP, or a matching device with
    // an empty id, give null.
    return router.objects("devices").singleOrNull { it.optBoolean("online") && it.optString("ip") == ip }?.optString("id")?.takeIf { it.isNotEmpty() }
}

/// The default 5G name: the given name plus the suffix, with the name shortened by whole characters until the
/// result fits within the byte cap.
private const val routerWiFi5gSuffix = "-5G"

private const val routerWiFi5gMaxBytes = 32

internal fun routerDefault5GName(name: String): String {
    var prefix = name
    // With a 30-character ASCII name, the name plus "-5G" is 33 bytes. Dropping one character
    // gives 32 bytes, which fits. An empty name yields just "-5G".
    while (prefix.isNotEmpty() && (prefix + routerWiFi5gSuffix).encodeToByteArray().size > routerWiFi5gMaxBytes) {
        // A surrogate pair such as an emoji is dropped as a whole, so no half character is left
        // behind.
        val pair = prefix.length > 1 && prefix.last().isLowSurrogate() && prefix[prefix.length - 2].isHighSurrogate()
        prefix = prefix.dropLast(if (pair) 2 else 1)
    }
    return prefix + routerWiFi5gSuffix
}

/// The Wi-Fi name for display: both names when the bands are split.
internal fun routerWiFiSummary(router: JSONObject): String =
    if (routerWiFiSplit(router)) {
        // A 5G name that is missing or not a string shows as empty after the separator.
        router.optString("wifiName") + " · " + (router.opt("wifiName5g") as? String).orEmpty()
    } else {
        router.optString("wifiName")
    }

/// Describes how the name is used on 2.4G and 5G for the combined or split setting.
internal fun routerWiFiBandDetail(combined: Boolean, name: String): String {
    // A blank name is replaced by the placeholder so the sentence still reads correctly. The 5G
    // name is derived from the same text.
    val group = name.trim().ifEmpty { "名称" }
    return if (combined) "2.4G 和 5G 用同一个名称，设备自己选" else "分成两个 Wi-Fi：2.4G 叫「$group」，5G 叫「${routerDefault5GName(group)}」"
}

/// The `setWiFi` command with the network fields and, where supported, the band choice.
internal fun routerWiFiCommand(router: JSONObject, name: String, password: String, combined: Boolean): JSONObject =
    obj("type" to "setWiFi", "name" to name.trim(), "password" to password).also { command ->
        // `split` is only sent to routers that support Wi-Fi bands
        if (routerSupportsWiFiBands(router)) command.put("split", !combined)
    }
