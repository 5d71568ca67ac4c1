/*
 * Writes info logs under one tag; a null message is logged as the text "null", because Log rejects
 * a null message.
 */
package com.miviro.kangfuw.utils

import android.util.Log

/**
 * 日志工具
 */
object LogUtils {
    private const val TAG = "kangfuw"

    fun logInfo(msg: String?) {
        Log.i(TAG, msg ?: "null")
    }
}
