package com.miviro.kangfuw.database.business.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 题目笔记
 */
@Entity
data class Notes(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var userId: Long = 0,
    var questionId: Long = 0,
    var typeCode: String = "",
    var content: String = "",
    var rawAddTime: String = "",
)
