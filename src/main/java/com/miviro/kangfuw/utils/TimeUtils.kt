package com.miviro.kangfuw.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时间工具
 */
object TimeUtils {

    /**
     * 毫秒转为 yyyy-MM-dd HH:mm:ss
     */
    fun millisecondConvertFullDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(millis))
}
