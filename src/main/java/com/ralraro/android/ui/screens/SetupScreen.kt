/*
 * Shows a profile form that either creates a profile or edits an existing one, choosing the mode
 * by whether the fetched profile has a non-blank name. Each change of the loads counter fetches
 * the intention list and then the profile, and fills the form state. A failed fetch sets
 * loadFailed, so the save button reloads instead of saving. captureGps fills the location from the
 * device, and saving sends the profile update, then the location, then navigates to the main route
 * with the back stack cleared. DsDropdown is the read-only pick-list used for gender and
 * intention.
 */
package com.ralraro.android.ui.screens

import android.Manifest
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ralraro.android.data.ApiException
import com.ralraro.android.data.IntentionOut
import com.ralraro.android.data.LocationIn
import com.ralraro.android.data.ProfileUpdate
import com.ralraro.android.data.SocialLinkIn
import com.ralraro.android.data.Repository
import com.ralraro.android.data.apiCall
import com.ralraro.android.location.getCurrentLocation
import com.ralraro.android.location.reverseGeocode
import com.ralraro.android.ui.LocalToast
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton
import com.ralraro.android.ui.components.DsField
import com.ralraro.android.ui.components.ScreenTitle
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.launch

/**
 * Route opened after a successful save; the popUpTo(0) inclusive call clears every earlier
 * destination, so this form is not left on the back stack.
 */
