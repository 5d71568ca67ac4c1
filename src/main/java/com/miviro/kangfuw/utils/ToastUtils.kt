/*
 * Short toasts from an Activity or a Fragment; the Fragment form shows nothing while the fragment
 * has no context.
 */
package com.miviro.kangfuw.utils

import android.app.Activity
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Activity.toast(msg: CharSequence?) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: CharSequence?) {
    context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
}
