/*
 * Stateless Compose building blocks that give screens one shared look: each function takes plain
 * values and callbacks, applies the theme colours with 3–4 dp corner shapes, and keeps no state of
 * its own. The buttons and text fields stretch to full width, and callers size the rest through
 * their layout or, where offered, a modifier. The only remembered work is the image decoding in
 * Base64Image, which keys its cache on the input string. Avatar and Base64Image both mirror images
 * horizontally by default.
 */
package com.ralraro.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ralraro.android.R
import com.ralraro.android.ui.theme.bg
import com.ralraro.android.ui.theme.brand
import com.ralraro.android.ui.theme.brandDark
import com.ralraro.android.ui.theme.danger
import com.ralraro.android.ui.theme.ink
import com.ralraro.android.ui.theme.line
import com.ralraro.android.ui.theme.muted
import com.ralraro.android.ui.theme.ok
import com.ralraro.android.ui.theme.serif
import com.ralraro.android.util.decodeBase64ToBitmap

// Shared RalraRo UI primitives (DsButton, DsField, ScreenTitle, SectionHeader,
// Banner/Pill, DsCard, Avatar, Brandmark, VerifiedBadge) plus a base64 image helper.

@Composable
fun DsButton(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Primary,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // One shape is shared by the three outlined variants; Ghost keeps the TextButton default shape
    // and padding.
    val shape = RoundedCornerShape(3.dp)
    when (kind) {
        // fillMaxWidth is chained after the caller's modifier, so a fixed width set by the caller
        // still limits the button and full width is only the fallback.
        BtnKind.Primary -> OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(1.5.dp, brandDark),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = bg, contentColor = brandDark),
            contentPadding = PaddingValues(vertical = 14.dp),
            modifier = modifier.fillMaxWidth(),
        ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

        BtnKind.Danger -> OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(1.5.dp, danger),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = bg, contentColor = danger),
            contentPadding = PaddingValues(vertical = 14.dp),
            modifier = modifier.fillMaxWidth(),
        ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

        // Secondary uses the same border and colours as Primary, so a change meant for both has to
        // be made in both branches.
        BtnKind.Secondary -> OutlinedButton(
            onClick = onClick,
            enabled = enabled,
            shape = shape,
            border = BorderStroke(1.5.dp, brandDark),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = bg, contentColor = brandDark),
            contentPadding = PaddingValues(vertical = 14.dp),
            modifier = modifier.fillMaxWidth(),
        ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

        // Ghost has no border or container colour and a smaller default text size, so it reads as
        // a link-style action.
        BtnKind.Ghost -> TextButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.fillMaxWidth(),
            colors = ButtonDefaults.textButtonColors(contentColor = brandDark),
        ) { Text(text, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
fun DsField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
) {
    // Text and changes pass straight through, so the caller owns the state and must feed each new
    // value back in through value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = singleLine,
        readOnly = readOnly,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(3.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = brand,
            unfocusedBorderColor = line,
            focusedLabelColor = brand,
            cursorColor = brand,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
fun ScreenTitle(title: String, tagline: String? = null, showTitle: Boolean = true) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
    ) {
        // A hidden title is drawn transparent so it still takes up its space.
        Text(title, style = MaterialTheme.typography.displaySmall, color = if (showTitle) ink else Color.Transparent)
        // With a null tagline the Column holds only the title, so the block gets shorter instead
        // of leaving an empty line.
        if (tagline != null) Text(tagline, fontSize = 13.sp, color = muted)
    }
}

@Composable
fun SectionHeader(title: String, trailing: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = ink)
        if (trailing != null) Text(trailing, fontSize = 12.sp, color = muted)
    }
}

@Composable
fun Banner(text: String, kind: BannerKind = BannerKind.Info) {
    // These locals shadow the imported theme bg inside this function, so bg below is the tint for
    // the kind and not the page background.
    val (bg, fg) = when (kind) {
        // Colours are ARGB. Only Info's background is fully opaque; the other kinds use a low
        // alpha, so their tint blends with whatever lies behind the banner.
        BannerKind.Info -> Color(0xFFE8EDFB) to brandDark
        BannerKind.Warn -> Color(0x24FF9F43) to Color(0xFFC9781A)
        BannerKind.Danger -> Color(0x1FFF5B6A) to Color(0xFFCF4353)
        BannerKind.Ok -> Color(0x1F17C37B) to ok
    }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(3.dp)).background(bg).padding(12.dp)) {
        Text(text, fontSize = 12.sp, color = fg)
    }
}

