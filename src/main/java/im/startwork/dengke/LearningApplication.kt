/*
 * Installs `LearningAnalytics` with the application instance when the process starts.
 */
package im.startwork.dengke

import android.app.Application

class LearningApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LearningAnalytics.install(this)
    }
}
