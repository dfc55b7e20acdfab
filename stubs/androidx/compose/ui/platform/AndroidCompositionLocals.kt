// Stand-in for the Android layer of Compose UI: the Android Context and the LifecycleOwner
// of the composition, as Compose for Android provides them.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalLifecycleOwner get() = androidx.lifecycle.compose.LocalLifecycleOwner
