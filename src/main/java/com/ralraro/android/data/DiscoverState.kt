package com.ralraro.android.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable search filters and results for the discovery screen.
 */
object DiscoverState {
    /**
     * Compose state in a singleton, so readers recompose on change and the values persist across
     * screens.
     */
    var intentionLabel by mutableStateOf("Any intention")
    var genderLabel by mutableStateOf("Any gender")
    var nameQuery by mutableStateOf("")
    var radiusKm by mutableStateOf(50f)
    var minScore by mutableStateOf(0f)
    var results by mutableStateOf<List<Profile>>(emptyList())
    var searched by mutableStateOf(false)
    var expanded by mutableStateOf(true)

    /** Restores the filters and results to their defaults; [expanded] is left as is. */
    fun reset() {
        // Must match the initial values above, or reset leaves a different state than a fresh
        // start.
        intentionLabel = "Any intention"
        genderLabel = "Any gender"
        nameQuery = ""
        radiusKm = 50f
        minScore = 0f
        results = emptyList()
        searched = false
    }
}
