package cz.miratro.counter

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller

/** The device's part, played through Robolectric's shadows: install permission, signers, the installer's result, a relaunch. */
object Device {
    const val RESULT_ACTION = "cz.miratro.counter.UPDATE_RESULT"
    const val SIGNER = "c0ffee"
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(app.packageManager)

    /** Robolectric keeps this across tests, so each test that relies on it sets it. */
    fun allowInstalls(allowed: Boolean = true) = packages.setCanRequestPackageInstalls(allowed)

    fun launchAt(versionCode: Long) {
        packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = versionCode
    }

    private fun signedBy(certificate: String) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

    /** What the package manager reads from the APK downloaded for [target], while the app runs signed by [SIGNER]. */
    fun archive(target: Long, versionName: String, versionCode: Long = target,
                packageName: String = app.packageName, signer: String = SIGNER) {
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(SIGNER)
        packages.setPackageArchiveInfo(File(app.cacheDir, "counter-update-$target.apk").path, PackageInfo().also {
            it.packageName = packageName
            it.longVersionCode = versionCode
            it.versionName = versionName
            it.signingInfo = signedBy(signer)
        })
    }

    /** Runs what the main thread has queued, such as broadcasts to CounterUpdateReceiver. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Sends the installer's status for a session through the PendingIntent that the app gave it. */
    fun deliverInstallResult(sessionId: Int, status: Int) {
        val callback = Intent(app, CounterUpdateReceiver::class.java).setAction(RESULT_ACTION)
        PendingIntent.getBroadcast(app, sessionId, callback, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        idle()
    }

    private val updating = RemoteUpdater::class.java.getDeclaredField("busy")
        .apply { isAccessible = true }.get(RemoteUpdater) as AtomicBoolean

    /** Waits, ten seconds at most, until the download thread is done with [commandId]; returns the state. */
    fun awaitUpdate(commandId: Long): JSONObject {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            val state = RemoteUpdater.state(app)
            val done = state.getLong("command_id") == commandId &&
                state.getString("status") in setOf("install_committed", "failed") && !updating.get()
            if (done || System.currentTimeMillis() > until) return state
            Thread.sleep(10)
        }
    }
}

/** The sha256 that an update command gives for [bytes], in lower-case hex. */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** An installer session that keeps what the app writes into it, where Robolectric's own drops it. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    val written = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written
}
