package com.ralraro.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.data.ApiException
import com.ralraro.android.data.Preview
import com.ralraro.android.data.Profile
import com.ralraro.android.data.Repository
import com.ralraro.android.data.TokenStore
import com.ralraro.android.data.apiCall
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.Pill
import com.ralraro.android.ui.components.SectionHeader
import com.ralraro.android.ui.theme.brand
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.line
import com.ralraro.android.ui.theme.muted
import com.ralraro.android.ui.theme.ok
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// Shared composables and helpers for the screens: profile stats, connection
// actions, score chips and navigation helpers.

/** Card-wrapped profile core attributes, followed by the "About" text if any. */
@Composable
internal fun ProfileAttributes(p: Profile) {
    DsCard {
        ProfileAttrRow("Gender", p.gender)
        ProfileAttrRow("Language", p.language)
        ProfileAttrRow("Location", p.location)
        ProfileAttrRow("Intention", p.intention)
    }
    // A blank About hides the whole section, header included.
    p.about?.takeIf { it.isNotBlank() }?.let {
        Spacer(Modifier.height(12.dp))
        SectionHeader("About")
        Text(it, color = ink, fontSize = 14.sp)
    }
}

/** One label/value row with a divider below; nothing is shown when the value is blank. */
@Composable
private fun ProfileAttrRow(label: String, value: String?) {
    // Skips both the row and its divider, so missing fields leave no empty gaps or stray lines.
    if (value.isNullOrBlank()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Text(label, color = muted, fontSize = 13.sp)
        Text(
            value,
            color = ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    HorizontalDivider(color = line)
}

/** Connect / Ignore action row. */
@Composable
internal fun ConnectIgnoreActions(sent: Boolean, onConnect: () -> Unit, onIgnore: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.clickable(enabled = !sent, onClick = onConnect),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (sent) Icons.Filled.Check else Icons.Filled.PersonAdd,
                "Connect",
                tint = if (sent) ok else brand,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (sent) "Request sent" else "Connect",
                color = if (sent) ok else brand,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(
            Modifier.clickable(onClick = onIgnore),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Block, "Ignore", tint = muted)
            Spacer(Modifier.width(6.dp))
            Text("Ignore", color = muted, fontWeight = FontWeight.Bold)
        }
    }
}

/** Score, good, bad and connection counts as compact pills. */
@Composable
internal fun RatingChips(p: Profile) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // toInt() truncates, so 67.9 shows as "67% score".
        Pill("${p.rating_pct.toInt()}% score", BannerKind.Ok)
        Pill("👍 ${p.good_ratings}", BannerKind.Ok)
        Pill("👎 ${p.bad_ratings}", BannerKind.Danger)
        Pill("🤝 ${p.connections_count}", BannerKind.Info)
    }
}

/** One-line legend explaining the rating threshold. */
@Composable
internal fun RatingLegend() {
    Text(
        "Rating starts at 50%. A rating above 5 is good; 5 and below is bad.",
        color = muted,
        fontSize = 11.sp,
    )
}

/**
 * API-call runner with uniform error handling: runs the block through
 * [apiCall] in the screen scope and toasts the exception's message, falling
 * back to "Something went wrong" for [ApiException] and "Network error" for
 * any other exception.
 */
@Composable
internal fun apiRunner(): (suspend () -> Unit) -> Unit {
    val scope = rememberCoroutineScope()
    val onError = LocalToast.current
    // Keyed on scope and toast so the same lambda instance survives recomposition while both stay
    // the same.
    return remember(scope, onError) {
        { block ->
            scope.launch {
                try {
                    // The apiCall step is shared by every screen call, so its error mapping
                    // applies to all of them.
                    apiCall { block() }
                } catch (e: CancellationException) {
                    // The screen left while the call ran: nothing to tell the user.
                    throw e
                } catch (e: ApiException) {
                    // ApiException is caught before the generic Exception so a server error with
                    // no message gets its own fallback text.
                    onError(e.message ?: "Something went wrong")
                } catch (e: Exception) {
                    // Exceptions that are not ApiException, such as I/O failures, end up here.
                    // Their own message is preferred when present.
                    onError(e.message ?: "Network error")
                }
            }
        }
    }
}

/**
 * Clears the stored session and returns to the login screen, dropping the
 * whole back stack.
 */
@Composable
internal fun BackToLoginButton(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    val onLogout = remember<() -> Unit>(scope, nav) {
        {
            scope.launch {
                // The token is cleared before navigating, so the auth screen never starts while
                // the old session is still stored.
                TokenStore.clear()
                // popUpTo(0) with inclusive drops every entry, so "auth" becomes the only
                // destination and Back leaves the app instead of reopening a session screen.
                nav.navigate("auth") { popUpTo(0) { inclusive = true } }
            }
        }
    }
    DsButton("← Back to login", kind = BtnKind.Ghost, onClick = onLogout)
}

/**
 * What the owner's availability state is, as (banner text, tone) — null when
 * they are fully available. Derived from the break/disabled fields.
 */
internal fun availabilityLabel(p: Preview): Pair<String, BannerKind>? = when {
    p.on_break -> {
        // Example: break_days = 3 gives "On a break · 3d". A null count leaves only "On a break".
        val days = p.break_days?.let { " · ${it}d" } ?: ""
        "On a break$days" to BannerKind.Warn
    }
    // Checked after on_break, so a user on a break who is also disabled shows the break banner.
    // Either the flag or the status string marks the user inactive.
    p.disabled || p.status == "disabled" -> "Inactive — no daily selfie" to BannerKind.Danger
    else -> null
}

/**
 * After a successful login/verification, decide where to send the user:
 * home, profile setup, or verification (also the fallback when the profile
 * can't be loaded). Decides first, then navigates.
 */
suspend fun routeAfterAuth(nav: NavHostController) {
    // Any exception from the profile fetch, network or server, falls back to "verify" rather than
    // leaving the user on the auth screen.
    val dest = try {
        val p = Repository.api.myProfile()
        when {
            // A user on a break is sent to verification too, not home. These two states are
            // checked before the name, so a named profile in either state still goes to "verify".
            p.state == "verifying" || p.state == "on_break" -> "verify"
            // A known state with a null or blank name means setup is unfinished. A null state
            // falls through to "verify".
            p.state != null -> if (p.name.isNullOrBlank()) "setup" else "home"
            else -> "verify"
        }
    } catch (e: Exception) {
        "verify"
    }
    // Runs only after the destination is fixed, so a failed profile fetch still leaves the auth
    // screen. Popping "auth" inclusively means Back cannot return to login.
    nav.navigate(dest) { popUpTo("auth") { inclusive = true } }
}

/** Renders nothing. */
@Composable
fun TopBrandBar(onSettings: (() -> Unit)? = null) { }
