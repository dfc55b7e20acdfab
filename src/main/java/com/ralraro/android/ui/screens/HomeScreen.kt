/*
 * Builds the signed-in home: a bottom bar switches tabs, and the chosen tab fills the space above
 * it. The choice is saved as the enum's name, so it survives navigation away and back. The
 * Connections item carries a badge from NotificationCenter's count. The profile tab loads the
 * user's profile and links to the photo, selfie and edit routes. The settings tab loads the
 * selfie-visibility setting, changes it through the server and links to the ignored profiles list.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.data.SettingsIn
import com.ralraro.android.data.SettingsResp
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.components.VerifiedBadge
import com.ralraro.android.ui.enc
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.muted
import com.ralraro.android.ui.theme.panel
import com.ralraro.android.ui.theme.surface2

/** Signed-in home: the selected tab's content above a bottom navigation bar. */
@Composable
fun HomeScreen(nav: NavHostController) {
    // Saved by name so the tab survives a trip to another destination and back.
    var selected by rememberSaveable { mutableStateOf(Tab.Profile.name) }
    // valueOf throws on an unknown name; selected is only ever set to Tab.Profile.name or an
    // entry's own name, so it always resolves.
    val tab = Tab.valueOf(selected)
    // Reading intValue during composition subscribes this screen, so the badge recomposes whenever
    // the count changes.
    val unread = NotificationCenter.connections.intValue
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = brandDark, selectedTextColor = brandDark, indicatorColor = surface2,
        unselectedIconColor = muted, unselectedTextColor = muted,
    )

    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the tab all the height left after the navigation bar, so long tabs
        // scroll instead of pushing the bar off screen.
        Box(Modifier.weight(1f)) {
            // Only the selected tab is in composition; switching away drops its remembered state,
            // and coming back reloads it.
            when (tab) {
                Tab.Profile -> ProfileTab(nav)
                Tab.Search -> DiscoverTab(nav)
                Tab.Connections -> ConnectionsTab(nav)
                Tab.Settings -> SettingsTab(nav)
            }
        }
        // The app Scaffold already pads for the system bars, so no extra insets here.
        NavigationBar(containerColor = panel, windowInsets = WindowInsets(0, 0, 0, 0)) {
            // Bar items follow the enum's declaration order; adding an entry adds an item and
            // needs a matching branch in the when above.
            Tab.entries.forEach { t ->
                NavigationBarItem(
                    selected = t == tab,
                    onClick = {
                        selected = t.name
                    },
                    icon = {
                        if (t == Tab.Connections && unread > 0) {
                            // The badge appears only on Connections and only for a positive count,
                            // for example "3".
                            BadgedBox(badge = { Badge { Text("$unread") } }) { Icon(t.icon, contentDescription = null) }
                        } else {
                            // Icons have no content description; each item's name reaches the user
                            // through its text label.
                            Icon(t.icon, contentDescription = null)
                        }
                    },
                    label = { Text(t.label) },
                    colors = itemColors,
                )
            }
        }
    }
}

@Composable
private fun ProfileTab(nav: NavHostController) {
    // Null while loading and after a failed load; both cases show the loading banner below.
    var profile by remember { mutableStateOf<Profile?>(null) }
    // Runs each time the tab is composed, so returning from edit/selfie shows fresh data.
    LaunchedEffect(Unit) { try { profile = Repository.api.myProfile() } catch (e: Exception) {} }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Your profile", "How others see you today")
            Spacer(Modifier.height(10.dp))
            // Returning from the Column lambda ends drawing at the banner, so nothing past this
            // line runs without a profile.
            val p = profile ?: kotlin.run { Banner("Loading profile…", BannerKind.Info); return@Column }

            val url = Repository.photoUrl(p.photo_uri)
            // With no photo URL the avatar isn't clickable; otherwise the photo route receives the
            // encoded URL as one path segment.
            Avatar(p.name, url, size = 120, onClick = url?.let { { nav.navigate("photo/" + enc(it)) } })
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Null parts are dropped: "Ana, 30", "Ana", or just "30" when the name is missing.
                Text(listOfNotNull(p.name, p.age?.toString()).joinToString(", "),
                    color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // The badge is tied to state being exactly "verified", not to a separate flag.
                if (p.state == "verified") { Spacer(Modifier.width(8.dp)); VerifiedBadge() }
            }
            if (p.state == "on_break") {
                Spacer(Modifier.height(10.dp))
                // Example: break_days 3 gives "You're on a break · 3 days left."; null gives
                // "You're on a break.".
                val days = p.break_days?.let { " · $it days left" } ?: ""
                Banner("You're on a break$days.", BannerKind.Warn)
            }
            Spacer(Modifier.height(10.dp))
            RatingChips(p)
            Spacer(Modifier.height(4.dp))
            RatingLegend()
            Spacer(Modifier.height(14.dp))
            ProfileAttributes(p)
            Spacer(Modifier.height(14.dp))
            DsButton("Today's selfie", onClick = { nav.navigate("dailyCapture") })
            Spacer(Modifier.height(10.dp))
            DsButton("Edit profile", kind = BtnKind.Secondary, onClick = { nav.navigate("setup") })
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun SettingsTab(nav: NavHostController) {
    val run = apiRunner()
    val toast = LocalToast.current
    // Null means loading or a failed load; after a failure the loading banner stays up, because
    // nothing retries.
    var settings by remember { mutableStateOf<SettingsResp?>(null) }
    LaunchedEffect(Unit) { try { settings = Repository.api.getSettings() } catch (e: Exception) {} }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Settings", "Choose what your connections see")
            Spacer(Modifier.height(10.dp))
            val s = settings
            if (s == null) {
                Banner("Loading settings…", BannerKind.Info)
            } else {
                DsCard {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Show my daily selfie to connections", color = ink, fontSize = 15.sp,
                            modifier = Modifier.weight(1f))
                        // checked comes from the server copy, so a tap doesn't move the switch. It
                        // flips only when updateSettings returns and settings is replaced.
                        Switch(
                            checked = s.selfie_visible_to_connections,
                            onCheckedChange = { v ->
                                run {
                                    // The switch follows the server's answer, not the tap.
                                    val r = Repository.api.updateSettings(SettingsIn(v))
                                    // Replacing the whole object redraws the switch from the
                                    // server's value, even if that differs from what was tapped.
                                    settings = r
                                    // The toast reads the returned value, so it states what the
                                    // server actually saved.
                                    toast(if (r.selfie_visible_to_connections) "Connections can see your daily selfie"
                                          else "Your daily selfie is hidden from connections")
                                }
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Opens the separate ignored-profiles screen, where hidden profiles are listed and
            // restored.
            DsButton("Ignored profiles", kind = BtnKind.Secondary, onClick = { nav.navigate("ignored") })
            Spacer(Modifier.height(30.dp))
        }
    }
}
