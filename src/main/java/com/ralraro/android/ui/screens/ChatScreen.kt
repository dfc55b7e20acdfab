/*
 * Shows one connection's conversation: it fetches the message list when it opens, fetches it again
 * every 3 seconds, and draws each message as a bubble placed by sender with its time left before
 * expiry. The messages, draft and list-scroll state are remembered inside ChatScreen. The poll
 * loop and the send action both write the messages list through the same load helper. When onBreak
 * is true, the screen shows a warning banner, the field becomes read-only and the Send button is
 * disabled.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.data.MessageOut
import com.ralraro.android.data.Repository
import com.ralraro.android.data.MessageIn
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.ink3
import com.ralraro.android.ui.theme.surface2
import kotlinx.coroutines.delay

/**
 * connId picks the conversation for both fetching and sending. A blank otherId turns off both ways
 * of reaching the profile.
 */
@Composable
fun ChatScreen(nav: NavHostController, connId: String, name: String,
               onBreak: Boolean = false, otherId: String = "") {
    val apiRun = apiRunner()
    var messages by remember { mutableStateOf<List<MessageOut>>(emptyList()) }
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Any exception is swallowed, so a failed fetch keeps the previous list on screen and the next
    // poll tries again. Each success replaces the whole list rather than merging into it.
    suspend fun load() { try { messages = Repository.api.messages(connId) } catch (e: Exception) {} }

    // poll for new messages every 3s
    LaunchedEffect(connId) {
        load()
        // The loop never ends by itself; delay is where it suspends, so the effect's cancellation
        // stops it when connId changes or the screen leaves composition.
        while (true) { delay(3000); load() }
    }
    // Keyed on the count only, so it scrolls whenever the size changes in either direction, e.g.
    // 4→5 scrolls to index 4; a poll with the same count but different content does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Column(Modifier.fillMaxSize()) {
        TopBrandBar()
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically) {
            DsButton("←", Modifier.width(60.dp), BtnKind.Ghost) { nav.popBackStack() }
            Spacer(Modifier.width(8.dp))
            // Tap the name header to view the other person's profile.
            Text(name,
                fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = ink,
                modifier = Modifier.clickable(enabled = otherId.isNotBlank()) {
                    nav.navigate("connProfile/$otherId")
                })
            Spacer(Modifier.width(6.dp))
            // Shown under the same condition as the name's clickable flag, so both routes to the
            // profile appear or disappear together.
            if (otherId.isNotBlank()) {
                Text("view profile", fontSize = 12.sp, color = brandDark,
                    modifier = Modifier.clickable { nav.navigate("connProfile/$otherId") })
            }
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.padding(horizontal = 18.dp)) {
            if (onBreak)
                Banner("$name is on a break. You can chat again when they return.", BannerKind.Warn)
            else
                Banner("Messages are time-boxed to keep conversations moving. Meet in real life soon!", BannerKind.Info)
        }

        // weight(1f) gives the list all height left between the header and the composer, which
        // keeps the composer pinned at the bottom.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = 14.dp),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // m.mine decides the alignment, the bubble colour and the text colours.
            items(messages) { m ->
                val mine = m.mine
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    val bg = if (mine) brandDark else surface2
                    Surface(shape = RoundedCornerShape(18.dp), color = bg) {
                        // Caps the bubble at 300dp so long messages wrap instead of spanning the
                        // row.
                        Column(Modifier.widthIn(max = 300.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Text(m.body, color = if (mine) Color.White else ink, fontSize = 15.sp)
                            Spacer(Modifier.height(2.dp))
                            Text(m.expiresHumanized, fontSize = 11.sp,
                                color = if (mine) Color.White.copy(alpha = 0.85f) else ink3)
                        }
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // While on break, readOnly keeps any existing draft visible but blocks edits.
                DsField(draft, { draft = it },
                    label = if (onBreak) "Chat paused — on a break" else "Type a message",
                    singleLine = false,
                    readOnly = onBreak)
            }
            Spacer(Modifier.width(8.dp))
            // Whitespace-only drafts make no call; otherwise the trimmed text is sent, e.g. "  hi
            // " sends "hi".
            DsButton("Send", Modifier.width(96.dp), enabled = !onBreak,
                onClick = {
                val body = draft.trim()
                if (body.isNotEmpty()) {
                    apiRun {
                        // The draft is cleared only after a successful send, so a failed send
                        // leaves the text in place to retry and apiRun shows why. Reloading right
                        // away shows the new message without waiting up to 3 s for the next poll.
                        Repository.api.sendMessage(connId, MessageIn(body))
                        draft = ""; load()
                    }
                }
            })
        }
    }
}

/** Time left before the server drops the message, e.g. "expires in 2d 5h"; "" when unknown. */
private val MessageOut.expiresHumanized: String
    get() {
        // A null expires_at returns "" through the elvis; an unparsable timestamp returns ""
        // through the catch.
        val left = try {
            java.time.Duration.between(java.time.Instant.now(), java.time.Instant.parse(expires_at ?: return ""))
        } catch (_: Exception) { return "" }
        return when {
            // Only a strictly negative duration counts as expired; exactly zero falls through to
            // "expires in 1m".
            left.isNegative -> "expired"
            // Example: 2d 5h 30m left gives "expires in 2d 5h", because the minutes are dropped at
            // this scale.
            left.toDays() > 0 -> "expires in ${left.toDays()}d ${left.toHoursPart()}h"
            // Example: 3h 20m left gives "expires in 3h 20m"; 30s left reaches the else branch,
            // where 0 minutes is raised to 1.
            left.toHours() > 0 -> "expires in ${left.toHours()}h ${left.toMinutesPart()}m"
            else -> "expires in ${left.toMinutes().coerceAtLeast(1)}m"
        }
    }
