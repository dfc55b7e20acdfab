/*
 * Pairs each tab with a display label and a filled Material icon; the Search entry is labelled
 * Discover, so a constant's name and shown text can differ.
 */
package com.ralraro.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(val label: String, val icon: ImageVector) {
    Profile("Profile", Icons.Filled.Person),
    Search("Discover", Icons.Filled.Search),
    Connections("Connections", Icons.Filled.Favorite),
    Settings("Settings", Icons.Filled.Settings)
}
