/*
 * Shows the requests the user has sent, fetched from Repository.api, with one card per request.
 * SentScreen owns the list, a loaded flag and a reload counter, and its effect keyed on that
 * counter does the fetch. SentRow holds no state: it turns the status string into a pill, opens
 * the recipient's profile on tap and shows a withdraw button for pending requests. That button
 * calls back into SentScreen, which sends the withdrawal and then bumps the counter to fetch the
 * list again.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.clickable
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
import com.ralraro.android.data.Repository
import com.ralraro.android.data.SentReq
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Avatar
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.Pill
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.muted

@Composable
fun SentScreen(nav: NavHostController) {
    val apiRun = apiRunner(); val toast = LocalToast.current
    var items by remember { mutableStateOf<List<SentReq>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // Only changes to this counter matter, since it is the effect key; its value is never read.
    var reload by remember { mutableStateOf(0) }

    // apiRun shows a failed fetch as a toast and leaves the previous list in place; loaded becomes
    // true only on success, so an error on first load never shows the empty-list banner. Bumping
    // reload restarts this effect and refetches.
    LaunchedEffect(reload) { apiRun { items = Repository.api.sentRequests(); loaded = true } }

    // The whole screen scrolls as one Column, so every row is composed at once rather than lazily.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp)) {
            ScreenTitle("Sent requests", "Track who you've reached out to")
            Spacer(Modifier.height(10.dp))
            DsButton("← Back", kind = BtnKind.Ghost) { nav.popBackStack() }
            Spacer(Modifier.height(6.dp))

            // Before the first successful response, neither rows nor this banner appear.
            if (loaded && items.isEmpty()) Banner("You haven't sent any requests yet.", BannerKind.Info)

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each callback captures its own r.id. The toast and reload++ run only after
                // withdrawRequest returns normally, so a failed withdrawal leaves the list
                // unchanged.
                items.forEach { r -> SentRow(r, nav, onWithdraw = { apiRun { Repository.api.withdrawRequest(r.id); toast("Request withdrawn"); reload++ } }) }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

@Composable
private fun SentRow(r: SentReq, nav: NavHostController, onWithdraw: () -> Unit) {
    // Known statuses get fixed labels and colours, and "rejected" is shown as "Declined". Any
    // other status is shown with its first letter capitalised in the Info style, so "archived"
    // becomes "Archived".
    val (label, kind) = when (r.status) {
        "connected" -> "Connected" to BannerKind.Ok
        "pending"   -> "Pending" to BannerKind.Warn
        "closing"   -> "Closing" to BannerKind.Warn
        "rejected"  -> "Declined" to BannerKind.Danger
        "expired"   -> "Expired" to BannerKind.Danger
        "closed"    -> "Closed" to BannerKind.Info
        else        -> r.status.replaceFirstChar { it.uppercase() } to BannerKind.Info
    }
    DsCard {
        // Only the top row is clickable; the banner, comment and button below it do not navigate.
        Row(modifier = Modifier.clickable { nav.navigate("connProfile/${r.recipient.id}") }, verticalAlignment = Alignment.CenterVertically) {
            Avatar(r.recipient.name, Repository.photoUrl(r.recipient.photo_uri), size = 48)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(r.recipient.name ?: "Someone", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Only the first ten characters of created_at are shown; a shorter string is shown
                // whole.
                if (r.created_at != null) Text(r.created_at.take(10), color = muted, fontSize = 11.sp)
            }
            Pill(label, kind)
        }
        // No banner is shown when availabilityLabel returns null. Otherwise its word is lowercased
        // to fit mid-sentence.
        availabilityLabel(r.recipient)?.let { (word, availKind) ->
            Spacer(Modifier.height(8.dp))
            Banner("${r.recipient.name ?: "This person"} is currently ${word.lowercase()}.", availKind)
        }
        // Null, empty and whitespace-only comments are all skipped.
        if (!r.decision_comment.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("“${r.decision_comment}”", color = muted, fontSize = 13.sp)
        }
        // Withdrawal is offered only for "pending", not for "closing" or any other status.
        if (r.status == "pending") {
            Spacer(Modifier.height(10.dp))
            DsButton("Withdraw request", kind = BtnKind.Danger, onClick = onWithdraw)
        }
    }
}
