/*
 * Room access to answer records, filtered by user and by right or wrong (isRight 1 or 0), either
 * per chapter or newest first per subject. Records are added and deleted, and a question may have
 * several.
 */
package com.miviro.kangfuw.database.business.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.miviro.kangfuw.database.business.room.entity.Records
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface RecordsDao {

    @Query("SELECT * FROM Records WHERE userId = :userId AND isRight = :isRight AND itemCode = :itemCode")
    fun getQuestionListByItemCode(userId: Int, isRight: Int, itemCode: String): Single<MutableList<Records>>

    @Query("SELECT * FROM Records WHERE userId = :userId AND isRight = :isRight AND typeCode = :typeCode ORDER BY id DESC")
    fun getRecordList(userId: Int, isRight: Int, typeCode: String): Single<MutableList<Records>>

    @Insert
    fun addRecord(records: Records): Completable

    /**
     * Each record is matched for deletion by its id.
     */
    @Delete
    fun removeRecords(vararg records: Records): Completable
}
