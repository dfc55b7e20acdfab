/*
 * Shows an incoming connection request and lets the person accept or decline it, with an optional
 * comment. It loads the asker's profile once by userId, then shows their photo, name and age,
 * rating chips, legend and attributes. Both decisions run through the runner from apiRunner and
 * send the trimmed comment to Repository.api. Each then bumps connectionsRefresh, the counter the
 * connections tab watches to refetch, shows a toast and pops back. Accept then opens the new chat
 * when the reply carries a connection id.
 */
package com.ralraro.android.ui.screens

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
import com.ralraro.android.data.DecisionIn
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.connectionsRefresh
import com.ralraro.android.ui.enc
import com.ralraro.android.ui.theme.ink

/** An incoming connection request: who is asking, and accept / decline with an optional comment. */
@Composable
fun ReviewScreen(nav: NavHostController, reqId: String, userId: String, name: String) {
    // The runner wraps both decision calls below; the profile load does not use it.
    val run = apiRunner()
    val toast = LocalToast.current
    // Stays null until the load succeeds, and the UI shows a loading banner for as long as it is
    // null.
    var profile by remember { mutableStateOf<Profile?>(null) }
    var comment by remember { mutableStateOf("") }

    // Keyed on userId, so it runs again only if the route's user changes. Any exception is
    // swallowed, so a failed load leaves profile null and the "Loading profile…" banner on screen
    // for good.
    LaunchedEffect(userId) { try { profile = Repository.api.viewProfile(userId) } catch (e: Exception) {} }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Connection request", "$name wants to connect")
            Spacer(Modifier.height(10.dp))
            // profile is a delegated state var, so Kotlin cannot smart-cast it; the local copy p
            // gives a stable non-null value inside the else branch.
            val p = profile
            if (p == null) {
                Banner("Loading profile…", BannerKind.Info)
            } else {
                // The URL may be null; in that case the avatar gets no click action at all.
                val photo = Repository.photoUrl(p.photo_uri)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // onClick is a lambda only when a photo URL exists. The URL, passed through
                    // enc, becomes the argument of the photo route.
                    Avatar(p.name, photo, size = 72, onClick = photo?.let { url -> { nav.navigate("photo/${enc(url)}") } })
                    Spacer(Modifier.width(12.dp))
                    // The profile's name falls back to the route's name, and the age is added only
                    // when known: "Bob, 30" with an age, "Bob" without one.
                    Text(
                        listOfNotNull(p.name ?: name, p.age?.toString()).joinToString(", "),
                        color = ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                RatingChips(p)
                Spacer(Modifier.height(4.dp))
                RatingLegend()
                Spacer(Modifier.height(12.dp))
                ProfileAttributes(p)
            }
            Spacer(Modifier.height(14.dp))
            // The comment is kept as typed and only trimmed when sent, so a blank comment is sent
            // as an empty string.
            DsField(comment, { comment = it }, "Comment (optional)", singleLine = false)
            Spacer(Modifier.height(12.dp))
            DsButton("Accept") {
                run {
                    // The reply is kept for its connection_id, which is read after the back-stack
                    // pop.
                    val r = Repository.api.accept(reqId, DecisionIn(comment.trim()))
                    // Bumped before leaving, so the list underneath refetches and no longer shows
                    // this request.
                    connectionsRefresh.intValue++
                    toast("You're now connected with $name")
                    // The pop happens before the chat is pushed, so the chat sits on the screen
                    // below the review, and Back from the chat skips the request that was already
                    // handled.
                    nav.popBackStack()
                    // Straight into the new chat when the server returns its id.
                    r.connection_id?.let { nav.navigate("chat/$it/${enc(name)}/false/$userId") }
                }
            }
            Spacer(Modifier.height(8.dp))
            DsButton("Decline", kind = BtnKind.Danger) {
                run {
                    // The reject reply is not used; only success or failure of the call matters.
                    Repository.api.reject(reqId, DecisionIn(comment.trim()))
                    connectionsRefresh.intValue++
                    toast("Request declined")
                    nav.popBackStack()
                }
            }
            Spacer(Modifier.height(8.dp))
            // Leaves without deciding; the request stays pending.
            DsButton("← Back", kind = BtnKind.Ghost) { nav.popBackStack() }
            Spacer(Modifier.height(30.dp))
        }
    }
}
