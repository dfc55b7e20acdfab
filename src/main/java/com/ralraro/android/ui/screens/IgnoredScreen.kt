/*
 * Lists the profiles the user has hidden from Discover and lets each one be restored. A reload
 * counter keys the load effect. Each successful unignore bumps it, which fetches the whole list
 * again, so a restored profile leaves the list only after the server's new list arrives. A failed
 * load is swallowed and keeps the previous list, but still marks loading as done.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.ralraro.android.data.IgnoreIn
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.ink

/** Profiles the user has hidden from Discover, each of which can be restored. */
@Composable
fun IgnoredScreen(nav: NavHostController) {
    val run = apiRunner()
    val toast = LocalToast.current
    var items by remember { mutableStateOf<List<Profile>>(emptyList()) }
    // Holds back the empty-state banner until the first load has finished, so the initial empty
    // list isn't mistaken for "no one ignored".
    var loaded by remember { mutableStateOf(false) }
    // Its value carries no meaning; only a change matters, because a change restarts the load
    // effect below.
    var reload by remember { mutableStateOf(0) }

    // loaded is set after the try, so it turns true on failure as well; a first-load error then
    // shows the empty banner.
    LaunchedEffect(reload) { try { items = Repository.api.ignoredProfiles() } catch (e: Exception) {}; loaded = true }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Ignored profiles", "People you've hidden from Discover")
            Spacer(Modifier.height(10.dp))
            // Pops back to the previous destination; the settings tab it came from reloads its own
            // data when shown again.
            DsButton("← Back", kind = BtnKind.Ghost) { nav.popBackStack() }
            Spacer(Modifier.height(6.dp))

            // Only after loading, so the banner reflects a finished fetch rather than the starting
            // empty list.
            if (loaded && items.isEmpty()) Banner("You haven't ignored anyone.", BannerKind.Info)

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items.forEach { p ->
                    DsCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Avatar(p.name, Repository.photoUrl(p.photo_uri), size = 48)
                            Spacer(Modifier.width(12.dp))
                            Text(p.name ?: "Someone", Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(10.dp))
                        DsButton("Unignore", kind = BtnKind.Secondary) {
                            run {
                                // If this throws, the rest of the block is skipped: no toast, no
                                // reload, and the profile stays listed.
                                Repository.api.unignoreProfile(IgnoreIn(p.id))
                                // The name fallback here is "They", unlike the "Someone" used in
                                // the row above.
                                toast("${p.name ?: "They"} can show up in Discover again")
                                // Bumping the counter refetches the whole list rather than
                                // removing the one item locally.
                                reload++
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}
