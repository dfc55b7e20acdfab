/*
 * Builds the app shell. AppRoot remembers a navigation controller and a snackbar state, and
 * provides a toast lambda through LocalToast so any screen can show a message. GlobalBrandBar and
 * TopLoadingBar follow the current back-stack route: the action icons appear only off "auth" and
 * "gate", and the loading strip is hidden on chat routes. Log out and Take Break use the same
 * local sign-out order: clear TokenStore, zero the connection count, bump connectionsRefresh, then
 * navigate to "auth" with the back stack cleared. GateScreen picks the first route from the token
 * and the fetched profile. The destination functions read string route arguments, and URL-encoded
 * ones are decoded by dec, which pairs with enc.
 */
package com.ralraro.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralraro.android.data.ApiException
import com.ralraro.android.data.NetworkActivity
import com.ralraro.android.data.NotificationCenter
import com.ralraro.android.data.Repository
import com.ralraro.android.data.TokenStore
import com.ralraro.android.data.apiCall
import com.ralraro.android.ui.components.Brandmark
import com.ralraro.android.ui.screens.AuthScreen
import com.ralraro.android.ui.screens.ChatScreen
import com.ralraro.android.ui.screens.FeedbackScreen
import com.ralraro.android.ui.screens.FullProfileScreen
import com.ralraro.android.ui.screens.HomeScreen
import com.ralraro.android.ui.screens.PhotoViewer
import com.ralraro.android.ui.screens.ReviewScreen
import com.ralraro.android.ui.screens.SetupScreen
import com.ralraro.android.ui.screens.VerifyScreen
import com.ralraro.android.ui.theme.bg
import com.ralraro.android.ui.theme.brand
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.danger
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.muted
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.launch

/** App-wide "toast" helper — uses SnackbarHost. */
val LocalToast = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Shared counter bumped to make connection lists re-fetch. */
val connectionsRefresh = mutableIntStateOf(0)

/**
 * Root composable for the application. Provides the global toast
 * CompositionLocal backed by a snackbar and hosts the app scaffold.
 */
@Composable
fun AppRoot() {
    // One controller serves the whole app and is passed down to the content and every destination.
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on scope, the same lambda instance is kept across recompositions. Each call launches
    // its own coroutine, so plain click handlers can raise a toast without being suspend
    // functions.
    val toast: (String) -> Unit = remember(scope) { { msg -> scope.launch { showToast(snackbar, msg) } } }

    // LocalToast's default is a no-op lambda, so a toast raised outside this provider shows
    // nothing.
    CompositionLocalProvider(LocalToast provides toast) {
        Scaffold(
            snackbarHost = { AppSnackbarHost(snackbar) },
            containerColor = bg,
            content = AppRootContent(nav),
        )
    }
}

