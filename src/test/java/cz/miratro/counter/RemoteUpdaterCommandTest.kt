/*
 * Sends JSON update commands through handleCommand against an HTTPS host that serves counter-2.apk
 * from a temporary folder. Every ack is recorded in acks. Background downloads are awaited through
 * Device.awaitUpdate. failure() expects status failed and returns the message, so each rejection
 * is checked by its exact exception text.
 */
package cz.miratro.counter

import android.content.pm.PackageInstaller
import cz.miratro.counter.Device.app
import cz.miratro.counter.stubs.UpdateHost
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class RemoteUpdaterCommandTest {
    @get:Rule
    val served = TemporaryFolder()
    private lateinit var host: UpdateHost
    private val acks = mutableListOf<Long>()
    /**
     * The fixed seed keeps the bytes stable. 1,000,001 bytes is one more than the 1,000,000-byte
     * file that is expected to be refused as too small.
     */
    private val apk = Random(2).nextBytes(1_000_001)

    @Before
    fun start() {
        host = UpdateHost(served.root)
        Device.allowInstalls()
    }

    @After
    fun stop() = host.close()

    private fun serve(bytes: ByteArray) = host.url("counter-2.apk").also { File(served.root, "counter-2.apk").writeBytes(bytes) }

    /**
     * The defaults serve the APK with its correct hash, so each test overrides only the field it
     * wants wrong.
     */
    private fun send(id: Long, versionCode: Long, url: String = serve(apk), sha256: String = sha256(apk)) =
        RemoteUpdater.handleCommand(app, id, JSONObject().put("version", "2.0").put("version_code", versionCode)
            .put("url", url).put("sha256", sha256)) { acks += it }

    private fun failure(id: Long, url: String = serve(apk), sha256: String = sha256(apk)): String {
        send(id, 2, url, sha256)
        val state = Device.awaitUpdate(id)
        assertEquals("failed", state.getString("status"))
        return state.getString("message")
    }

    @Test
    fun runsAnUpdateCommand() {
        Device.archive(2, "2.0")
        // Upper-case hex must still be accepted, so the hash comparison ignores case.
        send(5, 2, sha256 = sha256(apk).uppercase())
        assertEquals("install_committed", Device.awaitUpdate(5).getString("status"))
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single().sessionId
        assertArrayEquals(apk, Shadow.extract<RecordingSession>(installer.openSession(session)).written.toByteArray())
        // The cached download is expected to be deleted once it has been written to the session.
        assertFalse(File(app.cacheDir, "counter-update-2.apk").exists())
        Device.deliverInstallResult(session, PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", RemoteUpdater.state(app).getString("status"))
        Device.launchAt(2)
        RemoteUpdater.recoverAfterLaunch(app) { acks += it }
        assertEquals(listOf(5L), acks)
    }

    @Test
    fun acksATargetThatIsNotNewerAtOnce() {
        // Target 1 equals the running versionCode, so the command is acked at once and the state
        // stays idle.
        send(1, 1)
        assertEquals(listOf(1L), acks)
        assertEquals("idle", RemoteUpdater.state(app).getString("status"))
    }

    @Test
    fun waitsForInstallPermissionWithoutAck() {
        Device.allowInstalls(false)
        // Without install permission the command waits in permission_required and is not acked.
        send(1, 2)
        assertEquals("permission_required", RemoteUpdater.state(app).getString("status"))
        assertEquals(emptyList<Long>(), acks)
    }

    @Test
    fun refusesAnInvalidShaAndUrlsOffTheUpdateHost() {
        assertEquals("IllegalArgumentException: invalid sha256", failure(1, sha256 = "abc"))
        val url = serve(apk)
        // Each variant changes one part of the URL: scheme, host or path prefix. Distinct ids 2 to
        // 4 keep awaitUpdate from matching the previous failure.
        for ((id, offHost) in listOf(url.replace("https:", "http:"), url.replace("updates.example", "localhost"),
                url.replace("/counter-download/", "/other/")).withIndex()) {
            assertEquals("IllegalArgumentException: update URL rejected", failure(2L + id, offHost))
        }
    }

    @Test
    fun rejectsASmallOrAlteredDownload() {
        val small = ByteArray(1_000_000)
        assertEquals("IllegalArgumentException: APK too small", failure(1, serve(small), sha256(small)))
        // The real APK is served but the hash given is the small file's, so the hash check must
        // fail.
        assertEquals("IllegalArgumentException: sha mismatch", failure(2, sha256 = sha256(small)))
        assertFalse(File(app.cacheDir, "counter-update-2.apk").exists())
    }

    @Test
    fun rejectsAnArchiveThatDiffers() {
        val archives = listOf<Pair<String, () -> Unit>>(
            "package" to { Device.archive(2, "2.0", packageName = "cz.miratro.other") },
            "versionCode" to { Device.archive(2, "2.0", versionCode = 3) },
            "versionName" to { Device.archive(2, "2.1") },
            "signer" to { Device.archive(2, "2.0", signer = "bad0") })
        for ((id, archive) in archives.withIndex()) {
            // Re-registers the archive info with one field changed; the message names that field.
            archive.second()
            assertEquals("IllegalArgumentException: ${archive.first} mismatch", failure(1L + id))
        }
    }
}
