// Stand-in for kotlinx-coroutines-play-services' Task.await() (needs Google's play-services-tasks,
// not served): the stand-in Task is always complete, so its result or exception is at hand.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

suspend fun <T> Task<T>.await(): T {
    // Unlike the library, a canceled task throws no CancellationException here.
    exception?.let { throw it }
    return result
}
