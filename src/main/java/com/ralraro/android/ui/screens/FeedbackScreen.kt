/*
 * Shows a rating form for one connection, either to close it or just to leave feedback, depending
 * on the mode argument. The user taps one of ten numbered circles to set a rating held in
 * remembered state, and may type a comment. Submit checks that a rating was picked and builds a
 * FeedbackIn. It sends that to the disconnect or feedback API for connId through the runner from
 * apiRunner, then bumps the shared connectionsRefresh counter, shows a toast and pops back. Cancel
 * pops back without sending anything.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.data.FeedbackIn
import com.ralraro.android.data.Repository
import com.ralraro.android.ui.connectionsRefresh
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.brand
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.muted
import com.ralraro.android.ui.theme.panel

@Composable
fun FeedbackScreen(nav: NavHostController, connId: String, mode: String, name: String) {
    // The submit block below is handed to this runner, so the API call happens inside it rather
    // than directly in the click handler.
    val run = apiRunner()
    val toast = LocalToast.current
    // Zero means no rating has been picked yet. Taps set it to a value from 1 to 10, and the
    // submit check treats anything below 1 as unset.
    var rating by remember { mutableStateOf(0) }
    var comments by remember { mutableStateOf("") }
    // Only the exact string "disconnect" selects close mode; any other mode value, including an
    // empty one, gives the plain feedback form.
    val disconnect = mode == "disconnect"

    Column(Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())) {
        TopBrandBar()
        Column(Modifier
            .padding(horizontal = 18.dp)) {
            ScreenTitle(
                if (disconnect) "Close connection" else "Leave feedback",
                if (name.isNotBlank()) "How was your experience with ${name}?" else "Your honest rating helps the community"
            )
            Spacer(Modifier
                .height(12.dp))
            if (disconnect) {
                Banner("Closing ends the chat. You'll both be asked for a quick rating.",
                    BannerKind.Warn)
                Spacer(Modifier
                    .height(12.dp))
            }
            Text("Rating (1–10)", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier
                .height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(5) splits 1..10 into two rows, 1–5 and 6–10, and each cell has equal
                // weight so the row fills the width.
                for (r in (1..10).chunked(5)) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (n in r) {
                        // Every circle up to the current rating is filled, not just the chosen
                        // one. With rating 7, circles 1 through 7 use the brand colour and 8 to 10
                        // stay panel.
                        val sel = n <= rating
                        Box(Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(CircleShape)
                            .background(if (sel) brand else panel)
                            .clickable { rating = n }, contentAlignment = Alignment.Center) {
                            Text(n.toString(),
                                color = if (sel) Color.White else muted,
                                fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Spacer(Modifier
                .height(12.dp))
            DsField(comments, { comments = it }, "Comments (optional)", singleLine = true)
            Spacer(Modifier
                .height(14.dp))
            DsButton(
                if (disconnect) "Close & submit" else "Submit feedback",
                kind = if (disconnect) BtnKind.Danger else BtnKind.Primary,
                onClick = {
                    if (rating < 1) {
                        toast("Please pick a rating")
                    } else run {
                        // Comments are trimmed and blank text becomes null, so "  " is sent as
                        // null while " ok " is sent as "ok".
                        val b = FeedbackIn(rating, comments.trim().ifBlank { null })
                        if (disconnect) Repository.api.disconnect(connId,
                            b) else Repository.api.feedback(connId, b)
                        // Gives the shared counter a new value, which code that watches
                        // connectionsRefresh can react to after this connection changed.
                        connectionsRefresh.intValue += 1
                        toast("Thanks for the feedback")
                        // These steps follow the API call in sequence, so if the call throws, the
                        // counter bump, toast and navigation in this block are not reached.
                        nav.popBackStack()
                    }
                })
            Spacer(Modifier
                .height(8.dp))
            // Leaves the screen without calling the API, whatever rating or comment was entered.
            DsButton("Cancel", kind = BtnKind.Ghost, onClick = { nav.popBackStack() })
            Spacer(Modifier
                .height(30.dp))
        }
    }
}
