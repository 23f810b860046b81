/*
 * Adapts a CallManager to a plain () -> Unit callback that ends the call on invocation.
 */
package com.ellevik.mangochat.ui.screens.call

import com.ellevik.mangochat.call.CallManager

private class OutgoingEndCall(private val callManager: CallManager) : () -> Unit {
    override fun invoke() {
        callManager.endCall()
    }
}
