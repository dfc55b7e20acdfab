package com.ralraro.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Keyed by file, so every caller shares one DataStore per file. A second instance on the same file
 * would conflict with the first.
 */
private val stores = mutableMapOf<File, DataStore<Preferences>>()

/** The app's preferences store; one DataStore per file for the whole process, as DataStore requires. */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(stores) {
        // Built from applicationContext so any Context yields the same path and the same map key.
        val file = File(applicationContext.filesDir, "datastore/ralraro.preferences_pb")
        stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } }
    }
