// Stand-in for Compose for Android's AndroidView: makes the View through its factory and keeps it
// up to date, but shows a plain dark box, as the desktop renderer cannot draw Android views.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    // Unlike Android, state read in update triggers no rerun.
    SideEffect { update(view) }
    Box(modifier.background(Color(0xFF101010)))
}
