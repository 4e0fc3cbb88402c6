/*
 * Stateless helpers shared across the app. They run work on a background thread and report back on
 * the main looper, and they move objects to and from files with Java serialization. They also
 * record a Sentry breadcrumb, find a root cause, turn Volley errors into user text, and build a
 * mailto intent and a view animation.
 */
package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import com.android.volley.NetworkError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.zalvalor.eguide.R
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** Runs [executor] on a background thread and hands its result or exception to the main thread. */
fun <T> doAsync(executor: () -> T, errorListener: (Exception) -> Unit, resultListener: (T) -> Unit) {
    // The handler is bound to the main looper, so both listeners run on the main thread whatever
    // thread called doAsync.
    val handler = Handler(Looper.getMainLooper())
    Thread {
        try {
            val result = executor()
            handler.post { resultListener(result) }
        } catch (e: Exception) {
            handler.post { errorListener(e) }
        }
    }.start()
}

/**
 * The cast is unchecked: a file holding another type fails only where the caller uses the result.
 */
@Suppress("UNCHECKED_CAST")
fun <T> readObject(file: File): T = ObjectInputStream(file.inputStream()).use { it.readObject() as T }

fun writeObject(file: File, obj: Serializable) = ObjectOutputStream(file.outputStream()).use { it.writeObject(obj) }

fun addSimpleBreadcrumb(message: String, data: Map<String, String>) =
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage(message).setData(data).build())

tailrec fun getRootCause(throwable: Throwable): Throwable {
    val cause = throwable.cause
    // Stops at the first throwable with no cause or one that is its own cause. For example, an
    // IOException wrapped in a RuntimeException wrapped in an Exception gives the IOException.
    return if (cause == null || cause === throwable) throwable else getRootCause(cause)
}

/** A message for the user that tells what went wrong with a request. */
fun parseNetworkError(error: VolleyError, context: Context): String = when {
    // Connectivity and timeout failures are checked first, before any attached response.
    error is NetworkError || error is TimeoutError -> context.getString(R.string.network_error)
    error.networkResponse != null -> context.getString(R.string.server_error, error.networkResponse.statusCode)
    else -> context.getString(R.string.unknown_error)
}

fun createEmailIntent(address: String, subject: String?, body: String?): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)

fun View.playAnimation(anim: Int) = startAnimation(AnimationUtils.loadAnimation(context, anim))
