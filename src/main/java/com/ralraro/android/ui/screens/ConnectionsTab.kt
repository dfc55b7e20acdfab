/*
 * Shows the connections tab. It loads the daily quota, the pending incoming requests and the
 * user's connections, then draws a quota banner, a request list and a connection list. All three
 * calls are keyed on connectionsRefresh, so any change to that counter reruns them. Entering the
 * tab also clears the connection notification count. Each request row opens a review route. Each
 * connection row picks its actions from its status: active rows open chat and offer Close, and
 * closing rows either ask for feedback or show a Closing pill.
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
import com.ralraro.android.data.ConnectionOut
import com.ralraro.android.data.IncomingReq
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.data.Quota
import com.ralraro.android.data.Repository
import com.ralraro.android.data.RequestsResp
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.Pill
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.components.SectionHeader
import com.ralraro.android.ui.connectionsRefresh
import com.ralraro.android.ui.enc
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.danger
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.muted

/** Connections tab: daily quota, incoming requests and the user's connections. */
@Composable
internal fun ConnectionsTab(nav: NavHostController) {
    // Stays null until the quota call succeeds; the quota banner is simply left out until then.
    var quota by remember { mutableStateOf<Quota?>(null) }
    var requests by remember { mutableStateOf(RequestsResp()) }
    var connections by remember { mutableStateOf<List<ConnectionOut>>(emptyList()) }
    // Keeps the "no requests" and "no connections" banners hidden before the first load ends, so
    // empty defaults don't flash as real results. It is never set back to false on a refresh.
    var loaded by remember { mutableStateOf(false) }

    // Opening the tab counts as having seen the connection notifications.
    LaunchedEffect(Unit) { NotificationCenter.clearConnections() }
    // Each load fails on its own, so one broken call doesn't blank the others.
    LaunchedEffect(connectionsRefresh.intValue) {
        // A failed call leaves that value as it was: the default on the first load, or the
        // previous data on a refresh.
        try { quota = Repository.api.quota() } catch (e: Exception) {}
        try { requests = Repository.api.listRequests() } catch (e: Exception) {}
        try { connections = Repository.api.connections() } catch (e: Exception) {}
        // Set even when all three calls fail, so failures show the same empty-state banners as
        // genuinely empty lists.
        loaded = true
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Connections", "Requests and the people you're talking to")
            Spacer(Modifier.height(10.dp))
            // Example: 3 requests left, 2 of 5 active gives "3 requests left today · 2 of 5 active
            // connections".
            quota?.let { q ->
                Banner("${q.remaining_requests_today} requests left today · ${q.active_connections} of ${q.max_active_connections} active connections", BannerKind.Info)
            }
            DsButton("Sent requests →", kind = BtnKind.Ghost) { nav.navigate("sent") }
            Spacer(Modifier.height(6.dp))

            // The count shown is the server's total_pending, not the size of the incoming list.
            SectionHeader("Requests", "${requests.total_pending}")
            if (loaded && requests.incoming.isEmpty()) Banner("No pending requests.", BannerKind.Info)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The route is review/{request id}/{sender id}/{encoded name}; the "Someone"
                // fallback keeps the name segment from being empty when the sender has no name.
                requests.incoming.forEach { r ->
                    RequestRow(r) { nav.navigate("review/${r.id}/${r.sender.id}/${enc(r.sender.name ?: "Someone")}") }
                }
            }
            Spacer(Modifier.height(14.dp))

            SectionHeader("Connections")
            if (loaded && connections.isEmpty()) Banner("No connections yet. Find someone in Discover.", BannerKind.Info)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                connections.forEach { c -> ConnectionRow(c, nav) }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun RequestRow(r: IncomingReq, onOpen: () -> Unit) {
    DsCard {
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
            Avatar(r.sender.name, Repository.photoUrl(r.sender.photo_uri), size = 48)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(r.sender.name ?: "Someone", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Shows only the first ten characters of created_at; a shorter string is shown
                // whole, since take does not throw.
                if (r.created_at != null) Text(r.created_at.take(10), color = muted, fontSize = 11.sp)
            }
            Text("Review →", color = brandDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun ConnectionRow(c: ConnectionOut, nav: NavHostController) {
    val name = c.other.name ?: "Someone"
    // Status decides the row: "active" is tappable with Close, "closing" shows either the feedback
    // prompt or a Closing pill, and any other status gets neither.
    val active = c.status == "active"
    // True only for a closing connection the user hasn't rated yet; once i_gave_feedback is set,
    // the Closing pill shows instead.
    val needsFeedback = c.status == "closing" && !c.i_gave_feedback
    DsCard {
        Row(
            Modifier.fillMaxWidth().clickable(enabled = active) {
                // The route carries connection id, encoded name, the other user's on_break flag
                // and their user id, in that order.
                nav.navigate("chat/${c.connection_id}/${enc(name)}/${c.other.on_break}/${c.other_user_id}")
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(c.other.name, Repository.photoUrl(c.other.photo_uri), size = 48)
            Spacer(Modifier.width(12.dp))
            Text(name, Modifier.weight(1f), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (active) {
                Text(
                    "Close", color = danger, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { nav.navigate("feedback/${c.connection_id}/disconnect/${enc(name)}") }.padding(8.dp),
                )
            } else if (c.status == "closing" && c.i_gave_feedback) {
                Pill("Closing", BannerKind.Warn)
            }
        }
        // When availabilityLabel gives null, neither the spacer nor the banner is added.
        availabilityLabel(c.other)?.let { (text, kind) ->
            Spacer(Modifier.height(8.dp))
            Banner(text, kind)
        }
        if (needsFeedback) {
            Spacer(Modifier.height(8.dp))
            Banner("This connection is closing — please rate it.", BannerKind.Warn)
            Spacer(Modifier.height(8.dp))
            // Uses mode "feedback", in contrast to "disconnect" on the Close action above.
            DsButton("Leave feedback") { nav.navigate("feedback/${c.connection_id}/feedback/${enc(name)}") }
        }
    }
}
