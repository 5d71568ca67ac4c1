package com.miviro.kangfuw.database.business.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 每个章节（typeCode）在一种学习模式下的做题数、错题数与收藏数
 */
@Entity
data class ListNum(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var userId: Long = 0,
    var typeCode: String = "",
    var studyType: Int = 0,
    var readyNum: Int = 0,
    var errorNum: Int = 0,
    var collectNum: Int = 0,
)
