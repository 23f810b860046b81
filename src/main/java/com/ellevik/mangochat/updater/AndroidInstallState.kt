/*
 * The states of an app update install: idle, downloading with progress, ready to install, or
 * failed with a message.
 */
package com.ellevik.mangochat.updater

sealed interface AndroidInstallState {
    data object Idle : AndroidInstallState
    data class Downloading(val progress: Float) : AndroidInstallState
    data object ReadyToInstall : AndroidInstallState
    data class Failed(val message: String) : AndroidInstallState
}
