// Stand-in for Play Services' Task (Google Maven only): a task that is already complete, with a
// result or an exception.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeExecutionException(exception)

    /**
     * Listeners run synchronously here; Play Services posts them to the main thread.
     */
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { if (isSuccessful) listener(result) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { exception?.let(listener) }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
