package com.ellevik.mangochat.notifications

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether any activity of the app is started, taken from the process lifecycle.
 * False until [init] runs and the first activity starts.
 */
object AppForegroundState {
    private val state = MutableStateFlow(false)
    val isForegroundFlow: StateFlow<Boolean> = state.asStateFlow()

    fun isForeground(): Boolean = state.value

    /** Call once on the main thread, from Application.onCreate. */
    fun init() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { state.value = true }
            override fun onStop(owner: LifecycleOwner) { state.value = false }
        })
    }
}
