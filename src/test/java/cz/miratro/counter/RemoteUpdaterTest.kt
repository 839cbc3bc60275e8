/*
 * Checks state reporting, the install-permission prompt and installer results, with no download.
 * result() broadcasts to CounterUpdateReceiver with command_id 7 and target_code 2 as extras. It
 * then runs the main looper, so the receiver has acted before the next assertion. State is
 * compared as exact JSON, so field order and defaults count.
 */
package cz.miratro.counter

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import cz.miratro.counter.Device.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteUpdaterTest {
    private fun status() = RemoteUpdater.state(app).getString("status")

    private fun result(status: Int, action: String = Device.RESULT_ACTION, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, CounterUpdateReceiver::class.java).setAction(action)
            .putExtra("command_id", 7L).putExtra("target_code", 2L)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "aborted")
            .apply(extras))
        Device.idle()
    }

    /**
     * Each test starts with installs disallowed, so install_permission reads false in the expected
     * JSON.
     */
    @Before
    fun disallowInstalls() = Device.allowInstalls(false)

    @Test
    fun reportsStateBeforeAnyCommand() {
        assertEquals("""{"status":"idle","command_id":0,"target_version_code":0,"message":"","install_permission":false}""",
            RemoteUpdater.state(app).toString())
        Device.allowInstalls()
        assertTrue(RemoteUpdater.state(app).getBoolean("install_permission"))
        // The running app starts at versionCode 1, below the target 2 that result() sends.
        assertEquals(1L, RemoteUpdater.currentVersionCode(app))
    }

    @Test
    fun opensInstallPermissionOnlyWhileInstallsAreNotAllowed() {
        assertFalse(RemoteUpdater.canInstall(app))
        RemoteUpdater.openInstallPermission(app)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:cz.miratro.counter", settings.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        Device.allowInstalls()
        assertTrue(RemoteUpdater.canInstall(app))
        RemoteUpdater.openInstallPermission(app)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun takesTheInstallersResultThroughTheReceiver() {
        result(PackageInstaller.STATUS_SUCCESS)
        assertEquals("installed", status())
        // This status carries a confirmation intent in EXTRA_INTENT, which is expected to start as
        // a new task.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm.install")) }
        assertEquals("pending_user_action", status())
        val confirm = shadowOf(app).nextStartedActivity
        assertEquals("confirm.install", confirm.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        // The message joins the numeric status, 3 for STATUS_FAILURE_ABORTED, with
        // EXTRA_STATUS_MESSAGE. command_id and target stay 0 despite the extras.
        assertEquals("""{"status":"install_failed","command_id":0,"target_version_code":0,"message":"status=3 aborted","install_permission":false}""",
            RemoteUpdater.state(app).toString())
        // A broadcast with another action is expected to be ignored.
        result(PackageInstaller.STATUS_SUCCESS, action = "cz.miratro.counter.OTHER")
        assertEquals("install_failed", status())
    }

    @Test
    fun confirmsAnUpdateOnceAfterLaunchAtTheTarget() {
        result(PackageInstaller.STATUS_SUCCESS)
        val acks = mutableListOf<Long>()
        RemoteUpdater.recoverAfterLaunch(app) { acks += it }
        // At versionCode 1 target 2 is not reached, so there is no ack yet.
        assertEquals(emptyList<Long>(), acks)
        Device.launchAt(2)
        RemoteUpdater.recoverAfterLaunch(app) { acks += it }
        RemoteUpdater.recoverAfterLaunch(app) { acks += it }
        // Two calls at versionCode 2 give a single ack of 7, so confirmation happens once.
        assertEquals(listOf(7L), acks)
        assertEquals("""{"status":"installed","command_id":0,"target_version_code":0,"message":"new version confirmed after launch","install_permission":false}""",
            RemoteUpdater.state(app).toString())
    }
}
