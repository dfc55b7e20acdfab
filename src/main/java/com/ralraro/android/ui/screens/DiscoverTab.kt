/*
 * Draws the discover tab: a filter panel whose values all live in DiscoverState rather than in
 * composition, a Search button that turns them into one search call, and the returned profiles.
 * Intention options are fetched once on entry and shown by label. Labels are mapped back to codes
 * only at search time. A search that returns stores the results, marks the state as searched and
 * collapses the panel, while Reset clears the state and reopens the panel. Each result row opens
 * the full profile, and its break banner reuses availabilityLabel through a Preview built from the
 * profile.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.IntentionOut
import com.ralraro.android.data.Preview
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.components.Pill
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.brand
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.line
import com.ralraro.android.ui.theme.muted

/** Discover tab: search filters (kept in [DiscoverState]) and the matching profiles. */
@Composable
internal fun DiscoverTab(nav: NavHostController) {
    val run = apiRunner()
    var intentions by remember { mutableStateOf<List<IntentionOut>>(emptyList()) }
    // If this fails, intentions stays empty, so only "Any intention" is offered and no intention
    // filter can be sent.
    LaunchedEffect(Unit) { try { intentions = Repository.api.intentions() } catch (e: Exception) {} }
    val sliderColors = SliderDefaults.colors(thumbColor = brand, activeTrackColor = brand, inactiveTrackColor = line)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Discover", "Find people nearby")
            Spacer(Modifier.height(10.dp))
            if (DiscoverState.expanded) {
                // "Any intention" is prepended here and has no entry in intentions, which is how
                // it later maps to no code.
                DsDropdown("Intention", DiscoverState.intentionLabel, listOf("Any intention") + intentions.map { it.label }) {
                    DiscoverState.intentionLabel = it
                }
                Spacer(Modifier.height(8.dp))
                // SetupScreen's genders, minus "Prefer not to say", which makes no sense as a filter.
                DsDropdown("Gender", DiscoverState.genderLabel, listOf("Any gender", "Female", "Male", "Non-binary")) {
                    DiscoverState.genderLabel = it
                }
                Spacer(Modifier.height(8.dp))
                DsField(DiscoverState.nameQuery, { DiscoverState.nameQuery = it }, "Name (optional)")
                Spacer(Modifier.height(12.dp))
                // toInt truncates, so 12.7 shows as "Within 12 km" while the unrounded 12.7 is
                // what gets sent.
                Text("Within ${DiscoverState.radiusKm.toInt()} km", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Continuous range of 1 to 200 km; the value goes straight into DiscoverState on
                // every drag.
                Slider(DiscoverState.radiusKm, { DiscoverState.radiusKm = it }, valueRange = 1f..200f, colors = sliderColors)
                Text("Minimum score ${DiscoverState.minScore.toInt()}%", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A minimum of 0 means no score filter; see the search call below.
                Slider(DiscoverState.minScore, { DiscoverState.minScore = it }, valueRange = 0f..100f, colors = sliderColors)
                Spacer(Modifier.height(10.dp))
                DsButton("Search") {
                    // Worked example: intention "Any intention", score 0.6, radius 25.0, gender
                    // "Female", name "  " gives intention null (no label match), minScore null
                    // (0.6 truncates to 0), radiusKm 25.0, gender "Female", name null (blank after
                    // trim).
                    run {
                        // "Any …" labels match nothing here, so they are sent as null (no filter).
                        DiscoverState.results = Repository.api.search(
                            intention = intentions.find { it.label == DiscoverState.intentionLabel }?.code,
                            minScore = DiscoverState.minScore.toInt().takeIf { it > 0 },
                            radiusKm = DiscoverState.radiusKm.toDouble(),
                            gender = DiscoverState.genderLabel.takeIf { it != "Any gender" },
                            name = DiscoverState.nameQuery.trim().ifBlank { null },
                        )
                        // Reached only if the search call returned without throwing, so a failed
                        // search leaves the previous results and keeps the panel open.
                        DiscoverState.searched = true
                        DiscoverState.expanded = false
                    }
                }
            } else {
                DsButton("Change filters", kind = BtnKind.Ghost) { DiscoverState.expanded = true }
            }
            // expanded is set after reset, so the filter panel is open afterwards whatever reset
            // leaves in it.
            DsButton("Reset", kind = BtnKind.Ghost) { DiscoverState.reset(); DiscoverState.expanded = true }
            Spacer(Modifier.height(10.dp))

            // Gated on searched so that the empty list before any search shows no "no one matches"
            // banner.
            if (DiscoverState.searched && DiscoverState.results.isEmpty()) {
                Banner("No one matches these filters yet. Try a wider radius or fewer filters.", BannerKind.Info)
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each row navigates by profile id only; the full profile screen loads its own
                // data.
                DiscoverState.results.forEach { p -> DiscoverRow(p) { nav.navigate("fullProfile/${p.id}") } }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun DiscoverRow(p: Profile, onOpen: () -> Unit) {
    DsCard {
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(p.name, Repository.photoUrl(p.photo_uri), size = 56)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A null age is dropped: "Someone, 29" with an age, and just "Someone" without
                    // one.
                    Text(
                        listOfNotNull(p.name ?: "Someone", p.age?.toString()).joinToString(", "),
                        color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    )
                    // Truncates, so 0.8 shows "0 km away"; the line is absent when the distance is
                    // null.
                    p.distance_km?.let { Text("${it.toInt()} km away", color = muted, fontSize = 12.sp) }
                }
                p.intention?.let { Pill(it, BannerKind.Info) }
            }
            // Search results are full profiles; availabilityLabel reads the break fields of a Preview.
            availabilityLabel(Preview(id = p.id, name = p.name, on_break = p.state == "on_break", break_days = p.break_days))
                ?.let { (text, kind) ->
                    Spacer(Modifier.height(8.dp))
                    // The Preview's on_break is true only when state is exactly "on_break".
                    Banner(text, kind)
                }
        }
    }
}
