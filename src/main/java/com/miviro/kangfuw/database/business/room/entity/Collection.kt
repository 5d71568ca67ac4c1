package com.miviro.kangfuw.database.business.room.entity

import androidx.room.Entity

/**
 * 收藏：每个用户每道题一条
 */
@Entity(primaryKeys = ["userId", "questionId"])
data class Collection(
    var userId: Long = 0,
    var questionId: Long = 0,
    var typeCode: String = "",
    var itemCode: String = "",
    var rawAddTime: String = "",
)