/** Global brand bar — also hosts the Break, Delete & Logout icons when authed. */
@Composable
internal fun GlobalBrandBar(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    // Observing the entry as state makes the bar recompose on every navigation, so the icons
    // appear and disappear with the route.
    val entry by nav.currentBackStackEntryAsState()
    val rt = entry?.destination?.route
    // The result is false while no destination exists yet (null) and on "auth" or "gate". For
    // example, "home" gives true and "auth" gives false.
    val authed = rt != null && rt != "auth" && rt != "gate"
    val showBreak = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    // This flag is shared with GlobalBrandBarDeleteButton. While it is true, the delete dialog
    // cannot be dismissed or cancelled.
    val deleting = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(start = 18.dp, end = 6.dp, top = 6.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Brand fills the left side (start padding already on outer Column)
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // weight(1f) takes all the width the icons leave, which pushes the icons to the
                // end of the row.
                Brandmark()
            }
            // Top-right action icons come AFTER the brand
            if (authed) {
                // Take break
                IconButton(onClick = { showBreak.value = true }) {
                    Icon(Icons.Filled.Pause, contentDescription = "Take a break", tint = brand, modifier = Modifier.size(20.dp))
                }
                IconButton(onClick = { showDelete.value = true }) {
                    Icon(Icons.Filled.DeleteForever, contentDescription = "Delete account", tint = danger, modifier = Modifier.size(20.dp))
                }
                IconButton(onClick = {
                    scope.launch {
                        // runCatching makes a failed logout request, for example while offline,
                        // still end in a local sign-out.
                        runCatching { apiCall { logout() } }
                        // The stored token is cleared before navigating, so "auth" and any later
                        // gate check see a signed-out state.
                        TokenStore.clear()
                        NotificationCenter.connections.intValue = 0
                        // Bumping the shared counter makes connection lists re-fetch, so the next
                        // account does not see stale entries.
                        connectionsRefresh.intValue++
                        nav.navigate("auth") { popUpTo(0) { inclusive = true } }
                    }
                }) {
                    Icon(Icons.Filled.ExitToApp, contentDescription = "Log out", tint = brand, modifier = Modifier.size(20.dp))
                }
            }
        }
        Text(
            "Social, reimagined around real people",
            color = brandDark, fontSize = 12.sp,
            modifier = Modifier.padding(start = 0.dp)
        )
    }
    if (showBreak.value) {
        AlertDialog(
            onDismissRequest = { showBreak.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showBreak.value = false
                    scope.launch {
                        // The server starts the week-long break first; if it refuses, the user
                        // stays signed in and sees why. Then the app signs out like Log out.
                        runCatching { apiCall { logout() } }
                        // Only ApiException is caught here. Its message, or a fallback, is shown,
                        // and the early return skips the local sign-out below.
                        try { apiCall { Repository.api.takeBreak() } } catch (e: ApiException) {
                            toast(e.message ?: "Could not start your break"); return@launch
                        }
                        TokenStore.clear()
                        NotificationCenter.connections.intValue = 0
                        connectionsRefresh.intValue++
                        nav.navigate("auth") { popUpTo(0) { inclusive = true } }
                        // The toast is raised after navigating; it uses the root snackbar, so it
                        // still shows on the auth screen.
                        toast("Enjoy your Break. You will be notified 2 days before your break ends.")
                    }
                }) { Text("Take Break", color = brand, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = { TextButton(onClick = { showBreak.value = false }) { Text("Cancel") } },
            title = { Text("Take a break?", color = ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Text(
                    "You will be logged out and won't be able to log in for a week. You can return by logging in with the same phone number.",
                    color = muted, fontSize = 14.sp
                )
            }
        )
    }

    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { if (!deleting.value) showDelete.value = false },
            confirmButton = {
                GlobalBrandBarDeleteButton(scope, toast, nav, deleting, showDelete)
            },
            dismissButton = { TextButton(enabled = !deleting.value, onClick = { showDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete your account?", color = ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Text(
                    "Your account, photos and connections will be removed. This can't be undone.",
                    color = muted, fontSize = 14.sp
                )
            }
        )
    }
}

/** Top loading bar — shown whenever any request is in flight, unless on a chat route. */
@Composable
internal fun TopLoadingBar(nav: NavHostController) {
    val entry by nav.currentBackStackEntryAsState()
    val rt = entry?.destination?.route
    // A prefix match covers chat routes that carry arguments, so a route beginning "chat/..."
    // hides the bar.
    val onChat = rt?.startsWith("chat") == true
    if (onChat) return
    // Reading intValue subscribes this composable to the counter. Any value above zero means at
    // least one request is in flight.
    val active = NetworkActivity.inFlight.intValue > 0
    if (!active) return
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(brand)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Column {
                Text(
                    "Fetching the details…",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Performance improvements are coming in the next release.",
                    color = Color(0xFFD9E0FF),
                    fontSize = 11.sp
                )
            }
        }
        // With no progress value given, the indicator runs indeterminately until the counter falls
        // back to zero.
        LinearProgressIndicator(
            Modifier.fillMaxWidth(),
            color = Color.White,
            trackColor = brandDark
        )
    }
}