private const val MAIN = "home"

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun SetupScreen(nav: NavHostController) {
    val ctx = LocalContext.current
    val toast = LocalToast.current
    val run = apiRunner()
    val scope = rememberCoroutineScope()
    // Only fine location is requested; captureGps asks for it when missing and stops there, so the
    // user must tap again once it is granted.
    val locPerm = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)

    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    // The gender and language defaults stay in place when the fetched profile has null for them,
    // since the load keeps the current value.
    var gender by remember { mutableStateOf("Female") }
    var language by remember { mutableStateOf("English") }
    var about by remember { mutableStateOf("") }
    var linkUrl by remember { mutableStateOf("") }
    var locationLabel by remember { mutableStateOf("") }
    // Stays null unless GPS was captured in this session, so an edit that keeps the stored label
    // sends null coordinates with that label.
    var gpsCoords by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var intentions by remember { mutableStateOf<List<IntentionOut>>(emptyList()) }
    // Holds the intention code, while the dropdown shows labels; the two are mapped through the
    // intentions list.
    var intentionCode by remember { mutableStateOf("") }
    var isEditing by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    // Key of the load effect: 0 starts the first load, and each increment from the save button
    // cancels and reruns the fetches.
    var loads by remember { mutableStateOf(0) }

    LaunchedEffect(loads) {
        // Cleared first so that a retry that succeeds lifts the save block set by an earlier
        // failure.
        loadFailed = false
        // This runs before the profile fetch so the intention lookup below has the list to match
        // against. A failure leaves the list empty, which hides the dropdown, and holds back saving.
        try { intentions = apiCall { Repository.api.intentions() } } catch (_: ApiException) { loadFailed = true }

        try {
            val p = apiCall { Repository.api.myProfile() }
            // A null or blank name means no profile exists yet, so the form stays in create mode;
            // any other name switches to edit mode and copies the stored fields in.
            if (!p.name.isNullOrBlank()) {
                isEditing = true
                name = p.name ?: ""
                email = p.email ?: ""
                age = p.age?.toString() ?: ""
                gender = p.gender ?: gender
                language = p.language ?: language
                about = p.about ?: ""
                // Only the first stored link is edited; saving sends at most one link, replacing
                // the list with this single entry or an empty list.
                linkUrl = p.links.firstOrNull()?.url ?: ""
                locationLabel = p.location ?: ""

                val profileIntentionLabel = p.intention
                // The profile holds the intention as a label, so it is matched back to a code;
                // with no match it falls back to the first code, or "" when the list is empty.
                intentionCode = intentions.find { it.label == profileIntentionLabel }?.code
                    ?: intentions.firstOrNull()?.code ?: ""
            } else {
                intentionCode = intentions.firstOrNull()?.code ?: ""
            }
        } catch (e: ApiException) {
            // A failed fetch says nothing of whether a profile exists, so the form stays in create
            // mode with the first intention preselected, and saving is held back.
            intentionCode = intentions.firstOrNull()?.code ?: ""
            loadFailed = true
        }
        // One toast per load run, shown after both fetches, whichever of them failed.
        if (loadFailed) toast("Couldn't load the form. Tap save to try again.")
    }

    fun captureGps() {
        if (!locPerm.status.isGranted) { locPerm.launchPermissionRequest(); return }
        scope.launch {
            // Returns a latitude/longitude pair or null; on null the earlier coordinates and label
            // are kept.
            val loc = getCurrentLocation(ctx)
            if (loc == null) {
                toast("Could not get GPS. Enable location.")
                return@launch
            }
            gpsCoords = loc
            val place = reverseGeocode(ctx, loc.first, loc.second)
            // Five decimals each, e.g. (12.3456789, 45.1) gives "12.34568, 45.10000".
            val coordText = "%.5f, %.5f".format(loc.first, loc.second)
            // With a place name the label reads "place  (lat, lon)", with two spaces; without one
            // only the coordinates are shown.
            locationLabel = if (place != null) "$place  ($coordText)" else coordText
            toast(if (place != null) "Location: $place" else "Coordinates captured")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBrandBar()
        Column(modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            ScreenTitle(
                title = if (isEditing) "Edit profile" else "About you",
                tagline = if (isEditing) "Name, age and gender can't be changed" else "A few details to begin"
            )
            Spacer(Modifier.height(10.dp))

            // Returning to login is offered only in create mode.
            if (!isEditing) {
                BackToLoginButton(nav)
                Spacer(Modifier.height(10.dp))
            }

            // Email is shown read-only and only when editing and non-blank; it is never part of
            // the update sent on save.
            if (isEditing && email.isNotBlank()) {
                DsField(
                    value = email,
                    onValueChange = {},
                    label = "Email",
                    readOnly = true
                )
                Spacer(Modifier.height(10.dp))
            }

            // Name, age and gender are read-only when editing, but their loaded values are still
            // sent with every save.
            DsField(value = name, onValueChange = { name = it }, label = "Name", readOnly = isEditing)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.Start) {
                // Age is free text here and only parsed when saving.
                DsField(value = age, onValueChange = { age = it }, label = "Age",
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number, readOnly = isEditing)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f)) {
                    if (isEditing) {
                        // Read-only version for editing mode
                        DsField(value = gender, onValueChange = {}, label = "Gender", readOnly = true)
                    } else {
                        // Interactive version for create mode
                        DsDropdown("Gender", gender, listOf("Female", "Male", "Non-binary", "Prefer not to say")) { gender = it }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            DsField(value = language, onValueChange = { language = it }, label = "Language")
            Spacer(Modifier.height(10.dp))

            // Read-only: its value comes only from the loaded profile or from captureGps, and the
            // save check below requires it.
            DsField(value = locationLabel, onValueChange = {}, label = "📍 Location (device GPS · required)",
                singleLine = false, readOnly = true)
            Spacer(Modifier.height(8.dp))
            DsButton("Get my current location", kind = BtnKind.Secondary) { captureGps() }
            Spacer(Modifier.height(10.dp))

            // With no intentions the dropdown is hidden and intentionCode stays "".
            if (intentions.isNotEmpty()) {
                val labels = intentions.map { it.label }
                // If no entry has the current code, the first label is shown.
                val curLabel = intentions.find { it.code == intentionCode }?.label ?: labels.first()
                DsDropdown("Intention", curLabel, labels) { chosen ->
                    intentionCode = intentions.find { it.label == chosen }?.code ?: intentionCode
                }
            }
            Spacer(Modifier.height(10.dp))
            DsField(value = about, onValueChange = { about = it },
                label = "About (max 4000)", singleLine = false)
            Spacer(Modifier.height(10.dp))
            DsField(value = linkUrl, onValueChange = { linkUrl = it }, label = "Social link (optional)")
            Spacer(Modifier.height(14.dp))
            DsButton(if (isEditing) "Save changes" else "Save & continue") {
                // A form that didn't load would save blanks over the profile: the tap loads it again.
                if (loadFailed) { loads++; return@DsButton }
                // A blank location blocks saving even when every other field is filled.
                if (locationLabel.isBlank()) {
                    toast("Please add your location to continue.")
                    return@DsButton
                }
                // Any exception from either call below is caught here and shown as a toast, with
                // "Failed" when it has no message.
                run { try {
                    apiCall { Repository.api.updateProfile(
                        ProfileUpdate(
                            name = name,
                            age = age.toIntOrNull() ?: 0,
                            gender = gender,
                            intention_code = intentionCode,
                            language = language,
                            links = if (linkUrl.isBlank()) emptyList() else listOf(SocialLinkIn(linkUrl)),
                            about = about))
                    }
                    // Runs only after the profile update returns; if that update throws, the
                    // location is not sent and no navigation happens.
                    apiCall { Repository.api.setLocation(LocationIn(gpsCoords?.first, gpsCoords?.second, locationLabel)) }
                    nav.navigate(MAIN) { popUpTo(0) { inclusive = true } } } catch (e: Exception) { toast(e.message ?: "Failed") }
                }
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Shows value in a read-only outlined field and lists options in a menu; it never changes value
 * itself, and the caller must update it through onSelect.
 */
@Composable
fun DsDropdown(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    // Open state is local to each dropdown, so the gender and intention menus open independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = value, onValueChange = {}, readOnly = true,
            label = { Text(label) }, modifier = Modifier.fillMaxWidth(),
            trailingIcon = { IconButton(onClick = { expanded = true }) {
                Icon(Icons.Filled.ArrowDropDown, null) } },
            shape = RoundedCornerShape(14.dp)
        )
        // Transparent overlay that opens the menu on tap
        Box(modifier = Modifier.matchParentSize().padding(1.dp).clickable { expanded = true })

        // Tapping outside or pressing back closes the menu without calling onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { opt ->
                DropdownMenuItem(text = { Text(opt) },
                    onClick = { onSelect(opt); expanded = false })
            }
        }
    }
}
