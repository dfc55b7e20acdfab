package com.ralraro.android.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's last known position as (latitude, longitude), or null without a fix or permission. */
@SuppressLint("MissingPermission")
suspend fun getCurrentLocation(ctx: Context): Pair<Double, Double>? = withContext(Dispatchers.IO) {
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    try {
        // Only cached fixes are read, no new fix is requested. The newest by time among enabled
        // providers wins; no cached fix gives null.
        lm.getProviders(true)
            .mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { it.latitude to it.longitude }
    } catch (_: SecurityException) { null }
}

/** A short place name ("Locality, Country") for the coordinates, or null when none is known. */
suspend fun reverseGeocode(ctx: Context, lat: Double, lon: Double): String? = withContext(Dispatchers.IO) {
    // Geocoder failures, such as no backend or no network, are swallowed and give null.
    try {
        @Suppress("DEPRECATION")
        val a = Geocoder(ctx, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull() ?: return@withContext null
        // The place falls back from locality to subAdminArea to adminArea, e.g. "Lyon, France".
        // With neither place nor country, the blank result becomes null.
        listOfNotNull(a.locality ?: a.subAdminArea ?: a.adminArea, a.countryName).joinToString(", ").ifBlank { null }
    } catch (_: Exception) { null }
}
