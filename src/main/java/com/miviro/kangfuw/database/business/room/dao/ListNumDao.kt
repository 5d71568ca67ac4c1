/*
 * Room access to per-chapter counters, one row per user, chapter code and study mode. A row can be
 * read alone or listed per mode, inserted, updated whole, or have only its collection count
 * shifted.
 */
package com.miviro.kangfuw.database.business.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.miviro.kangfuw.database.business.room.entity.ListNum
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface ListNumDao {

    @Query("SELECT * FROM ListNum WHERE typeCode = :code AND studyType = :studyType AND userId = :userId LIMIT 1")
    fun getListNumByChapterCode(code: String, studyType: Int, userId: Int): Single<ListNum?>

    @Query("SELECT * FROM ListNum WHERE studyType = :studyType AND userId = :userId")
    fun getListNum(studyType: Int, userId: Int): Single<List<ListNum>>

    /**
     * Emits the id generated for the new row.
     */
    @Insert
    fun addListNum(listNum: ListNum): Single<Long>

    @Update
    fun updateListNum(listNum: ListNum): Completable

    /**
     * There is no studyType filter, so the chapter's row in every mode changes.
     */
    @Query("UPDATE ListNum SET collectNum = collectNum + :count WHERE typeCode = :code AND userId = :userId")
    fun updateCollectionCountByAddQuestionParent(code: String, count: Int, userId: Int): Completable

    /**
     * The count is clamped at zero: collectNum 2 minus count 3 gives 0, not -1.
     */
    @Query("UPDATE ListNum SET collectNum = MAX(collectNum - :count, 0) WHERE typeCode = :code AND userId = :userId")
    fun updateCollectionCountByDeleteQuestionParent(code: String, count: Int, userId: Int): Completable
}
