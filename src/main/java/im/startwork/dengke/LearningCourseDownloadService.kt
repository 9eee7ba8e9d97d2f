/*
 * A foreground service that shows an ongoing low-importance notification while downloads run. Both
 * start and bind call enterForeground, and the foreground flag means it only does work once per
 * instance. onBind returns the binder only after foreground entry succeeds, so a refusal reaches
 * the client as a null binding. Timeout and destroy both call binder.end, which runs the client's
 * ended hook at most once.
 */
package im.startwork.dengke

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

internal class LearningCourseDownloadService : Service() {
  private val binder = DownloadBinder()
  private var foreground = false

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!enterForeground()) {
      stopSelf(startId)
    }
    // The service is not recreated after the system kills it.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent): IBinder? {
    if (!enterForeground()) return null
    return binder
  }

  private fun enterForeground(): Boolean {
    if (foreground) return true
    val manager = getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(
      NotificationChannel("course_download", "课程下载", NotificationManager.IMPORTANCE_LOW),
    )
    // Without a launch intent, the notification has no tap action.
    val open = packageManager.getLaunchIntentForPackage(packageName)
    val opening =
      open?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_IMMUTABLE,
        )
      }
    val notification =
      Notification.Builder(this, "course_download")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("正在下载课程")
        .setContentIntent(opening)
        .setOngoing(true)
        .build()
    // If the system refuses a foreground start with either exception, this returns false instead
    // of crashing. The caller then stops or refuses the binding.
    return try {
      startForeground(741, notification)
      foreground = true
      true
    } catch (e: IllegalStateException) {
      false
    } catch (e: SecurityException) {
      false
    }
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    foreground = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    binder.end()
    stopSelf()
  }

  override fun onDestroy() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    binder.end()
    super.onDestroy()
  }

  class DownloadBinder : Binder() {
    var ended: (() -> Unit)? = null

    /**
     * The hook is cleared before it is invoked, so a second end call, such as timeout followed by
     * destroy, does nothing.
     */
    fun end() {
      val value = ended
      ended = null
      value?.invoke()
    }
  }
}
