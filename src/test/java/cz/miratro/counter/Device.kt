package cz.miratro.counter

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's part, played through Robolectric's shadows: install permission, the main thread, a relaunch. */
object Device {
    const val RESULT_ACTION = "cz.miratro.counter.UPDATE_RESULT"
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(app.packageManager)

    /** Robolectric keeps this across tests, so each test that relies on it sets it. */
    fun allowInstalls(allowed: Boolean = true) = packages.setCanRequestPackageInstalls(allowed)

    fun launchAt(versionCode: Long) {
        packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = versionCode
    }

    /** Runs what the main thread has queued, such as broadcasts to CounterUpdateReceiver. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

}