/**
 * URLDecoder turns "+" into a space, so "Ana+Lee" becomes "Ana Lee". Null decodes as an empty
 * string. Malformed escapes such as "%zz" throw, and the raw string is then returned unchanged.
 */
private fun dec(s: String?): String = try {
    URLDecoder.decode(s ?: "", "UTF-8")
} catch (_: Exception) {
    s ?: ""
}

/**
 * This is form encoding, so a space becomes "+". Values built into routes with it are read back
 * with dec.
 */
fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Decides the first route the user should land on given the current auth + profile state, and navigates there. */
@Composable
private fun GateScreen(nav: NavHostController) {
    // Keyed on Unit, the effect runs once each time the gate enters composition.
    LaunchedEffect(Unit) {
        // Without a stored login there is no network call. Popping "gate" inclusively means Back
        // cannot return to this spinner.
        if (!TokenStore.isLoggedIn()) {
            nav.navigate("auth") { popUpTo("gate") { inclusive = true } }
            return@LaunchedEffect
        }
        val dest = try {
            val p = apiCall { fetchProfile() }
            when {
                // These states are checked before the name, so a verifying, on-break or stateless
                // account goes to "verify" even when it has no name.
                p.state == "verifying" || p.state == "on_break" || p.state == null -> "verify"
                // A null or blank name sends an active account to profile setup.
                p.name.isNullOrBlank() -> "setup"
                else -> "home"
            }
        } catch (e: ApiException) {
            // Both branches lead to "auth", but only 401 or 403 clears the token. A 500 leads to
            // "auth" and keeps the token.
            if (e.status == 401 || e.status == 403) { TokenStore.clear(); "auth" } else "auth"
        } catch (_: Exception) {
            "auth"
        }
        // The chosen route replaces "gate" in the back stack, so Back from it does not reopen the
        // gate.
        nav.navigate(dest) { popUpTo("gate") { inclusive = true } }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = brand)
    }
}

@Composable
private fun AppSnackbarHost(state: SnackbarHostState) = SnackbarHost(state)

// Navigation destinations: each reads its route arguments and shows its screen.
private fun NavBackStackEntry.arg(name: String) = arguments?.getString(name) ?: ""

@Composable
internal fun gateDestination(nav: NavHostController, entry: NavBackStackEntry) = GateScreen(nav)

@Composable
internal fun authDestination(nav: NavHostController, entry: NavBackStackEntry) = AuthScreen(nav)

@Composable
internal fun verifyDestination(nav: NavHostController, entry: NavBackStackEntry) = VerifyScreen(nav)

@Composable
internal fun setupDestination(nav: NavHostController, entry: NavBackStackEntry) = SetupScreen(nav)

@Composable
internal fun homeDestination(nav: NavHostController, entry: NavBackStackEntry) = HomeScreen(nav)

@Composable
internal fun connProfileDestination(nav: NavHostController, entry: NavBackStackEntry) =
    FullProfileScreen(nav, entry.arg("userId"), canRequest = false)

@Composable
internal fun reviewDestination(nav: NavHostController, entry: NavBackStackEntry) =
    ReviewScreen(nav, entry.arg("reqId"), entry.arg("userId"), dec(entry.arg("name")))

@Composable
internal fun chatDestination(nav: NavHostController, entry: NavBackStackEntry) =
    ChatScreen(nav, entry.arg("connId"), dec(entry.arg("name")), entry.arg("onBreak") == "true", entry.arg("otherId"))

@Composable
internal fun feedbackDestination(nav: NavHostController, entry: NavBackStackEntry) =
    FeedbackScreen(nav, entry.arg("connId"), entry.arg("mode"), dec(entry.arg("name")))

@Composable
internal fun photoDestination(nav: NavHostController, entry: NavBackStackEntry) = PhotoViewer(nav, dec(entry.arg("url")))
