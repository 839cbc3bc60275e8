/*
 * Runs the whole flow once and prints each step. Two readings are queued, taken and removed in a
 * LocalReadingQueue. An update command for versionCode 2 is then served over HTTPS, downloaded and
 * committed. The installer's success goes back through CounterUpdateReceiver, and a relaunch at
 * versionCode 2 should produce the command's ack.
 */
package cz.miratro.counter

import android.content.pm.PackageInstaller
import cz.miratro.counter.Device.app
import cz.miratro.counter.stubs.UpdateHost
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, run with `mvn -B test -Dtest=CounterExample`: calls the app's parts as the
 * rest of the app does, plays the device's part through Robolectric, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class CounterExample {
    @get:Rule
    val served = TemporaryFolder()

    @Test
    fun run() {
        LocalReadingQueue(app).use { queue ->
            queue.add("water", 1_765_000_000, 12.5, 95, 1)
            queue.add("gas", 1_765_000_060, 3.25, 90, 2)
            println("queued: ${queue.count()}")
            val taken = queue.take()
            println("taken: $taken")
            // Removes by id only the items just taken, so the next count drops by exactly that
            // many.
            queue.remove(taken.map { it.id })
            println("queued after remove: ${queue.count()}")
        }
        println("state: ${RemoteUpdater.state(app)}")
        Device.allowInstalls()
        // Registers the archive info for target 2, signed like the running app, so that the
        // package, version and signer checks see matching values.
        Device.archive(2, "2.0")
        val apk = Random.nextBytes(1_500_000)
        File(served.root, "counter-2.apk").writeBytes(apk)
        UpdateHost(served.root).use { host ->
            val command = JSONObject().put("version", "2.0").put("version_code", 2)
                .put("url", host.url("counter-2.apk")).put("sha256", sha256(apk))
            // handleCommand returns before the download ends, so the next line polls until command
            // 42 is committed or failed.
            RemoteUpdater.handleCommand(app, 42, command) { println("ack: $it") }
            println("after the command: ${Device.awaitUpdate(42)}")
        }
        // single() holds because this run commits exactly one installer session.
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        Device.deliverInstallResult(session, PackageInstaller.STATUS_SUCCESS)
        println("after the installer's result: ${RemoteUpdater.state(app)}")
        // Sets the running versionCode to the target, as a relaunch after the install would;
        // recoverAfterLaunch acks only then.
        Device.launchAt(2)
        val acks = mutableListOf<Long>()
        RemoteUpdater.recoverAfterLaunch(app) { acks += it }
        println("acks after a launch at versionCode 2: $acks")
        println("state: ${RemoteUpdater.state(app)}")
    }
}
