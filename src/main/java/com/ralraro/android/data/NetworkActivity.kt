package com.ralraro.android.data

import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.atomic.AtomicInteger

/** Counts in-flight API calls for the global "content is loading" indicator. */
object NetworkActivity {
    private val count = AtomicInteger(0)

    /** Current in-flight call count, observable by the UI. */
    val inFlight = mutableIntStateOf(0)

    /**
     * The UI state is set from the atomic result, not incremented itself, so concurrent calls stay
     * consistent.
     */
    fun begin() { inFlight.intValue = count.incrementAndGet() }
    /**
     * Clamped at zero so an unmatched end cannot show a negative count.
     */
    fun end() { inFlight.intValue = count.decrementAndGet().coerceAtLeast(0) }
}
