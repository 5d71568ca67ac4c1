package com.miviro.kangfuw.database.business.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 作答记录：typeCode 为科目，itemCode 为章节，isRight 1 为答对
 */
@Entity
data class Records(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var userId: Long = 0,
    var questionId: Long = 0,
    var typeCode: String = "",
    var itemCode: String = "",
    var userAnswer: String = "",
    var isRight: Int = 0,
    var rawAddTime: String = "",
)
