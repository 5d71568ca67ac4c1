package com.miviro.kangfuw.database.question.room.entity

/**
 * 章节：typeId 1 为直接做题的章节，2 为含子章节的章节；flag 1 为计入统计的有效章节
 */
data class ListBean(
    val id: Int,
    val code: String,
    val parentId: String,
    val title: String,
    val typeCode: String,
    val flag: Int,
    val typeId: Int,
    val questionCount: Int,
)

/**
 * 专项：typeCode 为其章节的上级编码，typeId 为其题型分类
 */
data class Special(val typeCode: String = "", val typeName: String = "", val typeId: Int = 0)

/**
 * 章节与题目的关系
 */
data class ListQuestionRelation(val questionId: Int = 0, val typeCode: String = "")

/**
 * 题目：question 为 AES 加密的题干，options 为选项 JSON 数组，answer 为正确选项字母
 */
data class Question(val id: Int, val question: String, val options: String, val answer: String, val resolve: String)
