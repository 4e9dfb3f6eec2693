// Stand-in for com.google.android.gms.tasks.Task (Google Play services), written from the app's
// callers: a task that is already finished when it is handed out, with a result, a failure or a
// cancel. Each listener runs at once, on the calling thread.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(exception: Exception) }

fun interface OnCanceledListener { fun onCanceled() }

class Task<T> private constructor(
    private val result: T?,
    private val failure: Exception?,
    private val canceled: Boolean,
) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (failure == null && !canceled) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (failure != null) listener.onFailure(failure)
        return this
    }

    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> {
        if (canceled) listener.onCanceled()
        return this
    }

    companion object {
        internal fun <T> succeeded(result: T): Task<T> = Task(result, null, false)
        internal fun <T> failed(exception: Exception): Task<T> = Task(null, exception, false)
    }
}
