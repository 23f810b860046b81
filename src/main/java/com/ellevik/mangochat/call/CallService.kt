/*
 * Keeps a foreground service alive for a call and drives its notification from the call manager's
 * state. onCreate starts a main-thread collector that reposts the notification for Incoming,
 * Outgoing and Active states and stops the service on Idle. onStartCommand posts a notification
 * from the current state right away, so each foreground start is answered even before the
 * collector emits. Callers launch through the companion's start or ensure and end through stop.
 * onDestroy cancels the collector and removes the call notification.
 */
package com.ellevik.mangochat.call

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ellevik.mangochat.MangoChatApp
import com.ellevik.mangochat.notifications.CallNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service (type phoneCall on API 29+) for an ongoing call.
 *
 * Its notification follows the call manager's state; the service stops itself
 * once the state returns to Idle.
 */
class CallService : Service() {

    /**
     * The SupervisorJob on Main keeps collection on the main thread, and onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val container = (application as MangoChatApp).container

        scope.launch {
            // Every posted state reuses NOTIF_ID, so a change from Incoming to Active replaces the
            // notification instead of adding a second one.
            container.callManager.state.collect { callState ->
                when (callState) {
                    is CallState.Incoming -> {
                        startForegroundCompat(
                            CallNotification.buildIncoming(
                                this@CallService,
                                callState.peerName,
                                callState.callType,
                            ),
                        )
                    }
                    is CallState.Outgoing -> {
                        startForegroundCompat(CallNotification.buildOngoing(this@CallService, callState.peerName))
                    }
                    is CallState.Active -> {
                        startForegroundCompat(CallNotification.buildOngoing(this@CallService, callState.peerName))
                    }
                    is CallState.Idle -> {
                        // stopSelf leads to onDestroy, which cancels this collector and the
                        // notification.
                        stopSelf()
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (application as MangoChatApp).container
        val currentState = container.callManager.state.value

        // Even in Idle, the service first goes to the foreground with an ongoing notification that
        // has an empty peer name, and only then stops.
        if (currentState is CallState.Idle) {
            // A foreground start must reach startForeground even when the call has already ended.
            startForegroundCompat(buildNotification(currentState))
            stopSelf()
            return START_NOT_STICKY
        }

        startForegroundCompat(buildNotification(currentState))
        // START_STICKY lets the system recreate the service. onCreate then attaches a fresh
        // collector to the current state.
        return START_STICKY
    }

    private fun buildNotification(callState: CallState): Notification {
        return when (callState) {
            is CallState.Incoming -> CallNotification.buildIncoming(
                this, callState.peerName, callState.callType,
            )
            is CallState.Active -> CallNotification.buildOngoing(this, callState.peerName)
            is CallState.Outgoing -> CallNotification.buildOngoing(this, callState.peerName)
            is CallState.Idle -> CallNotification.buildOngoing(this, "")
        }
    }

    /**
     * Below API 29 the type is 0. Any exception from startForeground is only logged, so
     * onStartCommand still returns normally.
     */
    private fun startForegroundCompat(notification: Notification) {
        try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            } else 0
            ServiceCompat.startForeground(this, NOTIF_ID, notification, type)
        } catch (e: Exception) {
            Log.w("MangoChat", "startForeground failed: ${e.message}")
        }
    }

    override fun onDestroy() {
        scope.cancel()
        CallNotification.cancel(this)
        super.onDestroy()
    }

    companion object {
        /**
         * This single id is shared by the incoming and ongoing notifications.
         */
        private const val NOTIF_ID = 1000
        const val ACTION_NOTIFY = "mangochat.callservice.notify"

        fun start(context: android.content.Context) {
            val intent = Intent(context, CallService::class.java).setAction(ACTION_NOTIFY)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * This builds the same intent as start, with the same foreground-start call.
         */
        fun ensure(context: android.content.Context) {
            val intent = Intent(context, CallService::class.java).setAction(ACTION_NOTIFY)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: android.content.Context) {
            // runCatching discards any exception that stopService throws.
            runCatching {
                context.stopService(Intent(context, CallService::class.java))
            }
        }
    }
}
