/*
 * Shows one image loaded from a URL over a black full screen, with two stacked buttons at the
 * bottom. One button flips the image horizontally and the other leaves by popping the navigation
 * back stack. A single remembered flag, starting true, drives both the image transform and the
 * first button's label, so each tap recomposes them together.
 */
package com.ralraro.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.ralraro.android.ui.components.BtnKind
import com.ralraro.android.ui.components.DsButton

/**
 * Full-screen photo viewer with a self-view mirror toggle (mirrored by default).
 */
@Composable
fun PhotoViewer(nav: NavHostController, url: String) {
    // Held with remember, so the flag survives recomposition but resets to mirrored whenever this
    // composable enters composition anew.
    var mirror by remember { mutableStateOf(true) }
    // A scaleX of -1 flips the drawn image left to right about its center without changing layout
    // size; when false, the empty Modifier adds nothing.
    val mirrorTransform = if (mirror) Modifier.graphicsLayer(scaleX = -1f) else Modifier
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = url,
            contentDescription = "photo",
            modifier = Modifier.fillMaxSize().then(mirrorTransform),
            contentScale = ContentScale.Fit
        )
        // Controls bar (bottom)
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label names the action a tap will take rather than the current state, so while
            // mirrored it offers the unmirrored view.
            DsButton(if (mirror) "Show as others see me" else "Show mirror view", kind = BtnKind.Secondary, onClick = { mirror = !mirror })
            Spacer(Modifier.height(10.dp))
            DsButton("Close", kind = BtnKind.Primary, onClick = { nav.popBackStack() })
        }
    }
}
