/*
 * Wraps a CallManager as a no-argument function whose each invocation rejects the call.
 */
package com.ellevik.mangochat.ui.screens.call

import com.ellevik.mangochat.call.CallManager

private class IncomingRejectCall(private val callManager: CallManager) : () -> Unit {
    override fun invoke() {
        callManager.rejectCall()
    }
}
