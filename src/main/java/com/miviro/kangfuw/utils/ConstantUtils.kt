package com.miviro.kangfuw.utils

/**
 * 常量与当前做题设置
 */
object ConstantUtils {
    /** 订单标题前缀 */
    const val TITLE_ORDER_PREFIX = "康复医学治疗技术题库-"

    /** 当前做题模式：1 自学模式，2 刷题模式，3 背题模式 */
    var DEFAULT_QUESTION_TYPE_CURRENT_MODE = 2

    /** 当前每次做题数量类型 */
    var DEFAULT_QUESTION_COUNT_TYPE_CURRENT_COUNT = 0
}

/**
 * 记录所用的学习模式：自学模式为 1，其余为 2，与首页章节列表一致
 */
fun generateStudyMode(): Int = if (ConstantUtils.DEFAULT_QUESTION_TYPE_CURRENT_MODE == 1) 1 else 2
