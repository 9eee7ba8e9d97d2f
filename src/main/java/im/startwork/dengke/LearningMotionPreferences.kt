/*
 * Tells a callback whether the system animator duration scale is zero. start registers an observer
 * on the main looper and publishes at once, and stop unregisters it and forgets the last value, so
 * the next start reports again. Values are delivered only while the object is active and only when
 * they differ from the last one sent.
 */
package im.startwork.dengke

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class LearningMotionPreferences(
    context: Context,
    private val changed: (Boolean) -> Unit,
) {
    private val resolver = context.applicationContext.contentResolver
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            publish()
        }
    }
    private var active = false
    private var registered = false
    private var previous: Boolean? = null

    fun read(): Boolean = try {
        // A missing setting reads as 1, so only an explicit zero counts.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (e: SecurityException) {
        false
    }

    fun start() {
        if (active) return
        active = true
        try {
            resolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer,
            )
            // If registration is refused, start still publishes the current value once, and stop
            // later skips unregistering.
            registered = true
        } catch (e: SecurityException) {
        }
        publish()
    }

    fun stop() {
        active = false
        if (registered) resolver.unregisterContentObserver(observer)
        registered = false
        previous = null
    }

    private fun publish() {
        if (!active) return
        val value = read()
        if (previous == value) return
        previous = value
        changed(value)
    }
}
