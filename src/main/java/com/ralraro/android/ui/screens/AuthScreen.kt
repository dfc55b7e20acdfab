/*
 * Renders the sign-in flow as one scrolling column whose form switches among three modes held in
 * remembered state: Login, Register and Otp. Email and password typed in one mode stay in state
 * across mode changes, so the Otp step reuses both to verify the code and then log in. The form
 * buttons pass their network calls as blocks to the runner from apiRunner, while the Google button
 * launches its own coroutine and catches its own errors. Every successful login path ends by
 * calling routeAfterAuth with the nav controller, and LinkRow draws the text links that flip
 * between Login and Register.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.ralraro.android.auth.GoogleSignInException
import com.ralraro.android.auth.signInWithGoogle
import com.ralraro.android.data.ApiException
import com.ralraro.android.data.Repository
import com.ralraro.android.data.RegisterReq
import com.ralraro.android.data.ResendOtpReq
import com.ralraro.android.data.VerifyOtpReq
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.BannerKind
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.Banner
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsCard
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.components.ScreenTitle
import com.ralraro.android.ui.theme.bg
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.line
import com.ralraro.android.ui.theme.muted
import kotlinx.coroutines.launch

// Sign-in screen: email + password login, registration with an emailed
// verification code, and Google sign-in when the server config allows it.
@Composable
fun AuthScreen(nav: NavHostController) {
    // apiRun wraps the network blocks of the three forms; the Google button below does not use it
    // and instead handles exceptions inside a coroutine started from scope.
    val apiRun = apiRunner(); val toast = LocalToast.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The screen always opens in Login mode; remember keeps the mode across recompositions only,
    // not across configuration changes.
    var mode by remember { mutableStateOf(AuthMode.Login) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The code is read only in Otp mode and is never cleared on a mode change, so an earlier entry
    // is still there if the user returns to Otp.
    var code by remember { mutableStateOf("") }
    // Whether the Google sign-in button is offered. Shown by default and
    // kept as-is when the auth config can't be loaded.
    var googleEnabled by remember { mutableStateOf(true) }
    // Keyed on Unit, the config fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure, including a network error, is swallowed, so googleEnabled keeps whatever
        // value it already holds.
        try { googleEnabled = Repository.api.authConfig().google_sso_enabled } catch (e: Exception) {}
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBrandBar()
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(24.dp))
        ScreenTitle("Welcome", "Real people. Verified daily. Meet in real life.")
        Spacer(Modifier.height(14.dp))
        when (mode) {
            AuthMode.Login -> {
                DsField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                DsField(password, { password = it }, "Password", password = true)
                Spacer(Modifier.height(12.dp))
                DsButton("Log in", onClick = { apiRun {
                    // Email is trimmed before it is sent but the password is sent unchanged, so
                    // leading or trailing spaces count as part of it.
                    Repository.login(email.trim(), password)
                    // Reached only if login returns without throwing, so a failed login never
                    // navigates.
                    routeAfterAuth(nav)
                } })
                Spacer(Modifier.height(8.dp))
                LinkRow("New here?", "Create an account") { mode = AuthMode.Register }
            }
            AuthMode.Register -> {
                DsField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
                Spacer(Modifier.height(10.dp))
                DsField(password, { password = it }, "Password (min 8)", password = true)
                Spacer(Modifier.height(12.dp))
                DsButton("Send code", onClick = {
                    if (password.length < 8) toast("Password must be 8+ chars") else apiRun {
                        // Mode switches to Otp only after register returns, so a thrown error
                        // leaves the user on the Register form with both fields intact.
                        Repository.api.register(RegisterReq(email.trim(), password)); mode = AuthMode.Otp
                        toast("Code sent (see backend console in local dev)")
                    }
                })
                Spacer(Modifier.height(8.dp))
                LinkRow("Already have an account?", "Log in") { mode = AuthMode.Login }
            }
            AuthMode.Otp -> {
                // The email is shown as typed, untrimmed, while the requests below send the
                // trimmed value.
                Banner("Enter the 6-digit code sent to $email.", BannerKind.Info)
                Spacer(Modifier.height(10.dp))
                // This screen does not check the code's length or digits before Verify sends it.
                DsField(code, { code = it }, "Verification code", keyboardType = KeyboardType.Number)
                Spacer(Modifier.height(12.dp))
                DsButton("Verify", onClick = { apiRun {
                    // Verification must succeed before login is attempted; login then reuses the
                    // password kept from the Register step, because a mode change does not clear
                    // it.
                    Repository.api.verifyOtp(VerifyOtpReq(email.trim(), code.trim()))
                    Repository.login(email.trim(), password)
                    routeAfterAuth(nav)
                } })
                Spacer(Modifier.height(6.dp))
                DsButton("Resend code", kind = BtnKind.Ghost, onClick = { apiRun {
                    // Resend needs only the email, and the toast appears only after the call
                    // returns.
                    Repository.api.resendOtp(ResendOtpReq(email.trim())); toast("Code resent")
                } })
            }
        }
        // ---- Google sign-in, only when enabled by the server config ----
        if (googleEnabled) {
            Spacer(Modifier.height(14.dp))
            HorizontalDivider(color = line)
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth().clickable(onClick = {
                    scope.launch {
                        try {
                            val idToken = signInWithGoogle(ctx)
                            Repository.googleLogin(idToken)
                            routeAfterAuth(nav)
                        } catch (e: GoogleSignInException) {
                            toast(e.message ?: "Google sign-in failed")
                        } catch (e: ApiException) {
                            toast(e.message ?: "Login failed")
                        } catch (e: Exception) {
                            toast(e.message ?: "Google sign-in failed")
                        }
                    }
                }),
                shape = RoundedCornerShape(3.dp),
                color = bg,
                border = BorderStroke(1.5.dp, line)
            ) {
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text("Continue with Google", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        DsCard {
        }
        Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Only the action text is clickable; the prefix is plain muted text, and its trailing space
 * separates it from the action.
 */
@Composable
private fun LinkRow(prefix: String, action: String, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        Text("$prefix ", color = muted, fontSize = 13.sp)
        Text(action, modifier = Modifier.clickable(onClick = onClick), color = brandDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
