package com.miviro.kangfuw.database.business.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 练题历史：一次练习的题目、作答 JSON、统计与进度；submit 1 为已交卷
 */
@Entity
data class MKQuestion(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var userId: Long = 0,
    var typeCode: String = "",
    var itemCode: String = "",
    var itemName: String = "",
    var mkType: Int = 0,
    var questionIds: String = "",
    var errorQuestionIds: String = "",
    var allJson: String = "",
    var errorJson: String = "",
    var totalNum: Int = 0,
    var alreadyNum: Int = 0,
    var rightNum: Int = 0,
    var idx: Int = 0,
    var submit: Int = 0,
    var all: Int = 0,
    var yTime: Int = 0,
    var addTime: String = "",
)
