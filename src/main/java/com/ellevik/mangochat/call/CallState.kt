/*
 * Models the call lifecycle as one sealed set: Idle carries no data, while Outgoing, Incoming and
 * Active each carry a chat id, call id, call type and peer name.
 */
package com.ellevik.mangochat.call

/**
 * Call state observed by [CallService].
 */
sealed interface CallState {
    data object Idle : CallState

    data class Outgoing(
        val chatId: String,
        val callId: String,
        val callType: String,
        val peerName: String,
    ) : CallState

    data class Incoming(
        val chatId: String,
        val callId: String,
        val callType: String,
        val peerName: String,
    ) : CallState

    data class Active(
        val chatId: String,
        val callId: String,
        val callType: String,
        val peerName: String,
    ) : CallState
}
