// Stand-in for AndroidX Core's ContextCompat (Google Maven only): the context's main-thread executor.
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