@Composable
fun Pill(text: String, kind: BannerKind = BannerKind.Warn) {
    // Same kinds as Banner, but each background uses a somewhat higher alpha and the text colours
    // differ slightly, so a pill is a little stronger than a banner of the same kind. Unlike
    // Banner, the default kind is Warn.
    val (bg, fg) = when (kind) {
        BannerKind.Info -> Color(0xFFE8EDFB) to brandDark
        BannerKind.Warn -> Color(0x2EFF9F43) to Color(0xFFCF7B17)
        BannerKind.Danger -> Color(0x24FF5B6A) to Color(0xFFD43D4D)
        BannerKind.Ok -> Color(0x2417C37B) to ok
    }
    // The pill has no width modifier, so it wraps its text instead of filling the row.
    Box(
        Modifier.clip(RoundedCornerShape(3.dp)).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = fg) }
}

@Composable
fun DsCard(content: @Composable ColumnScope.() -> Unit) {
    // The brand-coloured outline and zero elevation separate the card from the page without a
    // shadow.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = bg,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, brand),
    ) {
        // The content lambda runs inside this padded Column, so children stack vertically 15 dp
        // from the border.
        Column(Modifier.padding(15.dp), content = content)
    }
}

@Composable
fun Avatar(
    name: String?,
    photoUrl: String?,
    size: Int = 48,
    ring: Boolean = false,
    mirror: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(4.dp)
    // size comes first, so every later step works inside a size-by-size square; with size 48 that
    // is 48 dp.
    var base = Modifier.size(size.dp).clip(shape)
    // The ring paints ink across the whole square, insets 3 dp and clips again, so the photo or
    // initial fills the inner square (42 dp for size 48) and the visible ink forms a 3 dp frame.
    if (ring) base = base.background(ink, shape).padding(3.dp).clip(shape)
    // clickable is added after the ring's padding, so with a ring only the inner square reacts to
    // taps and shows the ripple.
    if (onClick != null) base = base.clickable(onClick = onClick)
    Box(base, contentAlignment = Alignment.Center) {
        // A null, empty or whitespace-only URL falls through to the initial placeholder and never
        // reaches the image loader.
        if (!photoUrl.isNullOrBlank()) {
            AsyncImage(
                model = photoUrl,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(shape).then(if (mirror) Modifier.scale(-1f, 1f) else Modifier),
            )
        } else {
            // Takes the first character as it is, so a name starting with a space shows a blank
            // tile; only a null or empty name gives "?".
            val initial = name?.firstOrNull()?.toString()?.uppercase() ?: "?"
            Box(Modifier.fillMaxSize().clip(shape).background(brand), contentAlignment = Alignment.Center) {
                // The text scales with the tile: for size 48 the font is 48 / 2.6 ≈ 18.5 sp.
                Text(initial, fontSize = (size / 2.6f).sp, fontWeight = FontWeight.ExtraBold, color = bg)
            }
        }
    }
}

@Composable
fun Brandmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_ds_logo), contentDescription = "RalraRo", modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.width(8.dp))
        // Top alignment lines up the two words by their tops, because they use different font
        // families and weights.
        Row(verticalAlignment = Alignment.Top) {
            Text("Daily", fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, color = ink)
            Text("Selfie", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = brandDark, fontFamily = serif)
        }
    }
}

@Composable
fun VerifiedBadge() {
    Icon(Icons.Filled.Verified, contentDescription = "verified", tint = brand, modifier = Modifier.size(18.dp))
}

/** Renders a base64-encoded image, or a plain placeholder box if it cannot be decoded. */
@Composable
fun Base64Image(data: String?, modifier: Modifier = Modifier, mirror: Boolean = true, contentScale: ContentScale = ContentScale.Crop) {
    // Decoding runs once per distinct data string and the bitmap is reused on recomposition; a new
    // string triggers a fresh decode.
    val bmp = remember(data) { decodeBase64ToBitmap(data) }
    if (bmp != null) {
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = null,
            contentScale = contentScale,
            modifier = modifier.then(if (mirror) Modifier.graphicsLayer(scaleX = -1f) else Modifier),
        )
    } else {
        // The placeholder has no content, so its size comes only from the caller's modifier;
        // without a size it takes up no space.
        Box(modifier.background(line))
    }
}
