package com.ellevik.mangochat.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Preferences file that [SessionManager] keeps the token and user in. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "mangochat_session")
