/*
 * Keeps a foreground download service running while background downloading is enabled, by both
 * starting and binding it. setEnabled reports through ready whether a binder was obtained. It
 * calls ended when a bound service later goes away. close unbinds and stops the service. Each
 * connection first checks that it is still the current one, so callbacks from a replaced or closed
 * connection are ignored.
 */
package im.startwork.dengke

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

internal class LearningCourseDownloadBackground(context: Context) {
  private val app = context.applicationContext
  private val serviceIntent = Intent(app, LearningCourseDownloadService::class.java)
  /**
   * connection is set from the bind request until close. binder is set only after
   * onServiceConnected.
   */
  private var connection: ServiceConnection? = null
  private var binder: LearningCourseDownloadService.DownloadBinder? = null

  fun setEnabled(enabled: Boolean, ended: () -> Unit, ready: (Boolean) -> Unit) {
    if (!enabled) {
      close()
      ready(false)
      return
    }
    if (connection != null) {
      // A repeated enable while a connection is pending gets false right away. The first call's
      // ready and ended stay in effect, and this call's callbacks are never installed.
      ready(binder != null)
      return
    }
    val value = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName, service: IBinder) {
        if (connection !== this) {
          return
        }
        val download = service as LearningCourseDownloadService.DownloadBinder
        binder = download
        // The service's end hook is routed through failed, which calls ended because binder is
        // already set.
        download.ended = { failed() }
        ready(true)
      }

      override fun onNullBinding(name: ComponentName) = failed()

      override fun onBindingDied(name: ComponentName) = failed()

      override fun onServiceDisconnected(name: ComponentName) = failed()

      // A lost connection after binding ends the download; before binding it means the service never became ready.
      private fun failed() {
        if (connection !== this) {
          return
        }
        val active = binder != null
        // close clears connection first, so any callback arriving during or after it fails the
        // identity check.
        close()
        if (active) {
          ended()
        } else {
          ready(false)
        }
      }
    }
    connection = value
    // Exceptions from starting or binding are turned into false. The result is bindService's
    // return value.
    val started = runCatching {
      app.startForegroundService(serviceIntent)
      app.bindService(serviceIntent, value, Context.BIND_AUTO_CREATE)
    }.getOrDefault(false)
    if (!started) {
      // Clearing connection before stopping makes later callbacks from this connection no-ops.
      connection = null
      app.stopService(serviceIntent)
      ready(false)
    }
  }

  fun close() {
    val value = connection
    connection = null
    binder?.ended = null
    binder = null
    if (value != null) {
      app.unbindService(value)
      app.stopService(serviceIntent)
    }
  }
}
