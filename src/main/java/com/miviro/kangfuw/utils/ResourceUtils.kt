/*
 * Looks up drawables and colors by resource id against App.context, so callers need no Context of
 * their own.
 */
package com.miviro.kangfuw.utils

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.miviro.kangfuw.App

/**
 * 资源工具
 */
object ResourceUtils {

    fun getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(App.context, id)

    fun getColor(id: Int): Int = ContextCompat.getColor(App.context, id)
}
