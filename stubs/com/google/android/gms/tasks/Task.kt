// Stand-in for Play services' Task, for the FCM stand-in: its work is done when it is made, and
// listeners run at once.
package com.google.android.gms.tasks

class Task<T> private constructor(val result: T?, val exception: Exception?) {

  val isSuccessful: Boolean
    get() = exception == null

  fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    listener.onComplete(this)
    return this
  }

  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    exception?.let { listener.onFailure(it) }
    return this
  }

  companion object {
    internal fun <T> complete(work: () -> T): Task<T> =
      try { Task(work(), null) } catch (error: Exception) { Task(null, error) }
  }
}

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

fun interface OnFailureListener {
  fun onFailure(error: Exception)
}
