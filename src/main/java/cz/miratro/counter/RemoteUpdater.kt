/*
 * Tracks and performs self-updates of this app in response to remote commands. A command passes
 * through handleCommand, which acknowledges outdated targets or hands newer ones to a single
 * background worker. That worker downloads the APK, checks its SHA-256, package name, version and
 * signer, and commits it through a PackageInstaller session. Progress lives in one private
 * preferences file that state() reports, and the keys command_id and target_code carry a pending
 * install across the app restart. handleInstallResult and recoverAfterLaunch finish the flow from
 * the installer callback or from the next launch, whichever comes first.
 */
package cz.miratro.counter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object RemoteUpdater {
    private const val PREFS = "counter_remote_update"
    private const val CALLBACK_ACTION = "cz.miratro.counter.UPDATE_RESULT"
    /**
     * 150 MiB, i.e. 157,286,400 bytes, applied both to the declared Content-Length and to the
     * bytes actually streamed.
     */
    private const val MAX_BYTES = 150L * 1024L * 1024L
    /**
     * One worker thread plus the busy flag means at most one download or install runs at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)

    fun canInstall(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermission(context: Context) {
        // Before Android O there is no per-app install permission to grant, so nothing is opened
        // and the call returns silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()) return
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun state(context: Context): JSONObject {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys fall back to status "idle", zero ids and an empty message, so a fresh
        // install still reports a complete object.
        return JSONObject()
            .put("status", p.getString("status", "idle"))
            .put("command_id", p.getLong("command_id", 0))
            .put("target_version_code", p.getLong("target_code", 0))
            .put("message", p.getString("message", "") ?: "")
            .put("install_permission", canInstall(context))
    }

    fun currentVersionCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    // Confirms a pending update once the app runs with the target version.
    fun recoverAfterLaunch(context: Context, ack: (Long) -> Unit) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val command = p.getLong("command_id", 0)
        val target = p.getLong("target_code", 0)
        // For example, with target 42 stored and the running build at 42 or higher, the command is
        // marked installed and acknowledged. A zero in either key means nothing is pending.
        if (command > 0 && target > 0 && currentVersionCode(context) >= target) {
            setState(context, "installed", command, target, "new version confirmed after launch")
            ack(command)
            // The keys are cleared only after ack, so a later launch does not confirm the same
            // command twice.
            p.edit().remove("command_id").remove("target_code").apply()
        }
    }

    fun handleCommand(context: Context, commandId: Long, payload: JSONObject, ack: (Long) -> Unit) {
        val version = payload.optString("version", "")
        val targetCode = payload.optLong("version_code", 0)
        val url = payload.optString("url", "")
        val sha256 = payload.optString("sha256", "").lowercase()
        // A missing or non-numeric version_code reads as 0 and is always at or below the current
        // code. Such a command, like any downgrade or same-version command, is acknowledged
        // without any download.
        if (targetCode <= currentVersionCode(context)) {
            ack(commandId)
            return
        }
        // The command is left unacknowledged here, so it can be delivered again once the user has
        // allowed installs.
        if (!canInstall(context)) {
            setState(context, "permission_required", commandId, targetCode, "allow app installs once on device")
            return
        }
        // If another update is already running, this command is dropped without an ack or a state
        // change.
        if (!busy.compareAndSet(false, true)) return
        executor.execute {
            try {
                performUpdate(context, commandId, version, targetCode, url, sha256)
            } catch (error: Throwable) {
                // Any exception from the download, verification or install stage ends up here as
                // status "failed", with the message cut to 180 characters.
                setState(context, "failed", commandId, targetCode,
                    "${error.javaClass.simpleName}: ${error.message}".take(180))
            } finally {
                busy.set(false)
            }
        }
    }

    private fun performUpdate(
        context: Context,
        commandId: Long,
        version: String,
        targetCode: Long,
        urlText: String,
        expectedSha: String
    ) {
        // The expected hash must already be 64 lowercase hex characters. handleCommand lowercases
        // it, so uppercase input still passes.
        require(expectedSha.matches(Regex("^[0-9a-f]{64}$"))) { "invalid sha256" }
        val url = URL(urlText)
        // Only HTTPS downloads from the update host's download path are accepted.
        require(url.protocol == "https" && url.host == "updates.example" &&
            url.path.startsWith("/counter-download/")) { "update URL rejected" }
        setState(context, "downloading", commandId, targetCode, "v$version")
        // The cache file is named by target code, and any leftover file from an earlier attempt is
        // removed first.
        val apk = File(context.cacheDir, "counter-update-$targetCode.apk")
        if (apk.exists()) apk.delete()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 60_000
            // With redirects off, the bytes can only come from the URL checked above. Any 3xx
            // response then fails the HTTP_OK check.
            instanceFollowRedirects = false
            useCaches = false
        }
        try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "download HTTP ${connection.responseCode}" }
            val declared = connection.contentLengthLong
            // An unknown length (-1) is allowed here. The running total inside the copy loop still
            // enforces the limit.
            require(declared <= 0 || declared <= MAX_BYTES) { "APK too large" }
            var total = 0L
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } >= 0) {
                        total += read
                        require(total <= MAX_BYTES) { "APK too large" }
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Bodies of 1,000,000 bytes or fewer are rejected as not a plausible APK.
            require(total > 1_000_000L) { "APK too small" }
        } finally {
            connection.disconnect()
        }
        // The hash is taken over the complete written file, after the connection is closed.
        val actualSha = sha256(apk)
        if (actualSha != expectedSha) {
            apk.delete()
            throw IllegalArgumentException("sha mismatch")
        }
        // Verification runs only after the hash matched, so the package parser reads only bytes
        // that have the announced digest.
        verifyApk(context, apk, version, targetCode)
        setState(context, "verified", commandId, targetCode, "v$version")
        install(context, apk, commandId, targetCode, version)
    }

    @Suppress("DEPRECATION")
    private fun packageInfo(context: Context, path: String? = null): PackageInfo {
        // On P and later the signing-certificate flag fills signingInfo, and older releases fill
        // the signatures array instead. signer() reads whichever one matches.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES
        val packageManager = context.packageManager
        return if (path == null) packageManager.getPackageInfo(context.packageName, flags)
        else packageManager.getPackageArchiveInfo(path, flags)
            ?: error("cannot inspect APK")
    }

    private fun PackageInfo.code(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else @Suppress("DEPRECATION") versionCode.toLong()
    }

    private fun signer(info: PackageInfo): String {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") info.signatures
        // Only the first signer of each package is compared, as the SHA-256 of its encoded
        // certificate.
        val first = signatures?.firstOrNull() ?: error("missing signer")
        val digest = MessageDigest.getInstance("SHA-256").digest(first.toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun verifyApk(context: Context, apk: File, version: String, versionCode: Long) {
        val archive = packageInfo(context, apk.absolutePath)
        val installed = packageInfo(context)
        require(archive.packageName == context.packageName) { "package mismatch" }
        require(archive.code() == versionCode) { "versionCode mismatch" }
        require((archive.versionName ?: "") == version) { "versionName mismatch" }
        // The downloaded APK must carry the same first-signer fingerprint as the running app.
        require(signer(archive) == signer(installed)) { "signer mismatch" }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buffer).also { read = it } >= 0) digest.update(buffer, 0, read)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun install(context: Context, apk: File, commandId: Long, targetCode: Long, version: String) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later this asks to update without a prompt. The system can still answer
                // with STATUS_PENDING_USER_ACTION, which handleInstallResult handles.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            try {
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // fsync makes the staged APK durable before the session is committed.
                        session.fsync(output)
                    }
                }
            } catch (error: Throwable) {
                // A session that cannot be written is abandoned so its staged bytes do not stay.
                session.abandon()
                throw error
            }
            val callback = Intent(context, CounterUpdateReceiver::class.java).apply {
                action = CALLBACK_ACTION
                putExtra("command_id", commandId)
                putExtra("target_code", targetCode)
                putExtra("version", version)
            }
            // On S and later a PendingIntent must declare its mutability. It has to be mutable so
            // the installer can add its status extras.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as request code gives each session its own PendingIntent.
            // Without it, FLAG_UPDATE_CURRENT would merge the extras of different sessions.
            val pending = PendingIntent.getBroadcast(
                context, sessionId, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or mutable
            )
            // These keys are written before commit because a successful install replaces the
            // running app. Then only recoverAfterLaunch may get to confirm the command.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("command_id", commandId)
                .putLong("target_code", targetCode)
                .apply()
            setState(context, "install_committed", commandId, targetCode, "v$version session=$sessionId")
            session.commit(pending.intentSender)
        }
        // The session already holds its own copy of the APK, so the cache file is no longer
        // needed.
        apk.delete()
    }

    fun handleInstallResult(context: Context, intent: Intent) {
        if (intent.action != CALLBACK_ACTION) return
        val commandId = intent.getLongExtra("command_id", 0)
        val targetCode = intent.getLongExtra("target_code", 0)
        // If no status extra is present, it is treated as a failure and falls to the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                setState(context, "pending_user_action", commandId, targetCode, message)
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                }
            }
            // The pending keys remain after success, so recoverAfterLaunch can still acknowledge
            // the command on the next start.
            PackageInstaller.STATUS_SUCCESS -> setState(context, "installed", commandId, targetCode,
                "PackageInstaller success")
            else -> {
                setState(context, "install_failed", commandId, targetCode, "status=$status $message")
                // After a failure the keys are removed so recoverAfterLaunch will not confirm this
                // command later.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove("command_id").remove("target_code").apply()
            }
        }
    }

    private fun setState(context: Context, status: String, commandId: Long,
                         targetCode: Long, message: String) {
        // Every state change rewrites command_id and target_code too. Those are the same keys
        // recoverAfterLaunch checks, so a stored failure with a reached target still counts as
        // installed after launch.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("status", status)
            .putLong("command_id", commandId)
            .putLong("target_code", targetCode)
            .putString("message", message.take(180))
            .apply()
    }
}
