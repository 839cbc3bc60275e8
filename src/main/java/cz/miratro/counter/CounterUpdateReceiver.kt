/*
 * Passes every broadcast this receiver gets, with its context and intent unchanged, to
 * RemoteUpdater.handleInstallResult.
 */
package cz.miratro.counter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CounterUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        RemoteUpdater.handleInstallResult(context, intent)
    }
}
