/*
 * Shows another user's profile, fetched by id, and lets the viewer send a connection request or
 * ignore that user. FullProfileScreen starts a fetch keyed on userId, which fills a remembered
 * profile state. Until that state is non-null, the body stops after the back button and a loading
 * banner. Once the profile loads, the screen lays out a cropped photo with a name overlay, pills,
 * rating chips, an attribute card built from AttrRow and optional about and links sections. The
 * connect and ignore callbacks pass their API calls through run, and ignoring also prunes the
 * shared DiscoverState results before popping back.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.ralraro.android.data.ConnectionRequestIn
import com.ralraro.android.data.DiscoverState
import com.ralraro.android.data.IgnoreIn
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.Pill
import com.ralraro.android.ui.components.SectionHeader
import com.ralraro.android.ui.components.VerifiedBadge
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.line
import com.ralraro.android.ui.theme.muted

/** Full profile of another user, with optional connect/ignore actions. */
@Composable
fun FullProfileScreen(nav: NavHostController, userId: String, canRequest: Boolean = true) {
    // The connect and ignore callbacks below hand their blocks to this runner, and the local name
    // run shadows the standard run function.
    val run = apiRunner()
    val toast = LocalToast.current
    // profile stays null until the fetch succeeds, and sent flips once a request goes out; both
    // live in remember, so they reset if the screen leaves composition.
    var profile by remember { mutableStateOf<Profile?>(null) }
    var sent by remember { mutableStateOf(false) }

    // Keyed on userId, so the fetch runs again if the screen is shown for a different id; a failed
    // fetch is swallowed, leaving profile null and the loading banner up with no retry.
    LaunchedEffect(userId) {
        try { profile = Repository.api.viewProfile(userId) } catch (e: Exception) { /* keep showing the loading banner */ }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            DsButton("← Back", kind = BtnKind.Ghost, onClick = { nav.popBackStack() })
            // kotlin.run is qualified because the local run hides it; returning from the Column
            // lambda skips everything below, so only the back button and banner compose while
            // profile is null.
            val p = profile ?: kotlin.run { Banner("Loading profile…", BannerKind.Info); return@Column }

            Box(
                Modifier.fillMaxWidth().height(420.dp).clip(RoundedCornerShape(6.dp)).background(line),
            ) {
                AsyncImage(
                    model = Repository.photoUrl(p.photo_uri), contentDescription = p.name,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                    contentScale = ContentScale.Crop,
                )
                // A tinted band pinned to the image's bottom edge, so the white name text stays
                // readable over any photo.
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .background(Color(0x99142A66)).padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // listOfNotNull drops missing parts, so name "Ana" with age 29 gives "Ana,
                        // 29", a null age gives "Ana", and a null name gives "29".
                        Text(listOfNotNull(p.name, p.age?.toString()).joinToString(", "),
                            color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.width(8.dp)); VerifiedBadge()
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                p.intention?.let { Pill(it, BannerKind.Info) }
                // toInt drops any fractional part, so a distance of 3.9 shows as "3 km away".
                p.distance_km?.let { Pill("${it.toInt()} km away", BannerKind.Warn) }
            }
            Spacer(Modifier.height(8.dp))
            RatingChips(p)
            Spacer(Modifier.height(4.dp))
            RatingLegend()

            Spacer(Modifier.height(14.dp))
            DsCard {
                AttrRow("Gender", p.gender)
                AttrRow("Language", p.language)
                AttrRow("Location", p.location)
                AttrRow("Intention", p.intention)
            }

            // A null or blank about text hides the whole section, header and spacer included.
            p.about?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(12.dp))
                SectionHeader("About")
                Text(it, color = ink, fontSize = 14.sp)
            }
            if (p.links.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                SectionHeader("Links")
                p.links.forEach { Text(it.url, color = brandDark, fontSize = 13.sp) }
            }

            Spacer(Modifier.height(16.dp))
            // When canRequest is false, neither action is shown.
            if (canRequest) {
                ConnectIgnoreActions(
                    sent = sent,
                    onConnect = {
                        run {
                            Repository.api.sendRequest(ConnectionRequestIn(p.id))
                            // sent is set only after sendRequest returns without throwing, so the
                            // actions reflect a request that actually went out.
                            sent = true; toast("Request sent to ${p.name ?: "this profile"}")
                        }
                    },
                    onIgnore = {
                        run {
                            Repository.api.ignoreProfile(IgnoreIn(p.id))
                            // Removing the ignored id from the shared results keeps this profile
                            // out of the discovery list the user returns to; popBackStack comes
                            // last, after the list update and toast.
                            DiscoverState.results = DiscoverState.results.filterNot { it.id == p.id }
                            toast("You won't see ${p.name ?: "this profile"} again")
                            nav.popBackStack()
                        }
                    },
                )
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun AttrRow(label: String, value: String?) {
    // A null or blank value renders nothing, not even the divider, so missing attributes leave no
    // empty rows in the card.
    if (value.isNullOrBlank()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Text(label, color = muted, fontSize = 13.sp)
        Text(value, color = ink, fontWeight = FontWeight.Bold, fontSize = 17.sp,
            modifier = Modifier.padding(top = 2.dp))
    }
    HorizontalDivider(color = line)
}
