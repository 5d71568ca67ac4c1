package com.miviro.kangfuw.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 二级科目
 */
data class KeMuBean(val typeCode: String, val typeDesc: String)

/**
 * 一道题的作答记录，按题目在答题页中的位置保存
 */
data class AnswerQuestionRecordBean(
    val questionId: Int = 0,
    var userAnswer: String? = "",
    var isRight: Boolean = false,
)

/**
 * 首页多类型条目
 */
data class HomePageMultiItem(val title: String, override val itemType: Int) : MultiItemEntity
